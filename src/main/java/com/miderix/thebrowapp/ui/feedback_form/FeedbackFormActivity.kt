/*
 * Runs a feedback form with a star rating and a free-text message, and enables submit whenever
 * either one holds a value. Submitting hands both values to FeedbackViewModel. A footer line ends
 * with a tappable privacy-policy link that opens WebActivity. When the view model's completion
 * event fires, a stub inflates a confirmation view whose button closes the screen.
 */
package com.miderix.thebrowapp.ui.feedback_form

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.text.Editable
import android.text.Spannable
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.TextPaint
import android.text.TextWatcher
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.View
import android.widget.ImageView
import androidx.lifecycle.Observer
import com.miderix.thebrowapp.R
import com.miderix.thebrowapp.common.Constants
import com.miderix.thebrowapp.common.helpers.getThemeColor
import com.miderix.thebrowapp.ui.base.BaseActivity
import com.miderix.thebrowapp.ui.web.WebActivity
import kotlinx.android.synthetic.main.activity_feedback_form.*
import org.koin.androidx.viewmodel.ext.android.viewModel

class FeedbackFormActivity : BaseActivity<FeedbackViewModel>(R.layout.activity_feedback_form) {
    override val viewModel: FeedbackViewModel by viewModel()

    /**
     * This is a getter, so the view is looked up by id on each read rather than stored.
     */
    override val rootView: View get() = findViewById(R.id.rootView)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        toolbar.setNavigationOnClickListener { onBackPressed() }
        // If the toolbar has no navigation icon, the safe call skips the tint.
        toolbar.navigationIcon?.setTint(getThemeColor(R.attr.colorAccent))

        submitBtn.setOnClickListener {
            // Nothing to send without a rating or a message
            if (ratingStars.rating > 0 || feedbackTxt.text.isNotEmpty()) {
                // The rating is a Float, and toInt truncates it, so 3.5 stars is saved and sent as
                // 3.
                viewModel.saveFeedback(ratingStars.rating.toInt(), feedbackTxt.text.toString())
            }
        }

        // This listener and the text watcher below apply the same either-or rule. Each reads the
        // other input from its view, so the button always matches the latest change to either
        // field.
        ratingStars.setOnRatingBarChangeListener { _, rating, _ ->
            submitBtn.isEnabled = rating > 0 || feedbackTxt.text.isNotEmpty()
        }

        feedbackTxt.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                // A null Editable leaves the button state as it was.
                s?.let {
                    submitBtn.isEnabled = (it.isNotEmpty() || ratingStars.rating > 0)
                }
            }
            override fun beforeTextChanged(text: CharSequence?, start: Int, count: Int, after: Int) { }
            override fun onTextChanged(text: CharSequence?, start: Int, before: Int, count: Int) { }
        })

        // The field is raised while it has focus and dropped back to no elevation when it loses
        // focus.
        feedbackTxt.onFocusChangeListener = View.OnFocusChangeListener { v, hasFocus ->
            v.elevation = if (hasFocus) {
                resources.getDimension(R.dimen.default_elevation)
            } else {
                resources.getDimension(R.dimen.no_elevation)
            }
        }

        setupTermsAndCond()

        // Any completion, whether or not sending succeeded, swaps in the confirmation view.
        viewModel.feedbackCompleted().observe(this, Observer {
            setupCompletionStub()
        })
    }

    private fun setupTermsAndCond() {
        val infoStr = SpannableString(getText(R.string.feedback_terms_and_cond_info))
        val linkStr = SpannableString(getText(R.string.privacy_policy_title))

        linkStr.setSpan(object : ClickableSpan() {
            override fun onClick(widget: View) {
                startActivity(Intent(this@FeedbackFormActivity, WebActivity::class.java).apply {
                    // The extras carry resource ids (Ints), not resolved strings.
                    putExtra(Constants.WEB_URL, R.string.privacy_policy_url)
                    putExtra(Constants.WEB_TITLE, R.string.privacy_policy_title)
                    putExtra(Constants.WEB_ANALYTICS, R.string.analytics_privacy_policy)
                })
            }

            override fun updateDrawState(ds: TextPaint) {
                super.updateDrawState(ds)
                // Underline and fake bold mark the link, and they are applied on top of the
                // default link styling.
                ds.isUnderlineText = true
                ds.isFakeBoldText = true
            }
        }, 0, linkStr.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

        // The link is appended directly after the info text, with no separator added here.
        SpannableStringBuilder().append(infoStr).append(linkStr).run {
            with(termsAndCondTxt) {
                text = this@run
                // Without LinkMovementMethod, the ClickableSpan would get no taps. The transparent
                // highlight hides the press colour on the link.
                movementMethod = LinkMovementMethod.getInstance()
                setHighlightColor(Color.TRANSPARENT)
            }
        }
    }

    private fun setupCompletionStub() {
        // ViewStub.inflate() replaces the stub in the layout, so it can be inflated only once; a
        // later completion finds the stub without a parent and leaves the shown view as it is.
        if (completionStub?.parent == null) return
        completionStub.inflate().run {
            // The confirmation view's button closes the whole activity.
            findViewById<ImageView>(R.id.gotItBtn).setOnClickListener {
                finish()
            }
        }
    }
}
