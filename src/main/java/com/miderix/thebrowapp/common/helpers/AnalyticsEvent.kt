/*
 * Models each analytics event as a subclass of one sealed type, which carries a fixed event name
 * and any fields that belong to that event. A caller builds an event and then passes handle one
 * lambda for each payload shape. The when inside handle checks the concrete type and calls exactly
 * one lambda, always with the event name first. The name is private, so handle is the only way the
 * shown code exposes it.
 */
package com.miderix.thebrowapp.common.helpers

import com.miderix.thebrowapp.common.AnalyticsConstants

/**
 *
 * Analytics events reduced into a single type so they can be enumerated easily.
 *
 */
@Suppress("unused")
sealed class AnalyticsEvent(private val eventName: String) {
    /**
     * Skip, CloseModal and Dismiss each carry only the screen Int, so handle sends all three to
     * the same onClose callback; only the event name tells them apart.
     */
    class Skip(val screenName: Int) : AnalyticsEvent(AnalyticsConstants.Event.SKIP_SCREEN)
    class CloseModal(val screenName: Int) : AnalyticsEvent(AnalyticsConstants.Event.CLOSE_MODAL)
    class Dismiss(val screenName: Int) : AnalyticsEvent(AnalyticsConstants.Event.DISMISS_TOAST)
    /**
     * videoName is nullable and goes to onPlayVideo unchanged, including when it is null.
     */
    class PlayVideo(val screenName: Int, val videoName: String?) : AnalyticsEvent(AnalyticsConstants.Event.PLAY_VIDEO)
    /**
     * Events with no fields, like this one, reach handle's onComplete with nothing but the event
     * name.
     */
    class WelcomeComplete : AnalyticsEvent(AnalyticsConstants.Event.WELCOME_TOUR_COMPLETE)
    class NameComplete : AnalyticsEvent(AnalyticsConstants.Event.ONBOARDING_NAME_COMPLETE)
    class EmailComplete : AnalyticsEvent(AnalyticsConstants.Event.ONBOARDING_EMAIL_COMPLETE)
    class QuizComplete : AnalyticsEvent(AnalyticsConstants.Event.QUIZ_COMPLETE)
    class FaceAnalysisComplete : AnalyticsEvent(AnalyticsConstants.Event.FACE_ANALYSIS_COMPLETE)
    class FaceAnalysisTutorialEnforce : AnalyticsEvent(AnalyticsConstants.Event.FACE_ANALYSIS_TUTORIAL_ENFORCE)
    class FaceAnalysisTutorialEnforcePlay : AnalyticsEvent(AnalyticsConstants.Event.FACE_ANALYSIS_TUTORIAL_ENFORCE_PLAY)
    class FaceAnalysisTutorialEnforceDismiss : AnalyticsEvent(AnalyticsConstants.Event.FACE_ANALYSIS_TUTORIAL_ENFORCE_DISMISS)
    class FaceAnalysisTutorialSkip : AnalyticsEvent(AnalyticsConstants.Event.FACE_ANALYSIS_TUTORIAL_SKIP)
    class FaceAnalysisError : AnalyticsEvent(AnalyticsConstants.Event.FACE_ANALYSIS_ERROR)
    /**
     * handle passes ttc unchanged to onTick as the event's only value.
     */
    class FaceAnalysisGuidanceComplete(val ttc: Int) : AnalyticsEvent(AnalyticsConstants.Event.FACE_ANALYSIS_GUIDANCE_COMPLETE)
    class AugmentationImageCapture : AnalyticsEvent(AnalyticsConstants.Event.AUGMENTATION_IMAGE_CAPTURE)
    class AugmentationFaceAnalysis : AnalyticsEvent(AnalyticsConstants.Event.AUGMENTATION_FACE_ANALYSIS)
    /**
     * Goes to onTechnique with the fields in declaration order: step name, substep number, then
     * product name, which may be null.
     */
    class MirrorTechniqueItemClick(
        val stepName: String,
        val substepNr: Int,
        val productName: String?,
    ) : AnalyticsEvent(AnalyticsConstants.Event.MIRROR_TECHNIQUE_ITEM_CLICK)

    class MirrorStepClick : AnalyticsEvent(AnalyticsConstants.Event.MIRROR_STEP_CLICK)
    class MirrorEyeToggle : AnalyticsEvent(AnalyticsConstants.Event.MIRROR_EYE_TOGGLE)
    /**
     * The type string is the second argument given to onStencil.
     */
    class MirrorGuide(val type: String) : AnalyticsEvent(AnalyticsConstants.Event.MIRROR_GUIDE)
    class MirrorSupport : AnalyticsEvent(AnalyticsConstants.Event.MIRROR_SUPPORT)
    /**
     * vendorName defaults to null, so an event built with only a product name reaches onProduct
     * with a null third argument.
     */
    class ProductDetailsBuy(val productName: String, val vendorName: String? = null) :
        AnalyticsEvent(AnalyticsConstants.Event.PRODUCT_DETAILS_BUY)

    /**
     * Shares onProductVideo with TechniquePlayVideo, and both pass product name then video name,
     * so that callback can tell them apart only by event name.
     */
    class ProductDetailsPlayVideo(val productName: String?, val videoName: String? = null) :
        AnalyticsEvent(AnalyticsConstants.Event.PRODUCT_DETAILS_PLAY_VIDEO)


    class TechniquePlayVideo(val productName: String?, val videoName: String?) :
        AnalyticsEvent(AnalyticsConstants.Event.TECHNIQUE_PLAY_VIDEO)

    class GoldenRatioComplete : AnalyticsEvent(AnalyticsConstants.Event.GOLDEN_RATIO_COMPLETE)
    class ConfirmationOpenShare : AnalyticsEvent(AnalyticsConstants.Event.CONFIRMATION_OPEN_SHARE)
    class ConfirmationDiscoverProducts : AnalyticsEvent(AnalyticsConstants.Event.CONFIRMATION_DISCOVER_PRODUCTS)
    class DashboardClickSupport : AnalyticsEvent(AnalyticsConstants.Event.DASHBOARD_CLICK_SUPPORT)
    /**
     * Unlike in ProductDetailsBuy, the product name here is nullable; handle turns null into an
     * empty string and always sends a null vendor, so DashboardClickNewProduct(null) reaches
     * onProduct as (name, "", null).
     */
    class DashboardClickNewProduct(val productName: String?) : AnalyticsEvent(AnalyticsConstants.Event.DASHBOARD_CLICK_NEW_PRODUCT)
    class DashboardClickGoldenRatio : AnalyticsEvent("dashboard_click_golden_ratio")
    class DashboardClickFaceAnalysis : AnalyticsEvent(AnalyticsConstants.Event.DASHBOARD_CLICK_FA)
    class DashboardClickAugmentation : AnalyticsEvent(AnalyticsConstants.Event.DASHBOARD_CLICK_AUGMENTATION)
    class DashboardClickLooks : AnalyticsEvent(AnalyticsConstants.Event.DASHBOARD_CLICK_LOOKS)
    class ProfileClickQuiz : AnalyticsEvent(AnalyticsConstants.Event.PROFILE_CLICK_QUIZ)
    class ProfileClickTour : AnalyticsEvent(AnalyticsConstants.Event.PROFILE_CLICK_TOUR)
    class ProfileClickFeedback : AnalyticsEvent(AnalyticsConstants.Event.PROFILE_CLICK_FEEDBACK)
    /**
     * handle sends cta and then videoName to onMasteryCta.
     */
    class MasteryCta(val cta: String, val videoName: String?) : AnalyticsEvent(AnalyticsConstants.Event.MASTERY_CTA)

    /**
     * Calls exactly one of the given callbacks, chosen by this event's concrete subclass, with the
     * event name first and the subclass's own fields after it. The other callbacks are not called,
     * but all nine must still be supplied.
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
        // Each of the 38 subclasses appears in exactly one branch, so a new subclass needs its own
        // branch here before any callback receives it.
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
                // Only the name is reported for these events, since none of them carries fields.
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
