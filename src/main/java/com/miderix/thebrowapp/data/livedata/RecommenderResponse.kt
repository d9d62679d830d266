/*
 * Models a recommendation result as loading with a Bitmap, success with EyebrowData, or error with
 * a message, and dispatches each to its callback.
 */
package com.miderix.thebrowapp.data.livedata

import android.graphics.Bitmap

import com.miderix.thebrowapp.data.model.augmentation.EyebrowData

sealed class RecommenderResponse {
    class Loading(val bitmap: Bitmap) : RecommenderResponse()
    class Success(val eyebrowData: EyebrowData) : RecommenderResponse()
    class Error(val error: String) : RecommenderResponse()

    /**
     * onLoading has no default and must be given; success and error default to no-ops.
     */
    fun handle(
        onLoading: (Bitmap) -> Unit,
        onSuccess: (EyebrowData) -> Unit = {},
        onError: (String) -> Unit = {}
    ) {
        when (this) {
            is RecommenderResponse.Loading -> onLoading.invoke(bitmap)
            is RecommenderResponse.Success -> onSuccess.invoke(eyebrowData)
            is RecommenderResponse.Error -> onError.invoke(error)
        }
    }
}
