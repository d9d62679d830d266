/*
 * List row that carries one Product as its ListItem payload.
 */
package com.miderix.thebrowapp.adapters.helper

import com.miderix.thebrowapp.data.model.recreation.Product

class ProductItem(val product: Product) : ListItem()
