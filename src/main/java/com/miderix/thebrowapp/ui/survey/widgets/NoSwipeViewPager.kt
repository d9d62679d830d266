/*
 * A ViewPager whose touch handling is switched by setEnabled: while the flag is false, as at
 * start, it neither intercepts nor handles touches, so pages change only by code, as when survey
 * buttons move to another page.
 */
package com.miderix.thebrowapp.ui.survey.widgets

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.viewpager.widget.ViewPager

class NoSwipeViewPager(context: Context, attrs: AttributeSet)
    : ViewPager(context, attrs) {

    private var enabled = false

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        return enabled && super.onInterceptTouchEvent(ev)
    }

    override fun onTouchEvent(ev: MotionEvent): Boolean {
        if (enabled) {
            performClick()
            return super.onTouchEvent(ev)
        }
        return false
    }

    override fun setEnabled(enabled: Boolean) {
        this.enabled = enabled
    }
}
