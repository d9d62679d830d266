/*
 * Writes a captured bitmap to disk inside an Observable on the schedulers chosen by schedulers(),
 * and reports the outcome as one-shot events: writeCompleted on success and writeFailed on error.
 * The subscription is kept in disposables alongside the view model's other subscriptions.
 */
package com.miderix.thebrowapp.ui.confirmation.capture

import android.graphics.Bitmap

import androidx.lifecycle.LiveData

import com.miderix.thebrowapp.common.Constants
import com.miderix.thebrowapp.common.SingleLiveEvent
import com.miderix.thebrowapp.common.helpers.writeToDisk
import com.miderix.thebrowapp.common.schedulers.schedulers
import com.miderix.thebrowapp.ui.base.BaseViewModel

import io.reactivex.rxjava3.core.Observable

class CaptureViewModel: BaseViewModel() {
    private val writeCompletedLiveData = SingleLiveEvent<Unit>()
    fun writeCompleted(): LiveData<Unit> = writeCompletedLiveData
    private val writeFailedLiveData = SingleLiveEvent<Unit>()
    fun writeFailed(): LiveData<Unit> = writeFailedLiveData

    fun saveImageToCache(bitmap: Bitmap) {
        disposables.add(Observable
            .create<String> {
                // Any exception thrown by writeToDisk inside create reaches the error callback and
                // fires writeFailed. The returned path is emitted once but not used by the
                // subscriber.
                it.onNext(app.writeToDisk(bitmap, Constants.PHOTO_CONFIRMATION))
            }.schedulers()
            .subscribe({ sourcePath ->
                writeCompletedLiveData.call()
            }, {
                writeFailedLiveData.call()
            })
        )
    }
}
