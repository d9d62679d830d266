/*
 * Defines the four recreation steps, each pairing a numeric id with a title string and an icon
 * drawable.
 */
package com.miderix.thebrowapp.data.model.recreation

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import com.miderix.thebrowapp.R

enum class StepEnum(val id: Int, @StringRes val titleResId: Int, @DrawableRes val iconResId: Int) {
    FILL(1, R.string.step_fill, R.drawable.ic_fill),
    DETAIL(2, R.string.step_detail, R.drawable.ic_detail),
    FINISH(3, R.string.step_finish, R.drawable.ic_finish),
    HIGHLIGHT(4, R.string.step_highlight, R.drawable.ic_highlight);

    companion object {
        /**
         * Unknown ids such as 0 or 5 fall back to FILL instead of returning null.
         */
        fun getStep(id: Int) = values().firstOrNull { it.id == id } ?: FILL
    }
}
