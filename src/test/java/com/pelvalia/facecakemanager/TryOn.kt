package com.pelvalia.facecakemanager

import android.graphics.SurfaceTexture
import android.os.Looper
import android.view.Surface
import android.view.SurfaceHolder
import android.view.SurfaceView
import com.miderix.thebrowapp.ui.augmentation.AugmentationActivity
import org.robolectric.Robolectric
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowChoreographer
import java.time.Duration
import org.robolectric.Shadows.shadowOf
import java.io.File

/** Test helpers for the try-on view: private state, the window's surfaces, a face for the camera, waiting for the listener. */
@Suppress("UNCHECKED_CAST")
internal fun <T> Any.field(name: String): T = javaClass.getDeclaredField(name).apply { isAccessible = true }.get(this) as T

/** The try-on screen, its FCView rendering on Choreographer frames 16 ms apart as on a device. */
internal fun tryOnScreen(): ActivityController<AugmentationActivity> {
    ShadowChoreographer.setPaused(true)
    ShadowChoreographer.setFrameDelay(Duration.ofMillis(16))
    return Robolectric.buildActivity(AugmentationActivity::class.java).setup()
}

internal val ActivityController<AugmentationActivity>.fcView: FCView get() = get().findViewById(com.miderix.thebrowapp.R.id.fcView)

/** Runs the main looper through [count] frames of 16 ms: the clock moves one frame at a time, so vsyncs and camera frames keep coming. */
internal fun frames(count: Int = 60) = repeat(count) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16)) }

/** What the window system does once a SurfaceView is laid out: hands it a surface of [width] x [height]. */
internal fun FCView.giveSurfaces(width: Int, height: Int) = manager.field<List<SurfaceView>>("surfaceViews").forEach { view ->
    val fake = shadowOf(view).fakeSurfaceHolder
    val surface = Surface(SurfaceTexture(0))
    val holder = object : SurfaceHolder by fake { override fun getSurface() = surface }
    fake.callbacks.toList().forEach { it.surfaceCreated(holder); it.surfaceChanged(holder, 0, width, height) }
}

/** A 468-vertex face 40 units in front of the camera, as the face-mesh stand-in reads it. */
internal fun writeFace(dir: File, pose: String = "0 0 -40 0 0 0 1"): File {
    dir.mkdirs()
    File(dir, "mesh.txt").writeText((0 until 468).joinToString(" ") { "${it % 26 - 13 + (it * 37 % 11) * 0.01f} ${it / 26 - 9 + (it * 17 % 7) * 0.01f} 0" })
    File(dir, "pose.txt").writeText(pose)
    return dir
}

/** Runs the main looper while the network and loads go on in the background, until [done]. */
internal fun awaitUntil(seconds: Int = 30, done: () -> Boolean) {
    val end = System.currentTimeMillis() + seconds * 1000L
    while (!done()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        // One frame at a time: a pending layout pass holds posted work back until its vsync.
        frames(1)
        Thread.sleep(30)
    }
}

/** A status listener that keeps what it hears. */
internal class Heard : ModelStatusListener {
    val downloading = mutableListOf<String>()
    val ready = mutableListOf<List<String>>()
    val errors = mutableListOf<Exception>()
    val count get() = ready.size + errors.size
    override fun onDownloadingModel(sku: String) { downloading += sku }
    override fun onModelReady(skus: List<String>) { ready += skus }
    override fun onError(skus: List<String>, error: Exception) { errors += error }
}
