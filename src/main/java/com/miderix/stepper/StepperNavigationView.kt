/*
 * Builds a horizontal stepper bar inside a ConstraintLayout. A rounded background strip holds one
 * TabBubbleViewItem per step, and a bubble image slides under the selected step; an optional
 * triangle indicator follows the bubble, and an optional static tab sits at the right end. The
 * init block reads styled attributes, then creates the indicator, static tab, background and
 * bubble in that order, because later layout params reference the ids of earlier views.
 * currentStep holds the selected tab index, with -1 meaning the static tab is selected, and
 * animateBubble and updateUI read it to move the bubble and recolor tabs. setupTabs must run
 * before goToStep or any tab click, since both index into the tab list.
 */
package com.miderix.stepper

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.ShapeDrawable
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.view.animation.LinearInterpolator
import android.widget.ImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.content.ContextCompat
import com.miderix.stepper.views.TabBubbleViewItem
import com.aceinteract.android.stepper.R

class StepperNavigationView(context: Context, attrs: AttributeSet) : ConstraintLayout(context, attrs) {

    /**
     * Receives step changes, completion and static-tab selection; while null, these events are
     * dropped.
     */
    var stepperNavListener: StepperNavListener? = null

    /**
     * Fallbacks the init block uses when an XML attribute is absent.
     */
    private val defaultIconPadding = this.resources.getDimensionPixelSize(R.dimen.default_icon_size)
    private val defaultWidgetSize = this.resources.getDimensionPixelSize(R.dimen.default_widget_size)
    private val defaultWidgetColor = ContextCompat.getColor(context, R.color.color_stepper_default)
    private val defaultIconColor = ContextCompat.getColor(context, R.color.white)
    private val defaultTextAppearance = android.R.style.TextAppearance
    private val defaultTextSize = this.resources.getDimensionPixelSize(R.dimen.default_text_size)
    private val defaultTabBackgroundColor = ContextCompat.getColor(context, R.color.white)

    /**
     * Effective style values, overwritten in init from the XML attributes.
     */
    private var widgetSize = defaultWidgetSize
    private var widgetColor = defaultWidgetColor
    private var textAppearance = android.R.style.TextAppearance
    private var textSize = defaultTextSize
    private var iconPadding = defaultIconPadding
    private var defaultColor = defaultIconColor
    private var selectedColor = defaultIconColor
    private var passedColor = defaultIconColor
    private var _tabBackgroundColor = defaultTabBackgroundColor

    /**
     * Takes a tab index and reports that tab's stepId rather than the index. Reaching the last
     * index also reports completion: with three tabs, selecting index 2 fires onStepChanged and
     * then onCompleted. It is invoked only from tab clicks, not from goToStep.
     */
    private var onStepChanged: ((Int) -> Unit) = {
        stepperNavListener?.onStepChanged(_items[it].stepId)

        if (it == _items.size - 1) {
            stepperNavListener?.onCompleted()
        }
    }

    /**
     * Tabs in display order; a tab's position in this list is the step index stored in
     * currentStep.
     */
    private val _items = ArrayList<TabBubbleViewItem>()

    private var showIndicator: Boolean = false

    private var staticIcon: Int = 0
    private var staticText: String = ""

    private var indicatorView: View? = null

    /**
     * The Static tab view that handles clicks
     */
    internal val staticTab: TabBubbleViewItem

    private val tabBackgroundView: View

    private val bubbleView: ImageView

    /**
     * Index into _items of the selected tab, or -1 while the static tab is selected. It starts at
     * 0, so addTabs colors the first tab as selected before any click.
     */
    private var currentStep: Int = 0

    init {
        // run scopes the TypedArray so the getters read it directly; recycle at the end releases
        // it.
        context.obtainStyledAttributes(attrs, R.styleable.StepperNavigationView, 0, 0).run {
            defaultColor = getColor(
                R.styleable.StepperNavigationView_stepperDefaultColor,
                defaultIconColor
            )

            selectedColor = getColor(
                R.styleable.StepperNavigationView_stepperSelectedColor,
                defaultIconColor
            )

            passedColor = getColor(
                R.styleable.StepperNavigationView_stepperPassedColor,
                defaultIconColor
            )

            widgetColor = getColor(
                R.styleable.StepperNavigationView_stepperWidgetColor,
                defaultWidgetColor
            )

            widgetSize = getDimensionPixelSize(
                R.styleable.StepperNavigationView_stepperWidgetSize,
                defaultWidgetSize
            )

            iconPadding = getDimensionPixelSize(
                R.styleable.StepperNavigationView_stepperIconPadding,
                defaultIconPadding
            )

            textAppearance = getResourceId(
                R.styleable.StepperNavigationView_stepperTextAppearance,
                defaultTextAppearance
            )

            textSize = getDimensionPixelSize(
                R.styleable.StepperNavigationView_stepperTextSize,
                defaultTextSize
            )

            showIndicator =
                getBoolean(R.styleable.StepperNavigationView_showIndicator, showIndicator)

            staticIcon = getResourceId(R.styleable.StepperNavigationView_stepperStaticIcon, staticIcon)
            staticText = getString(R.styleable.StepperNavigationView_stepperStaticText) ?: ""

            _tabBackgroundColor = getColor(
                R.styleable.StepperNavigationView_backgroundColor,
                defaultTabBackgroundColor
            )

            recycle()
        }

        // The indicator's horizontal constraints are set at the end of init, once the bubble and
        // its id exist.
        if (showIndicator) {
            indicatorView = ImageView(context).apply {
                // Mirrors the triangle drawable horizontally.
                rotationY = 180f
                setImageDrawable(
                    ContextCompat.getDrawable(
                        context,
                        R.drawable.shape_triangle
                    )
                )
                imageTintList = ColorStateList.valueOf(widgetColor)

                id = View.generateViewId()

                // The view is added first, and its layout params are replaced afterward; only its
                // top is constrained at this point.
                addView(this)
                layoutParams = LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                ).apply {
                    topToTop = ConstraintSet.PARENT_ID
                }
            }
        }

        // Built before the background because the background's end is constrained to staticTab.id.
        staticTab = getStaticTab()

        // A widgetSize square anchored to the parent's bottom-end corner.
        staticTab.layoutParams = LayoutParams(
            widgetSize,
            widgetSize
        ).apply {
            bottomToBottom = ConstraintSet.PARENT_ID
            endToEnd = ConstraintSet.PARENT_ID
        }

        tabBackgroundView = getTabBackground()

        // A size of 0 by 0 means match constraints. The strip stretches from parent start to the
        // static tab's start, and from below the indicator (or the parent top) down to the parent
        // bottom.
        tabBackgroundView.layoutParams = LayoutParams(
            0,
            0
        ).apply {
            indicatorView?.let {
                topToBottom = it.id
            } ?: run {
                topToTop = ConstraintSet.PARENT_ID
            }
            bottomToBottom = ConstraintSet.PARENT_ID
            startToStart = ConstraintSet.PARENT_ID

            endToStart = staticTab.id

            setMargins(
                0,
                resources.getDimensionPixelSize(R.dimen.default_margin_indicator),
                resources.getDimensionPixelSize(R.dimen.small_margin_indicator),
                0
            )
        }

        // The bubble is laid out at parent start; animateBubble moves it only through
        // translationX.
        bubbleView = ImageView(context).apply {
            layoutParams = LayoutParams(
                widgetSize,
                widgetSize
            ).apply {
                topToTop = tabBackgroundView.id
                startToStart = ConstraintSet.PARENT_ID
                bottomToBottom = ConstraintSet.PARENT_ID
            }

            ContextCompat.getDrawable(
                context,
                R.drawable.bg_bubble
            ).apply {
                overrideColor(this, widgetColor)
            }.run {
                setImageDrawable(this)
            }

            id = View.generateViewId()

            addView(this)
        }

        // Pins the indicator's start and end to the bubble so it is centered over it; both then
        // move together when given the same translationX.
        indicatorView?.run {
            val params = this.layoutParams as LayoutParams
            params.startToStart = bubbleView.id
            params.endToEnd = bubbleView.id
        }
    }

    /**
     * Builds the static tab hidden (GONE) until showStaticTab is called. A click while it is not
     * already selected sets currentStep to -1, then calls animateBubble with the old step. That
     * hides the bubble and recolors the old tab with defaultColor, because oldStep < -1 never
     * holds in updateUI.
     */
    private fun getStaticTab(): TabBubbleViewItem {
        return TabBubbleViewItem(context).apply {
            id = View.generateViewId()

            icon = ContextCompat.getDrawable(context, staticIcon)
            iconColor = defaultColor
            textColor = defaultColor
            iconPadding = this@StepperNavigationView.iconPadding

            text = staticText
            textAppearance = this@StepperNavigationView.textAppearance

            setBackgroundResource(R.drawable.bg_bubble)
            backgroundTintList = ColorStateList.valueOf(_tabBackgroundColor)
            update()

            visibility = View.GONE

            this@StepperNavigationView.addView(this)

            setOnClickListener {
                // Clicking the static tab while it is already selected does nothing.
                if(currentStep != -1) {
                    val oldStep = currentStep
                    currentStep = -1
                    animateBubble(oldStep)
                    setChecked(selectedColor, widgetColor)

                    stepperNavListener?.onStaticSelected()
                }
            }
        }
    }

    /**
     * Appends the given tabs to _items; their indices become the step indices used by currentStep.
     */
    fun setupTabs(tabItems: List<TabBubbleItem>) {
        addTabs(
            tabItems
        )
    }

    /**
     * Only gradient, shape or solid color drawables are recolored; any other type, or null, is
     * left unchanged.
     */
    private fun overrideColor(drawable: Drawable?, colorInt: Int) {
        if (drawable is GradientDrawable) {
            drawable.setColor(colorInt)
        } else if (drawable is ShapeDrawable) {
            drawable.paint.color = colorInt
        } else if (drawable is ColorDrawable) {
            drawable.color = colorInt
        }
    }

    /**
     * Clones the current constraints, wires each new tab into a horizontal chain inside the
     * background strip, and applies the set once at the end. With three tabs, tab0 starts at the
     * parent start. tab1 starts at tab0's end, and tab0's end is linked back to tab1. tab2 links
     * the same way to tab1 and also ends at the strip's end, which closes the chain. A single tab
     * gets only the parent start.
     */
    private fun addTabs(tabs: List<TabBubbleItem>) {
        val set = ConstraintSet()
        set.clone(this)

        // Each view carries the item's id as stepId, which goToStep later matches.
        tabs.map {
            TabBubbleViewItem(context).apply {
                stepId = it.id

                icon = ContextCompat.getDrawable(context, it.icon)
                iconColor = defaultColor
                textColor = defaultColor
                iconPadding = this@StepperNavigationView.iconPadding

                text = it.text
                textAppearance = this@StepperNavigationView.textAppearance
            }
        }.forEachIndexed { i, tab ->
            addView(tab)

            set.connect(tab.id, ConstraintSet.TOP, tabBackgroundView.id, ConstraintSet.TOP)
            set.connect(tab.id, ConstraintSet.BOTTOM, tabBackgroundView.id, ConstraintSet.BOTTOM)

            if (i == 0) {
                set.connect(tab.id, ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.START)
            } else if (i == tabs.size - 1) {
                // last() is the tab from the previous iteration, because each pass adds its tab to
                // _items at the end.
                val prevTab = _items.last()
                set.connect(tab.id, ConstraintSet.START, prevTab.id, ConstraintSet.END)
                set.connect(tab.id, ConstraintSet.END, tabBackgroundView.id, ConstraintSet.END)

                // Clears the previous tab's end connection before relinking it to the new tab.
                set.connect(prevTab.id, ConstraintSet.END, ConstraintSet.UNSET, ConstraintSet.END)
                set.connect(prevTab.id, ConstraintSet.END, tab.id, ConstraintSet.START)
            } else {
                val prevTab = _items.last()
                set.connect(tab.id, ConstraintSet.START, prevTab.id, ConstraintSet.END)
                set.connect(prevTab.id, ConstraintSet.END, ConstraintSet.UNSET, ConstraintSet.END) // unset the previous view
                set.connect(prevTab.id, ConstraintSet.END, tab.id, ConstraintSet.START)
            }

            // Width is fixed at widgetSize, and the 1:1 ratio makes the height follow it.
            set.constrainWidth(tab.id, widgetSize)
            set.setDimensionRatio(tab.id, "1:1")
            set.constrainedWidth(tab.id, true)

            // Spread-inside keeps the first and last tabs at the chain ends and spaces the rest
            // evenly.
            set.setHorizontalChainStyle(tab.id, ConstraintSet.CHAIN_SPREAD_INSIDE)

            // The listener captures i, so each click knows its own tab index.
            tab.setOnClickListener {
                if(currentStep == -1) {
                    // the static tab was selected, uncheck it
                    staticTab.setChecked(defaultColor, _tabBackgroundColor)
                }

                // Re-clicking the selected tab neither moves the bubble nor notifies the listener.
                if (i != currentStep) {
                    val oldStep = currentStep
                    currentStep = i
                    animateBubble(oldStep)

                    onStepChanged.invoke(i)
                }
            }

            tab.update()

            _items.add(tab)
        }

        set.applyTo(this)

        // With the default -1 argument, this only colors currentStep (index 0 initially) as
        // selected.
        updateUI()
    }

    /**
     * Callers set currentStep before calling, and oldStep is its previous value. Selecting the
     * static tab hides the bubble. Leaving the static tab jumps the bubble into place without
     * animation. Otherwise the bubble slides for TRANSLATION_DURATION, and tabs are recolored once
     * the slide ends.
     */
    internal fun animateBubble(oldStep: Int) {
        if (currentStep == -1) {
            // static tab selected: hide the bubble
            bubbleView.visibility = View.INVISIBLE
            indicatorView?.visibility = View.INVISIBLE

            // check if the oldStep was on before or after
            updateUI(oldStep)
        } else {
            if (oldStep == -1) {
                // move the bubble to the new position without animating
                val newBubbleLoc = _items[currentStep].x

                // The bubble's layout position is parent start, so a translation equal to the
                // tab's x lines it up with that tab.
                bubbleView.translationX = newBubbleLoc
                indicatorView?.translationX = newBubbleLoc

                bubbleView.visibility = View.VISIBLE
                indicatorView?.visibility = View.VISIBLE

                // The old step is the static tab, so only the newly selected tab needs coloring.
                updateUI()
            } else if (oldStep != currentStep) {
                // animate
                // An absolute target, not a delta: ofFloat animates from the current translation
                // to this value.
                val newBubbleLoc = _items[currentStep].x

                val set = AnimatorSet()

                // with() runs the indicator's animator together with the bubble's.
                set
                    .play(ObjectAnimator.ofFloat(bubbleView, View.TRANSLATION_X, newBubbleLoc))
                    .apply {
                        indicatorView?.let {
                            with(ObjectAnimator.ofFloat(it, View.TRANSLATION_X, newBubbleLoc))
                        }
                    }

                set.interpolator = LinearInterpolator()
                set.duration = TRANSLATION_DURATION
                set.start()
                // Recoloring waits for the animation to end, so the old tab turns passed or
                // default only after the bubble arrives.
                set.addListener(object : Animator.AnimatorListener {
                    override fun onAnimationRepeat(animator: Animator) {}
                    override fun onAnimationCancel(animator: Animator) {}

                    override fun onAnimationEnd(animator: Animator) {
                        updateUI(oldStep)
                    }

                    override fun onAnimationStart(animator: Animator) {}
                })
            }
        }
    }

    /**
     * Colors the old tab as passed if it lies before the new selection, otherwise as default.
     * Moving from 1 to 3 makes tab 1 passed, and moving from 3 to 1 makes tab 3 default. The new
     * tab is then colored as selected. A -1 on either side skips that half.
     */
    private fun updateUI(oldStep: Int = -1) {
        if(oldStep != -1) {
            _items[oldStep].updateColor(
                if (oldStep < currentStep) {
                    passedColor
                } else {
                    defaultColor
                }
            )
        }

        if(currentStep != -1) {
            _items[currentStep].updateColor(selectedColor)
        }
    }

    private fun getTabBackground(): View {
        return View(context).apply {
            setBackgroundResource(R.drawable.rectangle_round_shape)
            backgroundTintList = ColorStateList.valueOf(_tabBackgroundColor)

            id = View.generateViewId()
            addView(this)
        }
    }

    /**
     * Selects the tab whose stepId matches, without calling the listener. If no tab matches,
     * indexOfFirst returns -1, and animateBubble hides the bubble as it does for the static tab.
     */
    fun goToStep(stepId: Int) {
        val oldStep = currentStep

        currentStep = _items.indexOfFirst {
            stepId == it.stepId
        }

        if (oldStep == -1 && currentStep != -1) {
            // the static tab was selected, uncheck it
            staticTab.setChecked(defaultColor, _tabBackgroundColor)
        }

        animateBubble(oldStep)
    }

    /**
     * Only makes the tab visible; the current selection is unchanged.
     */
    fun showStaticTab() {
        staticTab.visibility = View.VISIBLE
    }

    companion object {
        /**
         * Length in milliseconds of the bubble and indicator slide.
         */
        private const val TRANSLATION_DURATION = 300L
    }
}
