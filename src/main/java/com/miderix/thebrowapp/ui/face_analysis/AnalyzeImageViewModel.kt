/*
 * Loads the cached original photo and the face data carried by an intent, wraps them in a
 * Recommender, and reports progress and the outcome through one LiveData. setData must run first,
 * because it initializes the bitmap and recommender and posts Loading. runSegmentation hands
 * success and error callbacks to the recommender. On success, the stencil name and color are
 * stored in shared preferences as both recommended and preferred values, and Success is posted. On
 * failure, Error is posted with the error's text. The recommender is released whenever it is
 * replaced and when the view model is cleared.
 */
package com.miderix.thebrowapp.ui.face_analysis

import android.app.Application
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.miderix.thebrowapp.common.ARCoreConstants
import com.miderix.thebrowapp.common.Constants
import com.miderix.thebrowapp.common.Recommender
import com.miderix.thebrowapp.common.helpers.SharedPreferencesManager
import com.miderix.thebrowapp.common.helpers.getPathFromCache
import com.miderix.thebrowapp.data.livedata.RecommenderResponse
import com.miderix.thebrowapp.ui.base.BaseViewModel
import com.google.ar.core.Pose
import java.nio.FloatBuffer
import org.koin.core.inject

class AnalyzeImageViewModel : BaseViewModel() {
    override val app by inject<Application>()
    private val sharedPreferencesManager by inject<SharedPreferencesManager>()

    private val segmentationLiveData = MutableLiveData<RecommenderResponse>()

    /**
     * Set in setData to the cache path stored under Constants.PHOTO_ORIGINAL, which is the same
     * key FaceAnalysisViewModel writes the photo to; reading it before setData throws.
     */
    lateinit var path: String
    private lateinit var bitmap: Bitmap
    private lateinit var recommender: Recommender

    fun result(): LiveData<RecommenderResponse> = segmentationLiveData

    fun setData(intent: Intent?) {
        // A null intent leaves every lateinit field unset, so runSegmentation needs a non-null
        // intent to have been passed here first.
        intent?.run {
            path = app.getPathFromCache(Constants.PHOTO_ORIGINAL)
            bitmap = BitmapFactory.decodeFile(path)

            // A view model kept across the activity's recreation is given its data again, so the
            // earlier recommender and its run are released first.
            if (::recommender.isInitialized) {
                recommender.release()
            }
            recommender = Recommender().apply {
                mWidth = bitmap.width
                mHeight = bitmap.height
                // If a matrix extra is absent, the recommender gets a zero-filled array of
                // MATRIX_SIZE instead of null.
                viewMatrix = getFloatArrayExtra(Constants.VIEW_MATRIX) ?: FloatArray(ARCoreConstants.MATRIX_SIZE)
                projectionMatrix = getFloatArrayExtra(Constants.PROJ_MATRIX) ?: FloatArray(ARCoreConstants.MATRIX_SIZE)
                // 468 face mesh vertices, three floats each
                meshVertices =
                    FloatBuffer
                        .allocate(1404)
                        .put(getFloatArrayExtra(Constants.VERTICES))
                        .also { it.rewind() }
                // The translation and quaternion extras are the arrays put into the Bundle by
                // FaceAnalysisViewModel.saveImageToCache.
                pose =
                    Pose(
                        getFloatArrayExtra(Constants.POSE_TRANSLATION),
                        getFloatArrayExtra(Constants.POSE_QUATERNION),
                    )
                bmp = bitmap
            }
            // Loading carries the decoded bitmap, so the photo can be shown before the
            // recommendation arrives.
            segmentationLiveData.postValue(RecommenderResponse.Loading(bitmap))
        }
    }

    fun runSegmentation() {
        recommender.processImage(
            successAction = { augmentation ->
                sharedPreferencesManager.apply {
                    recommendedShape = augmentation.stencil.name
                    recommendedColor = augmentation.color
                    // Each successful run overwrites any earlier preferred shape and color with
                    // the new recommendation.
                    preferredShape = recommendedShape
                    preferredColor = recommendedColor
                    faceAnalyzed = true
                }
                segmentationLiveData.postValue(RecommenderResponse.Success(augmentation))
            },
            errorAction = { error -> segmentationLiveData.postValue(RecommenderResponse.Error(error.toString())) },
        )
    }

    override fun onCleared() {
        super.onCleared()
        if (::recommender.isInitialized) {
            recommender.release()
        }
    }

    companion object {
        val TAG: String = AnalyzeImageViewModel::class.java.simpleName
    }
}
