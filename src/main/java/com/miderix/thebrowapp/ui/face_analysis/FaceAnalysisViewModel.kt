/*
 * Drives a face-capture screen. It turns head yaw and pitch into guidance and capture states,
 * saves the captured photo with its mesh and camera data, and keeps first-use and help flags in
 * shared preferences. processPosition returns true only when both angles are within OFFSET and a
 * capture was requested. saveImageToCache writes the bitmap on the schedulers() pipeline and, once
 * the write succeeds, posts a Bundle that AnalyzeImageViewModel.setData reads back under the same
 * Constants keys. One-off signals go through SingleLiveEvent and continuous state through
 * MutableLiveData. analysisStartTime is shared by getAnalysisTime and resetStartTime.
 */
package com.miderix.thebrowapp.ui.face_analysis

import android.graphics.Bitmap
import android.os.Bundle
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.miderix.thebrowapp.common.Constants
import com.miderix.thebrowapp.common.SingleLiveEvent
import com.miderix.thebrowapp.common.helpers.SharedPreferencesManager
import com.miderix.thebrowapp.common.helpers.writeToDisk
import com.miderix.thebrowapp.common.schedulers.schedulers
import com.miderix.thebrowapp.data.livedata.Capture
import com.miderix.thebrowapp.data.livedata.Guidance
import com.miderix.thebrowapp.data.livedata.VideoAction
import com.miderix.thebrowapp.ui.base.BaseViewModel
import com.google.ar.core.AugmentedFace
import io.reactivex.rxjava3.core.Observable
import java.util.Calendar
import kotlin.math.abs
import java.lang.Math.rint
import org.koin.core.inject

class FaceAnalysisViewModel : BaseViewModel() {

    private val sharedPreferencesManager by inject<SharedPreferencesManager>()

    private val faceAnalysisCompletedLiveData = SingleLiveEvent<Bundle>()
    private val faceAnalysisErrorLiveData = SingleLiveEvent<Unit>()
    /**
     * Play is posted when the view model is built, so the first observer receives it.
     */
    private val videoActionLiveData = SingleLiveEvent<VideoAction>()
        .apply { postValue(VideoAction.Play) }
    private val yawGuidanceLiveData = MutableLiveData<Guidance>()
    private val pitchGuidanceLiveData = MutableLiveData<Guidance>()
    private val captureLiveData = MutableLiveData<Capture>()
    private val showHowToLiveData = SingleLiveEvent<Boolean>()
    private val shouldHelpLiveData = SingleLiveEvent<Unit>()

    private val colorLiveData = MutableLiveData<Pair<Int, Int>>()
    fun faceAnalysisCompleted(): LiveData<Bundle> = faceAnalysisCompletedLiveData
    fun faceAnalysisError(): LiveData<Unit> = faceAnalysisErrorLiveData
    fun videoAction(): LiveData<VideoAction> = videoActionLiveData
    fun yawGuidance(): LiveData<Guidance> = yawGuidanceLiveData
    fun pitchGuidance(): LiveData<Guidance> = pitchGuidanceLiveData
    fun capture(): LiveData<Capture> = captureLiveData
    fun showHowTo(): LiveData<Boolean> = showHowToLiveData
    fun shouldHelp(): LiveData<Unit> = shouldHelpLiveData
    fun color(): LiveData<Pair<Int, Int>> = colorLiveData

    /**
     * Epoch milliseconds taken when the view model is created; replaced only by resetStartTime.
     */
    private var analysisStartTime = Calendar.getInstance().time.time

    fun saveImageToCache(
        bitmap: Bitmap,
        face: AugmentedFace,
        translation: FloatArray,
        quaternion: FloatArray,
        projectionMatrix: FloatArray,
        viewMatrix: FloatArray,
    ) {
        // The path string returned by writeToDisk is not used; a successful emission only triggers
        // building the Bundle.
        disposables.add(
            Observable.create<String> {
                it.onNext(app.writeToDisk(bitmap, Constants.PHOTO_ORIGINAL))
            }.schedulers().subscribe(
                {
                    val faceMeshVerticesFloatBuffer = face.meshVertices
                    // 468 face mesh vertices, three floats each
                    val vertices = FloatArray(1404)
                    // The buffer is rewound so the bulk get copies from the first float; get
                    // throws if fewer than 1404 floats remain.
                    faceMeshVerticesFloatBuffer.rewind()
                    faceMeshVerticesFloatBuffer.get(vertices)

                    Bundle().apply {
                        putFloatArray(Constants.VERTICES, vertices)
                        putFloatArray(Constants.POSE_TRANSLATION, translation)
                        putFloatArray(Constants.POSE_QUATERNION, quaternion)
                        putFloatArray(Constants.PROJ_MATRIX, projectionMatrix)
                        putFloatArray(Constants.VIEW_MATRIX, viewMatrix)
                    }.also(faceAnalysisCompletedLiveData::postValue)

                    // Finishing a capture sets strugglingCompleted, which stops shouldShowTutorial
                    // from firing shouldHelp again.
                    additionalHelpShown()
                },
                {
                    // Any failure in the write is reduced to a Unit event, and the error detail is
                    // dropped.
                    faceAnalysisErrorLiveData.call()
                },
            ),
        )
    }

    fun pauseVideo() = videoActionLiveData.postValue(VideoAction.Pause)
    fun resetPlayer() = videoActionLiveData.postValue(VideoAction.Reset)

    fun processPosition(
        yaw: Double,
        pitch: Double,
        shouldCapture: Boolean,
    ): Boolean {
        // A pitch within plus or minus OFFSET counts as in position. Otherwise, positive pitch
        // posts MoveRight and negative pitch posts MoveLeft. Every case carries the clamped ratio,
        // so pitch 0.2 posts MoveRight(0.29).
        pitchGuidanceLiveData.postValue(
            when {
                abs(pitch) <= OFFSET -> {
                    Guidance.InPositionPitch(getRatioFrom(pitch))
                }
                pitch > 0 -> {
                    Guidance.MoveRight(getRatioFrom(pitch))
                }
                else -> {
                    Guidance.MoveLeft(getRatioFrom(pitch))
                }
            },
        )
        // Yaw follows the same rule, with positive yaw posting MoveDown and negative yaw posting
        // MoveUp.
        yawGuidanceLiveData.postValue(
            when {
                abs(yaw) <= OFFSET -> {
                    Guidance.InPositionYaw(getRatioFrom(yaw))
                }
                yaw > 0 -> {
                    Guidance.MoveDown(getRatioFrom(yaw))
                }
                else -> {
                    Guidance.MoveUp(getRatioFrom(yaw))
                }
            },
        )

        // The four branches cover every combination of position and request, so exactly one
        // Capture state is posted per call; a requested capture while out of position posts Error.
        val userIsInPosition = userIsInPosition(yaw, pitch)
        when {
            userIsInPosition && !shouldCapture -> captureLiveData.postValue(Capture.Steady)
            userIsInPosition && shouldCapture -> captureLiveData.postValue(Capture.Shoot)
            !userIsInPosition && shouldCapture -> captureLiveData.postValue(Capture.Error)
            !userIsInPosition && !shouldCapture -> captureLiveData.postValue(Capture.NotInPosition)
        }
        return userIsInPosition && shouldCapture
    }

    fun getAnalysisTime(): Int {
        val currentTime = Calendar.getInstance().time
        // Integer division truncates to whole seconds, so 2999 ms elapsed gives 2.
        return ((currentTime.time - analysisStartTime) / 1000).toInt()
    }

    fun resetStartTime() {
        val currentTime = Calendar.getInstance().time
        analysisStartTime = currentTime.time
    }

    fun shouldShowTutorial() {
        // The tutorial flag is posted as true only while faceAnalysisUsed is false; it is then set
        // at once, so every later call posts false.
        showHowToLiveData.postValue(!sharedPreferencesManager.faceAnalysisUsed)
        if (!sharedPreferencesManager.faceAnalysisUsed) {
            sharedPreferencesManager.faceAnalysisUsed = true
        }
        // shouldHelp fires on every call until strugglingCompleted is set by additionalHelpShown.
        if (!sharedPreferencesManager.strugglingCompleted) {
            shouldHelpLiveData.call()
        }
    }

    /**
     * Scales by MULTIPLY_RATIO, clamps to the range -1 to 1, and rounds to three decimals. For
     * example, 0.2 becomes 0.29, while 1.0 becomes 1.45 and is clamped to 1.0.
     */
    fun getRatioFrom(value: Double): Float {
        var newValue = value * MULTIPLY_RATIO
        if (newValue > 1) newValue = 1.0
        if (newValue < -1) newValue = -1.0
        return roundToDecimals(newValue)
    }

    /**
     * rint rounds exact halves to the even neighbour, not always upward.
     */
    private fun roundToDecimals(number: Double): Float = (rint(number * 1000) / 1000).toFloat()

    private fun userIsInPosition(
        yaw: Double,
        pitch: Double,
    ) = abs(yaw) <= OFFSET && abs(pitch) <= OFFSET

    fun additionalHelpShown() {
        sharedPreferencesManager.strugglingCompleted = true
    }

    fun updateSheetColor(
        intermediateDragColor: Int,
        intermediateTextColor: Int,
    ) {
        colorLiveData.postValue(Pair(intermediateDragColor, intermediateTextColor))
    }

    companion object {
        /**
         * Compared directly against the yaw and pitch values passed to processPosition, so it is
         * in the same units as those values.
         */
        const val OFFSET = 0.02f
        private const val MULTIPLY_RATIO = 1.45
    }
}
