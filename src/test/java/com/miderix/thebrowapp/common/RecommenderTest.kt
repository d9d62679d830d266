package com.miderix.thebrowapp.common

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.RectF
import com.miderix.thebrowapp.App
import com.miderix.thebrowapp.AppTestBase
import com.miderix.thebrowapp.data.livedata.RecommenderResponse
import com.miderix.thebrowapp.ui.face_analysis.AnalyzeImageViewModel
import com.miderix.thebrowapp.ui.face_analysis.FaceInput
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

/** The Recommender's rules, driven the way AnalyzeImageViewModel drives it: the cached photo plus the hand-over extras. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class RecommenderTest : AppTestBase() {
    @get:Rule val tmp = TemporaryFolder()

    private fun recommend(face: FaceInput): String {
        System.setProperty("thebrowapp.camera.input", face.writeTo(tmp.newFolder()).path)
        val app = App.instance
        File(app.cacheDir, "original.jpg").outputStream().use { face.photo().compress(Bitmap.CompressFormat.JPEG, 100, it) }
        val vm = AnalyzeImageViewModel()
        var out: RecommenderResponse? = null
        vm.result().observeForever { out = it }
        vm.setData(face.extras(Intent()))
        vm.runSegmentation()
        for (i in 0 until 100) {
            if (out !is RecommenderResponse.Loading && out != null) break
            Thread.sleep(100)
            idle()
        }
        return when (val r = out) {
            is RecommenderResponse.Success -> "${r.eyebrowData.stencil} ${r.eyebrowData.color}"
            is RecommenderResponse.Error -> "error ${r.error}"
            else -> "none"
        }
    }

    @Test
    fun explore() {
        val face = FaceInput()
        System.setProperty("thebrowapp.camera.input", face.writeTo(tmp.newFolder()).path)
        val r = Recommender().apply { mWidth = 344; mHeight = 344; viewMatrix = FaceInput.view; projectionMatrix = FaceInput.projection
            meshVertices = java.nio.FloatBuffer.wrap(face.mesh); pose = com.google.ar.core.Pose(face.pose.copyOfRange(0, 3), face.pose.copyOfRange(3, 7)); bmp = face.photo() }
        r.processImage({ println("OK ${it.stencil} ${it.color}") }, { it.printStackTrace(System.out) })
        for (i in 0 until 50) { Thread.sleep(100); idle() }
        println("HIGH? " + recommend(FaceInput()))
        println("FULL? " + recommend(FaceInput(listOf(RectF(190f, 112f, 262f, 128f)))))
        println("PETITE? " + recommend(FaceInput(listOf(RectF(190f, 120f, 262f, 124f)))))
        println("MEDIUM? " + recommend(FaceInput(listOf(RectF(190f, 126f, 262f, 135f)))))
        println("tilt HIGH? " + recommend(FaceInput(tilt = 8.0)))
        println("none " + recommend(FaceInput(listOf())))
    }
}
