/*
 * List row that carries a single SubstepItem as its ListItem payload.
 */
package com.miderix.thebrowapp.adapters.helper

import com.miderix.thebrowapp.data.model.recreation.SubstepItem

class StepItem(val substepItem: SubstepItem) : ListItem()
