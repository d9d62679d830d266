/*
 * Describes one step: its id, label text and icon drawable resource.
 */
package com.miderix.stepper

import androidx.annotation.DrawableRes

data class TabBubbleItem(
    val id: Int,
    val text: String,
    @DrawableRes val icon: Int
)
