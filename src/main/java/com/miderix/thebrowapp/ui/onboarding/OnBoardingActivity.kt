/*
 * Drives a single onboarding question screen: subclasses supply the question, hint, input type,
 * incoming text, validation and navigation, and this activity wires them to one shared layout.
 * Tapping the continue button clears focus and asks setInputBehavior to classify the text. An
 * EMPTY result advances, a VALID result saves and an INVALID result stays on the screen. A save
 * ends when the view model's updateFinished emits, which dismisses the loader and advances. A
 * layout listener, attached in onStart and removed in onStop, rebuilds the terms text and tracks
 * whether the soft keyboard is open.
 */
package com.miderix.thebrowapp.ui.onboarding

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.graphics.Rect
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.View
import android.view.ViewTreeObserver
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.lifecycle.LiveData
import com.miderix.thebrowapp.R
import com.miderix.thebrowapp.common.Constants
import com.miderix.thebrowapp.common.hideKeyboard
import com.miderix.thebrowapp.ui.base.BaseActivity
import com.miderix.thebrowapp.ui.web.WebActivity
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import org.koin.androidx.viewmodel.ext.android.getViewModel

abstract class OnBoardingActivity : BaseActivity<OnBoardingViewModel>(R.layout.activity_on_boarding) {

    override val rootView: View get() = findViewById<ConstraintLayout>(R.id.rootView)

    @Suppress("UnsafeCallOnNullableType")
    override val viewModel by lazy { getViewModel<OnBoardingViewModel>() }

    /**
     * Read lazily from the launching intent; a missing extras bundle or a missing key both give
     * false.
     */
    protected val isEdit by lazy {
        intent.extras?.getBoolean(Constants.PROFILE_TAG_EDIT, false) ?: false
    }

    enum class InputState { EMPTY, VALID, INVALID }

    /**
     * Keyboard state from the previous layout pass, so the listener can spot the change from open
     * to closed.
     */
    var keyboardWasOpen = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        findViewById<TextView>(R.id.welcomeTxt).visibility =
            if (welcomeIsVisible()) View.VISIBLE else View.GONE

        findViewById<TextView>(R.id.questionTxt).text = getString(getQuestion())
        findViewById<TextInputEditText>(R.id.input).apply {
            hint = getString(this@OnBoardingActivity.getHint())
            inputType = getInputTextType()
        }

        findViewById<ImageView>(R.id.closeBtn).visibility =
            if (isEdit) View.VISIBLE else View.GONE
        // Skip is shown exactly when close is hidden, so only one of them is ever visible; this
        // reads close's visibility and must stay after the line that sets it.
        findViewById<TextView>(R.id.skipBtn).visibility =
            if (findViewById<ImageView>(R.id.closeBtn).visibility == View.VISIBLE) View.GONE else View.VISIBLE

        findViewById<ImageView>(R.id.closeBtn).setOnClickListener {
            moveToNextOrClose()
        }
        findViewById<TextView>(R.id.skipBtn).setOnClickListener {
            onSkipClicked()
            moveToNextOrClose()
        }
        findViewById<MaterialButton>(R.id.continueBtn).setOnClickListener {
            removeInputFocus()
            // Focus was cleared just above, so the hasFocus read here is normally false and the
            // subclass styles the field as unfocused while it classifies the text.
            when (setInputBehavior(
                hasFocus = findViewById<TextInputEditText>(R.id.input).hasFocus(),
                text = findViewById<TextInputEditText>(R.id.input).text?.toString()
            )) {

                InputState.EMPTY -> moveToNextOrClose()
                InputState.VALID -> {
                    // The result is set before saving so the caller sees success once this screen
                    // later closes through updateFinished.
                    if (isEdit) setResult(Activity.RESULT_OK)
                    saveData()
                }
                // Nothing happens; the field keeps whatever styling setInputBehavior applied and
                // the user stays on this step.
                InputState.INVALID -> {
                }
            }
        }
        // Restyles the field on every focus change; the returned state is ignored here.
        findViewById<TextInputEditText>(R.id.input).setOnFocusChangeListener { _, hasFocus ->
            setInputBehavior(
                hasFocus = hasFocus,
                text = findViewById<TextInputEditText>(R.id.input).text?.toString()
            )
        }

        // Text pushed by the subclass replaces the field contents and is styled as unfocused,
        // since no focus event accompanies setText.
        getInputText().observe(this, {
            findViewById<TextInputEditText>(R.id.input).setText(it)
            setInputBehavior(hasFocus = false, text = it)
        })

        // Ends a save: the loader is dismissed and navigation follows the same path as skip or
        // empty input.
        viewModel.updateFinished().observe(this, {
            dismissLoader()
            moveToNextOrClose()
        })

        setupViews()
    }

    private fun setupViews() {
        if (isEdit) {
            findViewById<MaterialButton>(R.id.continueBtn).text =
                getString(R.string.on_boarding_save)
            findViewById<MaterialButton>(R.id.continueBtn).icon =
                ContextCompat.getDrawable(this, R.drawable.ic_check)

        } else {
            findViewById<MaterialButton>(R.id.continueBtn).text =
                getString(R.string.on_boarding_continue)
            findViewById<MaterialButton>(R.id.continueBtn).icon =
                ContextCompat.getDrawable(this, R.drawable.ic_right)
        }
    }

    /**
     * Clearing focus alone can leave it on the input, so focus is moved onto the root layout.
     */
    fun removeInputFocus() {
        findViewById<TextInputEditText>(R.id.input).clearFocus()
        findViewById<ConstraintLayout>(R.id.rootView).requestFocus()
    }

    /**
     * All arguments are resource ids. A null stroke colour keeps the current stroke, icon 0
     * removes the end drawable, a null elevation sets 0 and a null message clears the error. For
     * example, setBehavior() with no arguments clears the error, flattens the box and removes the
     * icon.
     */
    protected fun setBehavior(
        strokeColor: Int? = null,
        icon: Int = 0,
        elevation: Int? = null,
        errorMessage: Int? = null
    ) {
        with(findViewById<TextInputLayout>(R.id.inputLayout)) {
            error = errorMessage?.let { getString(it) }
            strokeColor?.let {
                // The !! throws if the colour resource cannot be resolved.
                setBoxStrokeColorStateList(ContextCompat.getColorStateList(
                    this@OnBoardingActivity,
                    it
                )!!)
            }
            setElevation(elevation?.let { resources.getDimension(it) } ?: 0f)
        }

        // The icon goes in the end slot only; start, top and bottom are cleared.
        findViewById<TextInputEditText>(R.id.input).setCompoundDrawablesWithIntrinsicBounds(0, 0, icon, 0)

    }

    abstract fun getHint(): Int

    abstract fun getQuestion(): Int

    abstract fun getInputTextType(): Int

    abstract fun getInputText(): LiveData<String>

    /**
     * Implementations both apply the field styling and return the classification that the continue
     * button acts on.
     */
    abstract fun setInputBehavior(hasFocus: Boolean, text: String?): InputState

    /**
     * Tells the keyboard listener whether focus should be dropped when the keyboard closes.
     */
    abstract fun inputWithoutFocus(): Boolean

    abstract fun moveToNextOrClose()

    abstract fun onSkipClicked()

    abstract fun saveData()

    abstract fun welcomeIsVisible(): Boolean

    /**
     * Guards against adding the listener twice, since onStart can run again after onStop.
     */
    private var keyboardListenerIsAttached = false

    private val keyboardListener = object : ViewTreeObserver.OnGlobalLayoutListener {
        override fun onGlobalLayout() {
            val visibleFrame = Rect()
            findViewById<ConstraintLayout>(R.id.rootView).getWindowVisibleDisplayFrame(visibleFrame)
            val rootLocation = IntArray(2)
            findViewById<ConstraintLayout>(R.id.rootView).getLocationOnScreen(rootLocation)
            val screenHeight = findViewById<ConstraintLayout>(R.id.rootView).rootView.height
            // Height hidden below the visible frame, minus the root's offset from the screen top.
            // Example: screen 2000, visible height 1200, root top 80 gives 720, which is above
            // 0.15 × 2000 = 300, so the keyboard counts as open.
            val heightDiff = screenHeight - visibleFrame.height() - rootLocation[1]
            val acceptText = SpannableString(getString(R.string.on_boarding_tc1))
            val privacyPolicyLink = SpannableString(getString(R.string.on_boarding_tc2))
            val andText = SpannableString(getString(R.string.on_boarding_tc3))
            val termsLink = SpannableString(getString(R.string.on_boarding_tc4))
            privacyPolicyLink.setSpan(object : ClickableSpan() {
                override fun onClick(widget: View) {
                    startActivity(Intent(this@OnBoardingActivity, WebActivity::class.java).apply {
                        // These extras are string resource ids (Int), not the strings themselves.
                        putExtra(Constants.WEB_URL, R.string.privacy_policy_url)
                        putExtra(Constants.WEB_TITLE, R.string.privacy_policy_title)
                        putExtra(Constants.WEB_ANALYTICS, R.string.analytics_privacy_policy)
                    })
                }

                // The super call applies the link colour; the underline is then forced on and fake
                // bold turned off.
                override fun updateDrawState(ds: TextPaint) {
                    super.updateDrawState(ds)
                    ds.isUnderlineText = true
                    ds.isFakeBoldText = false
                }
            }, 0, privacyPolicyLink.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            termsLink.setSpan(object : ClickableSpan() {
                override fun onClick(widget: View) {
                    startActivity(Intent(this@OnBoardingActivity, WebActivity::class.java).apply {
                        putExtra(Constants.WEB_URL, R.string.terms_and_conditions_url)
                        putExtra(Constants.WEB_TITLE, R.string.terms_and_conditions_title)
                        putExtra(Constants.WEB_ANALYTICS, R.string.analytics_terms_conditions)
                    })
                }

                override fun updateDrawState(ds: TextPaint) {
                    super.updateDrawState(ds)
                    ds.isUnderlineText = true
                    ds.isFakeBoldText = false
                }
            }, 0, termsLink.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            // Rebuilt and reassigned on every layout pass as the first text, the privacy link, the
            // joining text and the terms link.
            SpannableStringBuilder().append(acceptText)
                .append(privacyPolicyLink).append(andText).append(termsLink)
                .apply { findViewById<TextView>(R.id.privacyTxt).text = this }
            // LinkMovementMethod is what makes the ClickableSpans respond to taps; the transparent
            // highlight removes the tap background.
            findViewById<TextView>(R.id.privacyTxt).movementMethod = LinkMovementMethod.getInstance()
            findViewById<TextView>(R.id.privacyTxt).highlightColor = Color.TRANSPARENT

            // The keyboard counts as open when it hides more than a share of the screen height
            keyboardWasOpen = if (heightDiff > screenHeight * KEYBOARD_MIN_HEIGHT_RATIO) true
            else {
                // Runs only on the change from open to closed, and only drops focus when the
                // subclass asks for it.
                if (keyboardWasOpen && inputWithoutFocus()) removeInputFocus()
                false
            }

        }
    }

    override fun onStart() {
        super.onStart()
        if (!keyboardListenerIsAttached) {
            findViewById<ConstraintLayout>(R.id.rootView).viewTreeObserver.addOnGlobalLayoutListener(
                keyboardListener
            )
            keyboardListenerIsAttached = true
        }
    }

    override fun onStop() {
        super.onStop()
        if (keyboardListenerIsAttached) {
            findViewById<ConstraintLayout>(R.id.rootView).viewTreeObserver.removeOnGlobalLayoutListener(
                keyboardListener
            )
            keyboardListenerIsAttached = false
        }
        // Also closes any open keyboard when the screen leaves view.
        hideKeyboard()
    }

    companion object {
        /**
         * Share of the full root height that must be hidden before the keyboard counts as open.
         */
        private const val KEYBOARD_MIN_HEIGHT_RATIO = 0.15
    }

}
