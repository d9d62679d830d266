/*
 * Fades a view to a target alpha over a set duration and applies a final visibility once the fade
 * ends. A Builder collects the duration, alpha, visibility and an end callback. The companion
 * builder function runs a configuration lambda on that Builder, then freezes the values into an
 * AnimationUtils that can animate any number of views.
 */
package com.miderix.thebrowapp.common.helpers

import android.animation.Animator
import android.view.View

class AnimationUtils private constructor(
    private var duration: Long,
    private var alpha: Float,
    private var visibility: Int,
    private var onAnimationEnd: () -> Unit
) {
    fun animate(view: View, translationY: Float? = null) {
        // The end listener sets visibility and then runs the callback. Cancel does nothing, so a
        // cancelled run keeps the view's current visibility.
        val animator = view.animate().alpha(alpha).setDuration(duration).setListener(object : Animator.AnimatorListener {
            override fun onAnimationStart(animation: Animator) {
            }

            override fun onAnimationEnd(animation: Animator) {
                view.visibility = visibility
                onAnimationEnd()
            }

            override fun onAnimationCancel(animation: Animator) {
            }

            override fun onAnimationRepeat(animation: Animator) {
            }
        })
        translationY?.also {
            animator.translationY(it)
        }
        animator.start()
    }

    /**
     * The defaults give a one-second fade to full opacity with the view visible. Each setter
     * evaluates its lambda at once and stores the result.
     */
    class Builder(
        private var duration: Long = 1000,
        private var alpha: Float = 1f,
        private var visibility: Int = View.VISIBLE,
        private var onAnimationEnd: () -> Unit = {}
    ) {
        fun duration(time: () -> Long) {
            duration = time()
        }

        fun alpha(opacity: () -> Float) {
            alpha = opacity()
        }

        fun visibleState(visible: () -> Int) {
            visibility = visible()
        }

        fun onAnimationEnd(onEnd: () -> Unit) {
            onAnimationEnd = onEnd
        }

        fun build() = AnimationUtils(duration, alpha, visibility, onAnimationEnd)
    }

    companion object {
        inline fun builder(lambda: Builder.() -> Unit): AnimationUtils {
            val builder = Builder()
            lambda(builder)
            return builder.build()
        }
    }

}
