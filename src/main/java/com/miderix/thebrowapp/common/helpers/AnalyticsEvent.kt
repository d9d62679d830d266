package com.miderix.thebrowapp.common.helpers

/**
 *
 * Analytics events reduced into a single type so they can be enumerated easily.
 *
 */
@Suppress("unused")
sealed class AnalyticsEvent(private val eventName: String) {
    /**
     * Skip, CloseModal and Dismiss all go to onClose, so the event name is what tells them apart.
     */
    class Skip(val screenName: Int) : AnalyticsEvent("skip_screen")
    class CloseModal(val screenName: Int) : AnalyticsEvent("close_modal")
    class Dismiss(val screenName: Int) : AnalyticsEvent("dismiss_toast")
    class PlayVideo(val screenName: Int, val videoName: String?) : AnalyticsEvent("play_video")
    class WelcomeComplete : AnalyticsEvent("welcome_tour_complete")
    class NameComplete : AnalyticsEvent("onboarding_name_complete")
    class EmailComplete : AnalyticsEvent("onboarding_email_complete")
    class QuizComplete : AnalyticsEvent("quiz_complete")
    class FaceAnalysisComplete : AnalyticsEvent("face_analysis_complete")
    class FaceAnalysisTutorialEnforce : AnalyticsEvent("face_analysis_tutorial_enforce")
    class FaceAnalysisTutorialEnforcePlay : AnalyticsEvent("face_analysis_tutorial_enforce_play")
    class FaceAnalysisTutorialEnforceDismiss : AnalyticsEvent("face_analysis_tutorial_enforce_dismiss")
    class FaceAnalysisTutorialSkip : AnalyticsEvent("face_analysis_tutorial_skip")
    class FaceAnalysisError : AnalyticsEvent("face_analysis_error")
    /**
     * ttc is passed to onTick, the only event that uses that callback.
     */
    class FaceAnalysisGuidanceComplete(val ttc: Int) : AnalyticsEvent("face_analysis_guidance_complete")
    class AugmentationImageCapture : AnalyticsEvent("augmentation_image_capture")
    class AugmentationFaceAnalysis : AnalyticsEvent("augmentation_face_analysis")
    /**
     * Sent to onTechnique with stepName, substepNr and productName in that order.
     */
    class MirrorTechniqueItemClick(
        val stepName: String,
        val substepNr: Int,
        val productName: String?,
    ) : AnalyticsEvent("mirror_technique_item_click")

    class MirrorStepClick : AnalyticsEvent("mirror_step_click")
    class MirrorEyeToggle : AnalyticsEvent("mirror_eye_toggle")
    /**
     * type goes to onStencil as its second argument.
     */
    class MirrorGuide(val type: String) : AnalyticsEvent("mirror_guide_item_click")
    class MirrorSupport : AnalyticsEvent("mirror_support_click")
    /**
     * onProduct receives vendorName as given, null when omitted.
     */
    class ProductDetailsBuy(val productName: String, val vendorName: String? = null) :
        AnalyticsEvent("product_details_buy")

    /**
     * Reported through onProductVideo, the same callback as TechniquePlayVideo; only the event
     * name distinguishes the two.
     */
    class ProductDetailsPlayVideo(val productName: String?, val videoName: String? = null) :
        AnalyticsEvent("product_details_play_video")


    class TechniquePlayVideo(val productName: String?, val videoName: String?) :
        AnalyticsEvent("technique_play_video")

    class GoldenRatioComplete : AnalyticsEvent("golden_ratio_concept_complete")
    class ConfirmationOpenShare : AnalyticsEvent("confirmation_open_share")
    class ConfirmationDiscoverProducts : AnalyticsEvent("confirmation_discover_products")
    class DashboardClickSupport : AnalyticsEvent("dashboard_click_support")
    /**
     * Shares onProduct with ProductDetailsBuy, but a null productName is sent as an empty string
     * and the vendor always as null.
     */
    class DashboardClickNewProduct(val productName: String?) : AnalyticsEvent("dashboard_click_product")
    class DashboardClickGoldenRatio : AnalyticsEvent("dashboard_click_golden_ratio")
    class DashboardClickFaceAnalysis : AnalyticsEvent("dashboard_click_face_analysis")
    class DashboardClickAugmentation : AnalyticsEvent("dashboard_click_augmentation")
    class DashboardClickLooks : AnalyticsEvent("dashboard_click_looks")
    class ProfileClickQuiz : AnalyticsEvent("profile_click_quiz")
    class ProfileClickTour : AnalyticsEvent("profile_click_tour")
    class ProfileClickFeedback : AnalyticsEvent("profile_click_feedback")
    class MasteryCta(val cta: String, val videoName: String?) : AnalyticsEvent("mastery_video_cta")

    /**
     * Dispatches to exactly one callback, chosen by subclass, always passing the event name first;
     * eventName is private, so this is the only way callers see it.
     */
    fun handle(
        onClose: (String, Int) -> Unit,
        onPlayVideo: (String, Int, String?) -> Unit,
        onProductVideo: (String, String?, String?) -> Unit,
        onTechnique: (String, String, Int, String?) -> Unit,
        onStencil: (String, String) -> Unit,
        onProduct: (String, String?, String?) -> Unit,
        onMasteryCta: (String, String?, String?) -> Unit,
        onTick: (String, Int) -> Unit,
        onComplete: (String) -> Unit,
    ) {
        // Each new subclass needs a branch here; one that is left out reaches no callback and is
        // never reported.
        when (this) {
            is WelcomeComplete, is NameComplete, is EmailComplete, is QuizComplete,
            is FaceAnalysisComplete, is FaceAnalysisError, is MirrorStepClick,
            is MirrorEyeToggle, is GoldenRatioComplete, is ConfirmationOpenShare,
            is ConfirmationDiscoverProducts, is DashboardClickFaceAnalysis,
            is DashboardClickLooks, is FaceAnalysisTutorialSkip, is FaceAnalysisTutorialEnforce,
            is FaceAnalysisTutorialEnforcePlay, is FaceAnalysisTutorialEnforceDismiss,
            is MirrorSupport, is DashboardClickSupport, is DashboardClickGoldenRatio,
            is ProfileClickQuiz, is ProfileClickTour, is AugmentationFaceAnalysis,
            is DashboardClickAugmentation, is ProfileClickFeedback, is AugmentationImageCapture -> {
                // Events without fields carry only their name.
                onComplete(eventName)
            }

            is Skip -> onClose(eventName, screenName)
            is CloseModal -> onClose(eventName, screenName)
            is Dismiss -> onClose(eventName, screenName)
            is PlayVideo -> onPlayVideo(eventName, screenName, videoName)
            is MirrorTechniqueItemClick -> onTechnique(eventName, stepName, substepNr, productName)
            is ProductDetailsBuy -> onProduct(eventName, productName, vendorName)
            is TechniquePlayVideo -> onProductVideo(eventName, productName, videoName)
            is MasteryCta -> onMasteryCta(eventName, cta, videoName)
            is FaceAnalysisGuidanceComplete -> onTick(eventName, ttc)
            is MirrorGuide -> onStencil(eventName, type)
            is DashboardClickNewProduct -> onProduct(eventName, productName ?: "", null)
            is ProductDetailsPlayVideo -> onProductVideo(eventName, productName, videoName)
        }
    }
}
