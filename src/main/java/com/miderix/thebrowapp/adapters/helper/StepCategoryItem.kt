/*
 * List row that carries one Step as its ListItem payload.
 */
package com.miderix.thebrowapp.adapters.helper

import com.miderix.thebrowapp.data.model.recreation.Step

class StepCategoryItem(val step: Step) : ListItem()
