/*
 * Tints a face-attached unlit mesh with the average skin color sampled from the camera frame.
 * initFromGltf forces the unlit material extension onto the asset before the parent class loads
 * it. On each frame the parent first moves the mesh vertices. sampleImage then draws landmark
 * polygons into a reusable 0/1 mask, averages the masked pixels, converts them to linear color and
 * picks an alpha, and the result becomes the material's baseColorFactor.
 */
package com.pelvalia.facecakemanager.faceeffect

import android.content.Context

import com.pelvalia.facecakemanager.RecognizedFaceMesh
import com.pelvalia.facecakemanager.gltf.GltfAsset
import com.pelvalia.facecakemanager.gltf.GltfResource
import com.pelvalia.facecakemanager.gltf.UbershaderLoader
import com.google.android.filament.Engine
import com.google.android.filament.utils.Float4

import java.io.File
import java.io.IOException

import org.opencv.core.Core
import org.opencv.core.CvType
import org.opencv.core.Mat
import org.opencv.core.MatOfPoint
import org.opencv.core.Point
import org.opencv.core.Scalar
import org.opencv.core.Size
import org.opencv.imgproc.Imgproc

/**
 * Each row lists the landmark indices of one closed polygon; all rows are drawn into one mask, so
 * overlapping areas count once.
 */
private val samplePolygonDesc = arrayOf(
    intArrayOf(104, 105, 66, 107, 108, 69),
    intArrayOf(336, 296, 334, 333, 299, 337)
)

class SkinPatchFaceEffect(engine: Engine, val context: Context) : VertexMappedFaceEffect(engine) {
    @Throws(IOException::class)
    override fun initFromGltf(shaderLoader: UbershaderLoader, gltfResource: GltfResource) {
        val gltf = gltfResource.gltf

        // The extension is declared as both required and used, and is set on each material below,
        // before super.initFromGltf builds materials from the asset.
        if (gltf.extensionsRequired == null) {
            gltf.extensionsRequired = listOf(GltfAsset.KHR_MATERIALS_UNLIT)
        } else if (gltf.extensionsRequired.indexOf(GltfAsset.KHR_MATERIALS_UNLIT) < 0) {
            gltf.extensionsRequired.add(GltfAsset.KHR_MATERIALS_UNLIT)
        }

        if (gltf.extensionsUsed == null) {
            gltf.extensionsUsed = listOf(GltfAsset.KHR_MATERIALS_UNLIT)
        } else if (gltf.extensionsUsed.indexOf(GltfAsset.KHR_MATERIALS_UNLIT) < 0) {
            gltf.extensionsUsed.add(GltfAsset.KHR_MATERIALS_UNLIT)
        }

        for (material in gltf.materials) {
            if (material.extensions == null) {
                material.extensions = mapOf(Pair(GltfAsset.KHR_MATERIALS_UNLIT, Any()))
            } else if (material.extensions[GltfAsset.KHR_MATERIALS_UNLIT] == null) {
                material.extensions[GltfAsset.KHR_MATERIALS_UNLIT] = Any()
            }
        }

        super.initFromGltf(shaderLoader, gltfResource)
    }

    // Kept across frames; it is only reallocated on the first call or when the frame size changes.
    private var mask : Mat? = null

    private fun sampleImage(frame: BackgroundImageFrame, landmarks: FloatArray): Float4? {
        val tempDir = File(context.cacheDir, "images")
        if (!tempDir.exists()) {
            tempDir.mkdirs()
        }

        val imageSize = Size(frame.width.toDouble(), frame.height.toDouble())

        val polygons = instantiateSamplePolygons(landmarks, frame.width, frame.height)

        mask.let {
            if (it == null || it.size() != imageSize) {
                it?.release()
                mask = Mat.zeros(frame.height, frame.width, CvType.CV_8UC4)
            } else {
                it.setTo(Scalar(0.0, 0.0, 0.0, 0.0))
            }
        }

        // Covered pixels get 1 in all four channels, so the channel-0 sum below is the covered
        // pixel count; an empty polygon list leaves it at 0 and the method returns null.
        Imgproc.fillPoly(mask, polygons, Scalar(1.0, 1.0, 1.0, 1.0))
        polygons.forEach { it.release() }

        val pixels = Core.sumElems(mask).`val`[0]
        if (pixels == 0.0) {
            return null
        }

        // Wraps the frame bytes as height rows of width 4-channel 8-bit pixels, so the buffer must
        // hold at least width*height*4 bytes.
        val image = Mat(frame.height, frame.width, CvType.CV_8UC4, frame.buffer)
        val masked = Mat() // CV_8UC4
        // Multiplying by the 0/1 mask zeroes every uncovered pixel, so the sums include only the
        // polygon area.
        Core.multiply(image, mask, masked)

        val sum = Core.sumElems(masked)
        image.release()
        masked.release()

        var averageColor = Float4(
            sum.`val`[0].toFloat(),
            sum.`val`[1].toFloat(),
            sum.`val`[2].toFloat(),
            sum.`val`[3].toFloat())

        // Dividing by count*255 gives the mean in 0..1; for example, 500 covered pixels with a red
        // sum of 102000 give 102000/127500 = 0.8.
        val divider = (pixels * 255.0).toFloat()
        averageColor.x /= divider
        averageColor.y /= divider
        averageColor.z /= divider
        averageColor.w /= divider

        averageColor = srgbToRgb(averageColor)

        // Judged after linearization, so the 0.8 above becomes about 0.604 and gets alpha 0.8;
        // [0.3, 0.4) gives 0.7, below 0.3 gives 0.6, and 0.65 or more keeps the averaged frame
        // alpha.
        val maxChannel = maxOf(averageColor.x, averageColor.y, averageColor.z)
        if (maxChannel < 0.65f && maxChannel >= 0.4f) {
            averageColor.w = 0.8f
        } else if (maxChannel < 0.4f && maxChannel >= 0.3f) {
            averageColor.w = 0.7f
        } else if (maxChannel < 0.3f) {
            averageColor.w = 0.6f
        }

        return averageColor
    }

    override fun onNewFrameAndMaybeMesh(frame: BackgroundImageFrame, faceMesh: RecognizedFaceMesh?) {
        super.onNewFrameAndMaybeMesh(frame, faceMesh)

        // Without a face or a sample, the material keeps its last color.
        if (faceMesh != null) {
            val sample = sampleImage(frame, faceMesh.landmarks2D)
            if (sample != null) {
                materialInstance?.setParameter("baseColorFactor", sample.x, sample.y, sample.z, sample.w)
            }
        }
    }
}

/**
 * Landmarks are packed x,y pairs in 0..1, scaled here to pixels. A polygon is dropped if any index
 * reaches landmarks.size/2; with 200 floats (100 landmarks), index 104 drops the first row.
 */
internal fun instantiateSamplePolygons(landmarks: FloatArray, width: Int, height: Int) : List<MatOfPoint> {
    val polygons = ArrayList<MatOfPoint>()

    for (polygon_desc in samplePolygonDesc) {
        val polygon_points = ArrayList<Point>()
        val polygon_length = polygon_desc.size

        var hasAllLandmarks = true
        for (i in 0 until polygon_length) {
            val landmarkIndex = polygon_desc[i]
            if (landmarkIndex >= landmarks.size / 2) {
                hasAllLandmarks = false
                break
            }

            polygon_points.add(Point(landmarks[2 * landmarkIndex].toDouble() * width, landmarks[2 * landmarkIndex + 1].toDouble() * height))
        }

        if (hasAllLandmarks) {
            val polygon = MatOfPoint()
            polygon.fromList(polygon_points)
            polygons.add(polygon)
        }
    }

    return polygons
}

/**
 * Standard sRGB-to-linear curve; for example, 0.5 maps to about 0.214.
 */
private fun srgbToRgb(v: Float): Float {
    return if (v < 0.04045f) v / 12.92f else StrictMath.pow(((v + 0.055f) / 1.055f).toDouble(), 2.4f.toDouble()).toFloat()
}

/**
 * Converts in place and returns the same object; w is left unchanged.
 */
private fun srgbToRgb(v: Float4): Float4 {
    v.x = srgbToRgb(v.x)
    v.y = srgbToRgb(v.y)
    v.z = srgbToRgb(v.z)
    return v
}
