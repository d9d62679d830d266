// Stand-in for ARCore's Session on the front camera: what the camera sees comes from the input folder (CameraInput).
package com.google.ar.core

import android.content.Context
import android.graphics.Bitmap
import com.google.ar.core.exceptions.CameraNotAvailableException

class Session(context: Context, features: Set<Feature>) {
    enum class Feature { FRONT_CAMERA }

    private val current = Config(this)
    private var resumed = false
    private var cameraTextureName = 0
    private var photo: Bitmap? = null
    private var matrices: FloatArray? = null
    private var colorCorrection = FloatArray(4)
    private var faces: List<AugmentedFace> = emptyList()
    private var viewportWidth = 0
    private var viewportHeight = 0
    private var geometryChanged = true

    // A copy, as configure() is what applies a config.
    val config: Config
        get() = Config(this).copyFrom(current)

    fun configure(config: Config) {
        current.copyFrom(config)
    }

    // Opens the camera: reads the input folder. A named but missing folder is a camera that is not available.
    @Throws(CameraNotAvailableException::class)
    fun resume() {
        val folder = CameraInput.folder()
        if (folder != null && !folder.isDirectory) {
            throw CameraNotAvailableException("No camera input at $folder")
        }
        photo = CameraInput.photo()
        matrices = CameraInput.floats("camera.txt")?.also { require(it.size == 32) { "camera.txt needs 32 floats" } }
        colorCorrection = LightEstimate.of(photo)
        val mesh = CameraInput.floats("mesh.txt")?.also { require(it.size == 1404) { "mesh.txt needs 1404 floats" } }
        val pose = CameraInput.floats("pose.txt")?.also { require(it.size == 7) { "pose.txt needs 7 floats" } }
        faces = if (photo != null && mesh != null && pose != null) {
            listOf(AugmentedFace(Pose(pose.copyOfRange(0, 3), pose.copyOfRange(3, 7)), mesh))
        } else {
            emptyList()
        }
        resumed = true
    }

    fun pause() {
        resumed = false
        faces.forEach { it.trackingState = TrackingState.PAUSED }
    }

    fun close() {
        pause()
        faces.forEach { it.trackingState = TrackingState.STOPPED }
        faces = emptyList()
        photo = null
    }

    // The photo is shown upright whatever the rotation; the viewport size sets the crop and projection.
    fun setDisplayGeometry(displayRotation: Int, widthPx: Int, heightPx: Int) {
        if (widthPx != viewportWidth || heightPx != viewportHeight) geometryChanged = true
        viewportWidth = widthPx
        viewportHeight = heightPx
    }

    // Kept as the texture the camera image belongs to.
    fun setCameraTextureName(textureId: Int) {
        cameraTextureName = textureId
    }

    @Throws(CameraNotAvailableException::class)
    fun update(): Frame {
        check(resumed) { "Session is paused" }
        faces.forEach { it.trackingState = TrackingState.TRACKING }
        val photo = photo
        val imageAspect = if (photo != null) photo.width.toFloat() / photo.height else 1f
        val viewAspect = if (viewportWidth > 0 && viewportHeight > 0) viewportWidth.toFloat() / viewportHeight else imageAspect
        val state = if (photo != null) TrackingState.TRACKING else TrackingState.STOPPED
        val changed = geometryChanged
        geometryChanged = false
        return Frame(Camera(state, imageAspect, viewAspect, matrices), LightEstimate(colorCorrection), imageAspect, viewAspect, changed)
    }

    // Faces are reported only while augmentedFaceMode is MESH3D.
    fun <T> getAllTrackables(filterType: Class<T>): Collection<T> =
        if (current.augmentedFaceMode == Config.AugmentedFaceMode.MESH3D) faces.filterIsInstance(filterType) else emptyList()
}
