/*
 * Shared base for survey pages answered by picking one of several icon buttons: subclasses fill
 * items and supply getStoredValue, and each resume rewires the buttons so selecting one unchecks
 * the rest.
 */
package com.miderix.thebrowapp.ui.survey.fragments

import com.miderix.thebrowapp.ui.survey.widgets.IconRadioButton

abstract class SurveyMultiIconFragment<T>(
    position: Int = 0,
    val multiIconLayout: Int
) : SurveyFragment(position, multiIconLayout) {

    protected lateinit var items: List<Pair<T, IconRadioButton>>

    private fun setIconsBehavior() {
        items.forEachIndexed { i, pair ->
            pair.second.onItemSelected = {
                items.filterIndexed { index, _ -> index != i }.forEach { it.second.isChecked = false }
                viewModel.setPageHasValidData(position, true)
            }
            // Re-applied on every resume; a null stored value matches no item, leaving all
            // unchecked.
            pair.second.isChecked = pair.first == this.getStoredValue()
        }
    }

    override fun onResume() {
        super.onResume()
        setIconsBehavior()
    }

    abstract fun getStoredValue(): T?
}
