package com.miderix.thebrowapp.common

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.RectF
import com.miderix.thebrowapp.App
import com.miderix.thebrowapp.AppTestBase
import com.miderix.thebrowapp.common.helpers.scaleForML
import com.miderix.thebrowapp.common.helpers.writeToDisk
import com.miderix.thebrowapp.data.RecommendationRequest
import com.miderix.thebrowapp.data.livedata.RecommenderResponse
import com.miderix.thebrowapp.ui.face_analysis.AnalyzeImageViewModel
import com.miderix.thebrowapp.ui.face_analysis.FaceInput
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.opencv.core.Point
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** The Recommender's rules, driven as AnalyzeImageViewModel drives it: the cached photo plus the hand-over extras. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class RecommenderTest : AppTestBase() {
    @get:Rule val tmp = TemporaryFolder()

    // Brows as rows of the upright photo; the left brow mirrors the right unless given.
    private fun brows(top: Float, bottom: Float) = listOf(RectF(190f, top, 275f, bottom))

    private fun recommend(face: FaceInput): String {
        System.setProperty("thebrowapp.camera.input", face.writeTo(tmp.newFolder()).path)
        App.instance.writeToDisk(face.photo(), "original.jpg")
        val viewModel = AnalyzeImageViewModel()
        var result: RecommenderResponse? = null
        viewModel.result().observeForever { result = it }
        viewModel.setData(face.extras(Intent()))
        viewModel.runSegmentation()
        for (i in 0 until 100) {
            if (result != null && result !is RecommenderResponse.Loading) break
            Thread.sleep(100)
            idle()
        }
        return when (val r = result) {
            is RecommenderResponse.Success -> "${r.eyebrowData.stencil} ${r.eyebrowData.color}"
            is RecommenderResponse.Error -> "error ${r.error}"
            else -> "none"
        }
    }

    @Test
    fun stencilFollowsBrowWidthArchAndHeight() {
        // 0.5 cm brows set high above the eye
        assertEquals("HIGH_ARCH auburn", recommend(FaceInput(brows(106f, 117f))))
        // 1 cm brows
        assertEquals("FULL_ARCH chocolate", recommend(FaceInput(brows(100f, 121f))))
        // 0.2 cm brows with a flat arch
        assertEquals("PETITE_ARCH strawburn", recommend(FaceInput(brows(110f, 115f))))
        // 0.5 cm brows low over the eye
        assertEquals("MEDIUM_ARCH auburn", recommend(FaceInput(brows(120f, 131f))))
    }

    @Test
    fun theLeftArchCountsToo() {
        // Thin brows, the left one high where the golden-ratio line crosses it
        val face = FaceInput(brows(110f, 115f), listOf(RectF(69f, 110f, 154f, 115f), RectF(80f, 100f, 115f, 115f)))
        assertEquals("MEDIUM_ARCH taupe", recommend(face))
    }

    @Test
    fun aTiltedHeadGetsTheSameAdvice() {
        assertEquals("HIGH_ARCH auburn", recommend(FaceInput(brows(107f, 118f), tilt = -8.0)))
        assertEquals("MEDIUM_ARCH auburn", recommend(FaceInput(brows(120f, 131f), tilt = 8.0)))
    }

    @Test
    fun aFaceLowInATallPhotoIsCroppedInsideIt() {
        // A 688x1376 photo with the face 100 px above its bottom: the square is the lowest one
        val scaled = Bitmap.createBitmap(688, 1376, Bitmap.Config.ARGB_8888).scaleForML(faceCenter = Point(344.0, 1276.0))
        assertEquals(688, scaled.cropH)
        assertEquals(344, scaled.img.height)
    }

    @Test
    fun aFullRequestPrintsItself() {
        val request = RecommendationRequest().apply {
            rightIris = Point(1.0, 2.0); leftEyeExt = Point(); rightEyeExt = Point(); noseRightBaseLine = Point()
            noseTip = Point(); rightNostril = Point(); forehead = Point(); midPhiltrum = Point()
            leftEyeExt3D = floatArrayOf(0f, 0f, 0f); rightEyeExt3D = floatArrayOf(0f, 0f, 0f)
        }
        assertTrue(request.toString().startsWith("{rightIris={1.0, 2.0}"))
    }
}
