/*
 * Holds the string names of analytics events and the parameter keys attached to them, nested in
 * Event and Param so callers write AnalyticsConstants.Event.X or AnalyticsConstants.Param.X. Every
 * value is a const string inlined into callers at compile time. Changing a value alters the name
 * that is recorded, while renaming a constant leaves the recorded name as it was.
 */
package com.miderix.thebrowapp.common

object AnalyticsConstants {


    /**
     * Keys for various events
     */
    object Event {
        const val ONBOARDING_NAME_COMPLETE = "onboarding_name_complete"
        const val ONBOARDING_EMAIL_COMPLETE = "onboarding_email_complete"
        const val MIRROR_EYE_TOGGLE = "mirror_eye_toggle"

        /**
         * The value carries an _item_click suffix that the constant name lacks, so search recorded
         * data for the value, not the name.
         */
        const val MIRROR_GUIDE = "mirror_guide_item_click"
        const val MIRROR_TECHNIQUE_ITEM_CLICK = "mirror_technique_item_click"
        const val MIRROR_STEP_CLICK = "mirror_step_click"

        const val MIRROR_SUPPORT = "mirror_support_click"

        const val CLOSE_MODAL = "close_modal"

        const val PROFILE_CLICK_TOUR = "profile_click_tour"
        const val PROFILE_CLICK_FEEDBACK = "profile_click_feedback"
        const val PROFILE_CLICK_QUIZ = "profile_click_quiz"

        const val DASHBOARD_CLICK_LOOKS = "dashboard_click_looks"
        /**
         * Recorded as dashboard_click_product, without the word new from the constant name.
         */
        const val DASHBOARD_CLICK_NEW_PRODUCT = "dashboard_click_product"

        const val DASHBOARD_CLICK_FA = "dashboard_click_face_analysis"

        const val DASHBOARD_CLICK_SUPPORT = "dashboard_click_support"

        const val DASHBOARD_CLICK_AUGMENTATION = "dashboard_click_augmentation"

        const val QUIZ_COMPLETE = "quiz_complete"

        /**
         * The recorded name adds _concept, which the constant name omits.
         */
        const val GOLDEN_RATIO_COMPLETE = "golden_ratio_concept_complete"

        const val WELCOME_TOUR_COMPLETE = "welcome_tour_complete"

        const val CONFIRMATION_OPEN_SHARE = "confirmation_open_share"

        const val CONFIRMATION_DISCOVER_PRODUCTS = "confirmation_discover_products"

        const val PRODUCT_DETAILS_BUY = "product_details_buy"

        const val PRODUCT_DETAILS_PLAY_VIDEO = "product_details_play_video"

        const val TECHNIQUE_PLAY_VIDEO = "technique_play_video"

        const val PLAY_VIDEO = "play_video"

        const val AUGMENTATION_IMAGE_CAPTURE = "augmentation_image_capture"
        const val SKIP_SCREEN = "skip_screen"

        const val MASTERY_CTA = "mastery_video_cta"
        const val DISMISS_TOAST = "dismiss_toast"

        const val AUGMENTATION_FACE_ANALYSIS = "augmentation_face_analysis"
        const val FACE_ANALYSIS_COMPLETE = "face_analysis_complete"
        const val FACE_ANALYSIS_TUTORIAL_SKIP = "face_analysis_tutorial_skip"
        const val FACE_ANALYSIS_ERROR = "face_analysis_error"
        /**
         * The enforce, enforce_play and enforce_dismiss values share one prefix and differ only in
         * what follows enforce.
         */
        const val FACE_ANALYSIS_TUTORIAL_ENFORCE = "face_analysis_tutorial_enforce"
        const val FACE_ANALYSIS_TUTORIAL_ENFORCE_PLAY = "face_analysis_tutorial_enforce_play"
        const val FACE_ANALYSIS_TUTORIAL_ENFORCE_DISMISS = "face_analysis_tutorial_enforce_dismiss"

        const val FACE_ANALYSIS_GUIDANCE_COMPLETE = "face_analysis_guidance_complete"

    }

    /**
     * Parameter that are used while tag event(s)
     */
    object Param {
        /**
         * These are keys for values attached to an event, not event names, so they can repeat
         * across different events.
         */
        const val TTC = "ttc"
        const val CTA = "cta"

        const val PRODUCT_NAME = "product_name"
        const val VENDOR_NAME = "vendor_name"
        const val VIDEO_NAME = "video_name"

        const val STEP_NAME = "step_name"
        const val STEP_NR = "step_nr"

        const val STENCIL_STATE = "stencil_state"
    }

}
