/*
 * Chainable settings of a BlurView: every setter returns the facade, so calls can follow setupWith
 * in one expression, and BlurView returns itself from each of them.
 */
package com.miderix.blurview

import android.graphics.drawable.Drawable

/**
 * Settings of a [BlurView], chainable after [BlurView.setupWith].
 */
interface BlurViewFacade {

    fun setBlurAutoUpdate(enabled: Boolean): BlurViewFacade

    fun setHasFixedTransformationMatrix(hasFixedTransformationMatrix: Boolean): BlurViewFacade

    fun setBlurAlgorithm(algorithm: RenderScriptBlur): BlurViewFacade

    fun setBlurRadius(radius: Float): BlurViewFacade

    fun setOverlayColor(overlayColor: Int): BlurViewFacade

    fun setFrameClearDrawable(frameClearDrawable: Drawable?): BlurViewFacade
}
