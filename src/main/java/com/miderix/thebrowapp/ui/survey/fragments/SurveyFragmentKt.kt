@file:JvmName("SurveyFragmentKt")

package com.miderix.thebrowapp.ui.survey.fragments

/**
 * Bundle key that newInstance uses for the page position, which onCreate reads back.
 */
const val KEY_POSITION = "position"
