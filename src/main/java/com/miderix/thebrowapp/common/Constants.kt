/*
 * Gathers app-wide constant values: default levels, the model file name, map keys for matrices and
 * mesh output, photo file names, remote config keys, request codes, id keys and tags. Entries
 * marked internal are visible only inside this module, and the rest are public.
 */
package com.miderix.thebrowapp.common

object Constants {
    const val DEFAULT_STATE_LEVEL = 3
    const val DEFAULT_EXPERIENCE_LEVEL = 2
    const val DEFAULT_TARGET_LEVEL = 1

    /** Model files **/
    const val SEGMENTATION_MODEL_NAME = "eyebrowseg.pt"

    //Keys for VIEW and other Matrices
    internal const val PROJ_MATRIX = "projection_matrix"
    internal const val VIEW_MATRIX = "view_matrix"
    internal const val POSE_QUATERNION = "pose_quaternion"
    internal const val POSE_TRANSLATION = "pose_translation"

    //Keys for MlResponses
    internal const val VERTICES = "mesh_vertices"

    //Camera App Response Photo Titles
    internal const val PHOTO_ORIGINAL = "original.jpg"
    internal const val PHOTO_AUGMENTATION = "augmented_eyebrow.jpg"
    internal const val PHOTO_CONFIRMATION = "confirmation.jpg"

    //Keys for remote config
    const val CONFIG_CONTENT_VERSION = "content_version"
    const val CONFIG_COVID_NOTICE = "covid_notice_displayed"

    //Request Codes
    internal const val REQ_CODE_FINISH = 100
    internal const val REQ_CODE_USER_EMAIL_UPDATE = 101
    internal const val REQ_CODE_USER_NAME_UPDATE = 102
    const val REQ_CODE_USER_FACE_ANALYSIS = 103

    /**
     * These four sit in the 1000 range, apart from the 100 to 103 request codes, and no two of
     * them are equal.
     */
    internal const val PRODUCTS = 1001
    internal const val GOLDEN_RATIO = 1000
    internal const val TECHNIQUE = 1002
    internal const val HELP_ME = 1003

    const val DEFAULT_LANGUAGE = "en"

    const val LOOK_ID = "look_id"
    /**
     * The key string is concern_id, not tutorial_id, so code reading this value must use the
     * constant rather than a literal guessed from its name.
     */
    const val TUTORIAL_ID = "concern_id"
    const val TECHNIQUE_ID = "technique_id"
    const val STEP_ID = "step_id"
    const val SUBSTEP_ID = "substep_id"

    const val PRODUCT_ID = "product_id"

    const val VIDEO_KEY = "video_key"

    const val WEB_URL = "web_url"
    const val WEB_ANALYTICS = "web_analytics"
    const val WEB_TITLE = "web_title"
    const val NICKEL_TOUR_SCREEN = "nickel_tour_screen"
    const val EYEBROW_DATA = "eyebrow_data"

    const val VIDEO_NAME = "video_name"

    const val MASTERY_TAG_TUTORIALS = "tutorial"
    const val MASTERY_TAG_PRODUCTS = "product"

    /**
     * This is the same string as MASTERY_TAG_PRODUCTS, so the two cannot be told apart by value.
     */
    const val PRODUCT = "product"
    const val PRODUCT_IDS = "product_ids"
    const val FROM_PROFILE = "from_profile"

    const val PROFILE_TAG_EDIT = "profile_edit"
}
