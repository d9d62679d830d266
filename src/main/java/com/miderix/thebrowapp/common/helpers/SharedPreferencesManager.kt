/*
 * Exposes saved app settings as typed properties backed by one private SharedPreferences file
 * named after the app package. Each property hands its reads and writes to a nested delegate that
 * holds a fixed key and calls the getter and putter matching its Kotlin type. Nothing is cached
 * here: every read goes to the preferences object. Every write is applied on its own, and a key
 * that was never written reads back as "", false or 0.
 */
package com.miderix.thebrowapp.common.helpers

import android.content.Context
import android.content.SharedPreferences
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

class SharedPreferencesManager(context: Context) {

    /**
     * These strings are the stored keys. Renaming one leaves the old value under the old key, so
     * the property falls back to its default.
     */
    companion object {
        private const val USER_NAME = "USER_NAME"
        private const val USER_EMAIL = "USER_EMAIL"
        private const val USER_EMAIL_WAS_SYNCED = "USER_EMAIL_WAS_SYNCED"
        private const val SURVEY_USER_EXP = "SURVEY_USER_EXP"
        private const val SURVEY_USER_HAIR_COLOR = "SURVEY_USER_HAIR_COLOR"
        private const val SURVEY_USER_EYEBROWS_STATE = "SURVEY_USER_EYEBROWS_STATE"
        private const val SURVEY_USER_EYEBROWS_TARGET = "SURVEY_USER_EYEBROWS_TARGET"
        private const val ON_BOARDING_WAS_USED = "ON_BOARDING_WAS_USED"
        private const val FACE_ANALYSIS_USED = "FACE_ANALYSIS_USED"
        private const val STRUGGLING_COMPLETED = "STRUGGLING_COMPLETED"
        private const val MIRROR_INTRO_SHOWN = "MIRROR_INTRO_SHOWN"
        private const val RECOMMENDED_EYEBROW_SHAPE = "RECOMMENDED_EYEBROW_SHAPE"
        private const val RECOMMENDED_EYEBROW_COLOR = "RECOMMENDED_EYEBROW_COLOR"
        private const val PREFERRED_EYEBROW_SHAPE = "PREFERRED_EYEBROW_SHAPE"
        private const val PREFERRED_EYEBROW_COLOR = "PREFERRED_EYEBROW_COLOR"
        private const val FACE_ANALYZED = "FACE_ANALYZED"
        private const val AUGMENTATION_POPUP_DISPLAYED = "AUGMENTATION_POPUP_DISPLAYED"
        private const val FEEDBACK_RATING = "FEEDBACK_RATING"
        private const val FEEDBACK_MESSAGE = "FEEDBACK_MESSAGE"
        private const val FEEDBACK_SENT = "FEEDBACK_SENT"
    }

    /**
     * This is internal so the nested delegates, which receive the manager as thisRef, can reach
     * it. It is opened once per manager instance.
     */
    internal val sharedPreferences: SharedPreferences = context.getSharedPreferences(
        context.packageName, Context.MODE_PRIVATE
    )

    /**
     * Each delegate is created once per manager and holds only its key. The value itself lives
     * only in the preferences file.
     */
    var userName: String by PreferenceFieldDelegate.StringValue(USER_NAME)
    var userEmail: String by PreferenceFieldDelegate.StringValue(USER_EMAIL)
    var userEmailWasSynced: Boolean by PreferenceFieldDelegate.BooleanValue(USER_EMAIL_WAS_SYNCED)
    /**
     * Int properties read 0 when unset, so a stored 0 cannot be told apart from a value that was
     * never saved.
     */
    var surveyUserExperience: Int by PreferenceFieldDelegate.IntValue(SURVEY_USER_EXP)
    var surveyHairColor: Int by PreferenceFieldDelegate.IntValue(SURVEY_USER_HAIR_COLOR)
    var surveyEyebrowsState: Int by PreferenceFieldDelegate.IntValue(SURVEY_USER_EYEBROWS_STATE)
    var surveyEyebrowsTarget: Int by PreferenceFieldDelegate.IntValue(SURVEY_USER_EYEBROWS_TARGET)
    var onBoardingWasUsed: Boolean by PreferenceFieldDelegate.BooleanValue(ON_BOARDING_WAS_USED)
    var faceAnalysisUsed: Boolean by PreferenceFieldDelegate.BooleanValue(FACE_ANALYSIS_USED)
    var strugglingCompleted: Boolean by PreferenceFieldDelegate.BooleanValue(STRUGGLING_COMPLETED)
    var mirrorIntroShown: Boolean by PreferenceFieldDelegate.BooleanValue(MIRROR_INTRO_SHOWN)
    /**
     * String properties read "" when unset, so an empty string also stands for "not chosen yet".
     */
    var recommendedShape: String by PreferenceFieldDelegate.StringValue(RECOMMENDED_EYEBROW_SHAPE)
    var recommendedColor: String by PreferenceFieldDelegate.StringValue(RECOMMENDED_EYEBROW_COLOR)
    var preferredShape: String by PreferenceFieldDelegate.StringValue(PREFERRED_EYEBROW_SHAPE)
    var preferredColor: String by PreferenceFieldDelegate.StringValue(PREFERRED_EYEBROW_COLOR)
    var faceAnalyzed: Boolean by PreferenceFieldDelegate.BooleanValue(FACE_ANALYZED)
    var augmentationPopupDisplayed: Boolean by PreferenceFieldDelegate.BooleanValue(AUGMENTATION_POPUP_DISPLAYED)
    var feedbackRating: Int by PreferenceFieldDelegate.IntValue(FEEDBACK_RATING)
    var feedbackMessage: String by PreferenceFieldDelegate.StringValue(FEEDBACK_MESSAGE)
    var feedbackSent: Boolean by PreferenceFieldDelegate.BooleanValue(FEEDBACK_SENT)

    /**
     * The base class fixes the key, and each subclass picks the typed accessor. A key must always
     * be read with the same type it was written with, since SharedPreferences throws
     * ClassCastException on a mismatch.
     */
    private abstract class PreferenceFieldDelegate<T>(protected val key: String) : ReadWriteProperty<SharedPreferencesManager, T>{
        class StringValue(key: String) : PreferenceFieldDelegate<String>(key) {
            /**
             * The elvis operator turns getString's nullable platform result into "", so callers
             * never see null.
             */
            override fun getValue(thisRef: SharedPreferencesManager, property: KProperty<*>): String = thisRef.sharedPreferences.getString(key,"") ?: ""
            /**
             * Each set opens its own editor and calls apply(). The new value is visible to reads
             * at once, while the disk write happens in the background and any failure is not
             * reported.
             */
            override fun setValue(thisRef: SharedPreferencesManager, property: KProperty<*>, value: String) = thisRef.sharedPreferences.edit().putString(key,value).apply()
        }

        class BooleanValue(key: String) : PreferenceFieldDelegate<Boolean>(key) {
            /**
             * An unset flag reads false, so every flag starts out as "not done".
             */
            override fun getValue(thisRef: SharedPreferencesManager, property: KProperty<*>): Boolean = thisRef.sharedPreferences.getBoolean(key,false)
            override fun setValue(thisRef: SharedPreferencesManager, property: KProperty<*>, value: Boolean) = thisRef.sharedPreferences.edit().putBoolean(key, value).apply()
        }

        class IntValue(key: String) : PreferenceFieldDelegate<Int>(key) {
            override fun getValue(thisRef: SharedPreferencesManager, property: KProperty<*>): Int = thisRef.sharedPreferences.getInt(key,0)
            override fun setValue(thisRef: SharedPreferencesManager, property: KProperty<*>, value: Int) = thisRef.sharedPreferences.edit().putInt(key, value).apply()
        }
    }
}
