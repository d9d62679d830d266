/*
 * State of a single picker entry, where the selection flags can change.
 */
package com.miderix.thebrowapp.data

data class PickerItem(
    val icon: Int,
    val labelResId: Int,
    var recommended: Boolean = false,
    var selected: Boolean = false,
    val content: Any? = null,
    var customAction: Boolean = false
)
