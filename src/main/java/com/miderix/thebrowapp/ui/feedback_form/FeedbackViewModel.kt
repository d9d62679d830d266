/*
 * Stores the submitted feedback locally, marks it unsent, and passes it to the repository. The
 * repository's callback records the send result and fires a one-shot event that the form observes.
 */
package com.miderix.thebrowapp.ui.feedback_form

import androidx.lifecycle.LiveData
import com.miderix.thebrowapp.common.SingleLiveEvent
import com.miderix.thebrowapp.common.helpers.SharedPreferencesManager
import com.miderix.thebrowapp.ui.base.BaseRepositoryViewModel

class FeedbackViewModel : BaseRepositoryViewModel() {
    private val sharedPreferencesManager: SharedPreferencesManager by lazy { getKoin().get<SharedPreferencesManager>() }

    private val feedbackCompleted = SingleLiveEvent<Unit>()
    fun feedbackCompleted(): LiveData<Unit> = feedbackCompleted

    fun saveFeedback(rating: Int?, message: String?) {
        // A null argument leaves the value stored earlier untouched.
        message?.let { sharedPreferencesManager.feedbackMessage = it }
        rating?.let { sharedPreferencesManager.feedbackRating = it }
        // The flag is cleared before sending, so it reads false until the callback reports the
        // outcome.
        sharedPreferencesManager.feedbackSent = false

        repository.sendFeedback(rating, message) {
            sharedPreferencesManager.feedbackSent = it
            // The event fires for both success and failure, and it carries no result.
            feedbackCompleted.call()
        }
    }
}
