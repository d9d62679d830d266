/*
 * Estimates an eyebrow stencil and a named brow colour from one camera frame of a tracked face.
 * Callers first assign the face pose, mesh vertices, camera matrices, view size and frame bitmap.
 * Then processImage crops and scales the frame around the projected nose tip. An injected PyTorch
 * module segments that crop into a black-and-white mask whose two white regions are taken as the
 * brows, and a RecommendationRequest of projected landmarks is built alongside it. Frame,
 * landmarks and mask are rotated by one angle so the nose-to-philtrum line stands vertical; brow
 * shape and colour are then computed on RxJava schedulers and zipped into one EyebrowData.
 */
package com.miderix.thebrowapp.common

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.util.Log
import com.miderix.thebrowapp.common.helpers.BITMAP_SIZE
import com.miderix.thebrowapp.common.helpers.RGB2LAB
import com.miderix.thebrowapp.common.helpers.applyCrop
import com.miderix.thebrowapp.common.helpers.ciede2000
import com.miderix.thebrowapp.common.helpers.math.MathHelper
import com.miderix.thebrowapp.common.helpers.math.get2DCoords
import com.miderix.thebrowapp.common.helpers.math.getPointInScreen
import com.miderix.thebrowapp.common.helpers.rotate
import com.miderix.thebrowapp.common.helpers.scaleForML
import com.miderix.thebrowapp.common.schedulers.schedulers
import com.miderix.thebrowapp.data.ABHColor
import com.miderix.thebrowapp.data.FaceRegion
import com.miderix.thebrowapp.data.getVertex
import com.miderix.thebrowapp.data.RecommendationRequest
import com.miderix.thebrowapp.data.model.augmentation.EyebrowData
import com.miderix.thebrowapp.data.model.augmentation.ScaledImage
import com.miderix.thebrowapp.data.model.augmentation.Stencil
import com.miderix.thebrowapp.ui.base.interfaces.DisposableInterface
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.ar.core.Pose
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.face.Face
import com.google.mlkit.vision.face.FaceContour
import com.google.mlkit.vision.face.FaceDetection
import com.google.mlkit.vision.face.FaceDetector
import com.google.mlkit.vision.face.FaceDetectorOptions
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.disposables.CompositeDisposable
import io.reactivex.rxjava3.functions.BiFunction
import io.reactivex.rxjava3.schedulers.Schedulers
import org.koin.core.KoinComponent
import org.koin.core.inject
import org.opencv.android.Utils
import org.opencv.core.Core
import org.opencv.core.CvType
import org.opencv.core.Mat
import org.opencv.core.MatOfPoint
import org.opencv.core.Point
import org.opencv.core.Scalar
import org.opencv.core.Size
import org.opencv.imgproc.Imgproc
import org.pytorch.IValue
import org.pytorch.Module
import org.pytorch.Tensor
import org.pytorch.torchvision.TensorImageUtils
import java.nio.FloatBuffer
import kotlin.math.abs
import kotlin.math.atan
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Implements KoinComponent so the module field can be resolved with inject(). It implements
 * DisposableInterface through the disposables container that processImage fills and release
 * clears.
 */
class Recommender: KoinComponent, DisposableInterface {

    override val disposables = CompositeDisposable()

    companion object{
        val TAG: String = Recommender::class.java.simpleName
        // Fixed physical size used as a ruler. getEyebrowShape steps IRIS_DIAMETER_CM *
        // IRIS_DISTANCE_RATIO = 1.8 cm outward from the iris along the nose-to-iris line.
        // IRIS_DISTANCE_BUFFER_CM is the gap in cm that point must exceed from the arch bottom for
        // the middle-band HIGH_ARCH case.
        const val IRIS_DIAMETER_CM = 1.2f
        const val IRIS_DISTANCE_BUFFER_CM = 0.4f

        const val IRIS_DISTANCE_RATIO = 1.5
        // getEyebrowShape splits the measured brow height into bands: under 0.45, 0.45 to 0.60,
        // above 0.60 up to 0.75, and above that. A value of exactly 0.60 falls in the middle band
        // because those branches are tested first.
        const val WIDTH_MIN_THRESHOLD_CM: Float = 0.45f
        const val WIDTH_MID_THRESHOLD_CM: Float = 0.60f
        const val WIDTH_MAX_THRESHOLD_CM: Float = 0.75f
        const val WIDTH_ARCH_MEDIUM_THRESHOLD_CM: Float = 0.5f
        // The brow height is sampled in a single column, one seventh of the brow's horizontal span
        // in from the end nearer the nose tip.
        const val WIDTH_VARIANCE_SEGMENT_COUNT: Int = 7

        // archWidth's distance to 0.35 is compared with its distance to 0.5 to pick the thin or
        // medium side. 0.55 is the tallest arch that still gives HIGH_ARCH in the 0.60 to 0.75
        // band.
        const val WIDTH_ARCH_THIN_THRESHOLD_CM: Float = 0.35f //cm
        const val WIDTH_ARCH_THICK_THRESHOLD_CM: Float = 0.55f //cm
    }


    /**
     * Frame inputs that callers must assign before processImage; these lateinit fields throw if
     * read unset. pose and meshVertices place face regions in world space, and the two matrices
     * with mWidth and mHeight project them to screen pixels.
     */
    internal lateinit var pose: Pose
    internal lateinit var meshVertices: FloatBuffer

    /**
     * Frame that scaleForML crops and scales around the nose tip; every later step reads the
     * returned ScaledImage rather than bmp.
     */
    internal lateinit var bmp: Bitmap

    internal lateinit var projectionMatrix: FloatArray
    internal lateinit var viewMatrix: FloatArray
    private val whiteColor = Scalar.all(255.0)
    private val blackColor = Scalar.all(0.0)

    /**
     * View size passed to every screen projection; both stay 0 until a caller sets them.
     */
    internal var mWidth = 0
    internal var mHeight = 0

    /**
     * Loads the OpenCV native library when the object is built, so every later Mat and Imgproc
     * call has its native side available.
     */
    init {
        initOpenCV()
    }

    private fun initOpenCV(){
        System.loadLibrary("opencv_java3")
    }

    /**
     * Emits a single colour name computed on the computation scheduler and never calls onComplete.
     * processImage needs only that one value, which zip pairs with the shape result.
     */
    private fun getColorObservable(image: Bitmap, origSizeMask: Mat): Observable<String> {
        return Observable.create<String> {
            it.onNext(getColor(image, origSizeMask))
        }.subscribeOn(Schedulers.computation()).observeOn(Schedulers.newThread())
    }

    /**
     * Runs the whole pipeline for the currently assigned frame fields. It reports the EyebrowData
     * through successAction, or logs a failure and passes it to errorAction. The subscription is
     * kept in disposables, so release cancels a run still in progress.
     */
    fun processImage (
        successAction: (eyebrowData: EyebrowData) -> Unit,
        errorAction: (e: Throwable) -> Unit
    ) {
        disposables.add(
            schedulers(
                Observable.create<Pair<ScaledImage, Mat>> { emitter ->
                    val scaledImage = bmp.scaleForML(
                        faceCenter = getPointInScreen(
                            pose = pose,
                            meshVertices = meshVertices,
                            viewMatrix = viewMatrix,
                            projectionMatrix = projectionMatrix,
                            w = mWidth,
                            h = mHeight,
                            faceRegion = FaceRegion.NOSE_TIP
                        )
                    )
                    // The mask is BITMAP_SIZE square. Turning it from RGBA into one gray channel
                    // leaves 255 on brow pixels and 0 elsewhere, the values findContours and
                    // getColor rely on.
                    val maskBmp = getMaskBitmap(scaledImage)
                    val mask = Mat()
                    Utils.bitmapToMat(maskBmp, mask)
                    Imgproc.cvtColor(mask, mask, Imgproc.COLOR_RGBA2GRAY)
                    emitter.onNext(Pair(scaledImage, mask))
                }.flatMap { pair ->
                    val scaledImage = pair.first
                    val mask = pair.second
                    // createRequest replaces scaledImage.img with a rotated copy, so from here on
                    // the image and request points share one rotated frame; warpAffine brings the
                    // mask into it too. OpenCV treats a positive angle as counter-clockwise while
                    // Android's Matrix turns clockwise on screen, hence -request.angle.
                    // INTER_NEAREST keeps the mask purely 0 or 255, and uncovered corners are
                    // filled with 0.
                    val request = createRequest(scaledImage)
                    // The mask is turned with the image and the points, about the same centre.
                    Imgproc.warpAffine(mask, mask, Imgproc.getRotationMatrix2D(Point((scaledImage.img.width / 2).toDouble(),
                        (scaledImage.img.height / 2).toDouble()), -request.angle, 1.0), mask.size(), Imgproc.INTER_NEAREST)

                    // Shape and colour read the same mask in parallel on computation threads; zip
                    // waits for one value from each before combining them.
                    Observable.zip(
                        getEyebrowShapeObservable(
                            mask,
                            request
                        ),
                        getColorObservable(scaledImage.img, mask),
                        BiFunction {
                            eyebrowData: EyebrowData,
                            color: String ->
                            eyebrowData.color = color
                            // Both sources are done with the mask once each has given its value.
                            mask.release()
                            eyebrowData
                        }
                    )
                }
            ).subscribe(
                { eyebrowData: EyebrowData ->
                    successAction(eyebrowData)
                },
                { error ->
                    Log.d(TAG, error.message ?: "")
                    errorAction(error)
                }
            )
        )
    }

    /**
     * Resizes the scaled frame to BITMAP_SIZE square and writes the RGB result back into
     * scaledImage.img. It then feeds that image to the module and turns the two-class output into
     * a white-on-black mask of the same size.
     */
    private fun getMaskBitmap(scaledImage: ScaledImage): Bitmap {
        val matImg = Mat()
        Utils.bitmapToMat(scaledImage.img, matImg)
        val matResizedBrow = Mat()
        org.opencv.core.Size(BITMAP_SIZE.toDouble(), BITMAP_SIZE.toDouble()).also {
            Imgproc.resize(
                matImg,
                matResizedBrow,
                it,
                0.0,
                0.0,
                Imgproc.INTER_CUBIC
            )
        }
        matImg.release()
        Imgproc.cvtColor(matResizedBrow, matResizedBrow, Imgproc.COLOR_RGBA2RGB)
        // matToBitmap needs a bitmap of the Mat's size, so scaledImage.img must already be
        // BITMAP_SIZE square. From here on it holds the cubic-resized RGB pixels that
        // createRequest and getColor read.
        Utils.matToBitmap(matResizedBrow, scaledImage.img)
        matResizedBrow.release()
        // Each channel is scaled to 0..1 and then mapped as (v - 0.5) / 0.50196078. A white pixel
        // gives about 0.996 and a black one about -0.996.
        val inputTensor = TensorImageUtils.bitmapToFloat32Tensor(
            scaledImage.img,
            floatArrayOf(0.5f, 0.5f, 0.5f), floatArrayOf(0.50196078f, 0.50196078f, 0.50196078f)
        )

        // The flat output must hold at least 2 * BITMAP_SIZE * BITMAP_SIZE floats: one plane of
        // scores per class.
        val outputTensor: Tensor = module.forward(IValue.from(inputTensor)).toTensor()

        val outputs = outputTensor.dataAsFloatArray
        var width = BITMAP_SIZE
        var height = BITMAP_SIZE
        val maskBmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)

        var imagePixel = 0
        var isBackgroundPixel: Boolean
        for (w in 0 until width) {
            for (h in 0 until height) {
                // output holds two row-major class planes; the pixel is black where the first one scores higher
                imagePixel = h * width + w
                // Equal scores count as brow, since only a strictly larger first score marks
                // background.
                isBackgroundPixel = outputs[imagePixel] > outputs[imagePixel + width * height]
                var outColor = Color.WHITE
                if (isBackgroundPixel) {
                    outColor = Color.BLACK
                }

                maskBmp.setPixel(w, h, outColor)
            }
        }

        return maskBmp
    }

    /**
     * Gathers the landmarks the shape step needs, all in the coordinates of the cropped, scaled
     * and then rotated image, and rotates scaledImage.img to match. The 3D eye points stay
     * unrotated, in world space, for the metres-per-pixel ratio.
     */
    private fun createRequest(
        scaledImage: ScaledImage
    ): RecommendationRequest {
        val request = RecommendationRequest()
        // World-space positions of both lower lash-line vertices. Their 3D separation and their
        // projected 2D separation later give ratioMetersPixels.
        val leftEyePose =  getPoseForRegion(FaceRegion.LEFT_EYE_LOWER_LASH_LINE)
        val rightEyePose = getPoseForRegion(FaceRegion.RIGHT_EYE_LOWER_LASH_LINE)
        request.leftEyeExt3D = leftEyePose.translation
        request.rightEyeExt3D = rightEyePose.translation


        // Screen points are mapped into the scaled crop with applyCrop before any rotation,
        // because the rotation centre is the middle of the scaled image.
        request.midPhiltrum =  applyCrop(
            getPointInScreen(
                pose = pose,
                meshVertices = meshVertices,
                viewMatrix = viewMatrix,
                projectionMatrix = projectionMatrix,
                w = mWidth,
                h = mHeight,
                faceRegion = FaceRegion.PHILTRUM_CENTER
            ), scaledImage.scale, scaledImage.cropH
        )

       request.noseTip = applyCrop(
           getPointInScreen(
               pose = pose,
               meshVertices = meshVertices,
               viewMatrix = viewMatrix,
               projectionMatrix = projectionMatrix,
               w = mWidth,
               h = mHeight,
               faceRegion = FaceRegion.NOSE_TIP
           ), scaledImage.scale, scaledImage.cropH
        )

        // atan(slope) lies between -90 and 90 degrees, and angle is how far the nose-to-philtrum
        // line is from vertical. Example: slope 10 gives 84.29 degrees and angle 5.71; slope -10
        // gives -84.29 and angle -5.71.
        val philtrumLine = MathHelper.getLineEquation(request.noseTip, request.midPhiltrum)
        var degrees = Math.toDegrees(atan(philtrumLine.slope))
        request.angle = if (degrees > 0) 90 - degrees else -(90 + degrees)

        val angleRad = Math.toRadians(request.angle)
        val cosAngle = cos(angleRad)
        val sinAngle = sin(angleRad)
        val centerX = scaledImage.img.width / 2
        val centerY = scaledImage.img.height / 2

        // rotate the image
        val matrix = Matrix()
        // Turns the bitmap about its centre into a new same-sized ARGB bitmap. Parts rotated past
        // the edges are cut off, and uncovered corners stay transparent.
        matrix.preRotate(request.angle.toFloat(),centerX.toFloat(),centerY.toFloat())
        val dstBmp = Bitmap.createBitmap(scaledImage.img.width, scaledImage.img.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(dstBmp)
        canvas.drawBitmap(scaledImage.img, matrix, Paint())
        scaledImage.img = dstBmp

        // rotate all request values based on angle
        rotate(
            request.noseTip,
            cosAngle,
            sinAngle,
            centerX,
            centerY
        )

        rotate(
            request.midPhiltrum,
            cosAngle,
            sinAngle,
            centerX,
            centerY
        )

        // Eye corners are projected from their poses, moved into the crop and rotated. This gives
        // the 2D pair that matches leftEyeExt3D and rightEyeExt3D.
        request.leftEyeExt = rotate(
            applyCrop(
                get2DCoords(
                    leftEyePose,
                    viewMatrix,
                    projectionMatrix,
                    mWidth,
                    mHeight
                ), scaledImage.scale, scaledImage.cropH
            ),
            cosAngle,
            sinAngle,
            centerX,
            centerY
        )

        request.rightEyeExt = rotate(
            applyCrop(
                get2DCoords(
                    rightEyePose,
                    viewMatrix,
                    projectionMatrix,
                    mWidth,
                    mHeight
                ), scaledImage.scale, scaledImage.cropH
            ),
            cosAngle,
            sinAngle,
            centerX,
            centerY
        )

        // The nostril, nose base and forehead points go through the same project, crop and rotate
        // chain, in that order.
        request.rightNostril = getCoordsForRotatedImg(
            pose,
            FaceRegion.RIGHT_MIDDLE_NOSTRIL,
            cosAngle,
            sinAngle,
            centerX,
            centerY,
            scaledImage.scale,
            scaledImage.cropH
        )

        request.noseRightBaseLine = getCoordsForRotatedImg(
            pose,
            FaceRegion.RIGHT_OUTER_NOSTRIL,
            cosAngle,
            sinAngle,
            centerX,
            centerY,
            scaledImage.scale,
            scaledImage.cropH
        )

        request.forehead = getCoordsForRotatedImg(
            pose,
            FaceRegion.FOREHEAD,
            cosAngle,
            sinAngle,
            centerX,
            centerY,
            scaledImage.scale,
            scaledImage.cropH
        )

        // getIris reads the rotated image, so the point is already in rotated coordinates.
        request.rightIris = getIris(
                scaledImage.img
            )
        return request
    }

    /**
     * Projects one mesh region to the screen, maps it into the scaled crop, then rotates it about
     * (centerX, centerY), which is given in crop coordinates.
     */
    private fun getCoordsForRotatedImg(
        pose: Pose,
        faceRegion: FaceRegion,
        cos: Double,
        sin: Double,
        centerX: Int,
        centerY: Int,
        scale: Float,
        cropH: Int
    ): Point {
        return rotate(applyCrop(
            getPointInScreen(
                pose = pose,
                meshVertices = meshVertices,
                viewMatrix = viewMatrix,
                projectionMatrix = projectionMatrix,
                w = mWidth,
                h = mHeight,
                faceRegion = faceRegion
            ), scale, cropH
        ), cos,
            sin,
            centerX,
            centerY)
    }

    /**
     * Find golden ratio top and bottom points along the normalized nose
     */
    private fun getArchPoints(
        squaredMask: Mat,
        noseTipPoint: Point,
        slope: Double,
        rightEyebrow: Boolean = true
    ): Pair<Point, Point> {
        // Blank single-channel canvas of the mask's size. Only the line drawn on it survives the
        // AND, so intersection holds just the pixels where that line crosses a brow.
        val nmask = Mat(squaredMask.size(), CvType.CV_8UC1, blackColor)

        drawGoldenRatioLine(
            nmask,
            noseTipPoint,
            slope,
            rightEyebrow
        )

        val intersection = Mat()

        Core.bitwise_and(nmask, squaredMask, intersection)
        nmask.release()

        val locations = Mat()
        Core.findNonZero(intersection, locations)
        intersection.release()

        // Top is the crossing pixel with the smallest y and bottom the one with the largest; y
        // grows downward, so top sits higher on the face. If the line misses every brow, locations
        // is empty and getTopAndBottom has no first element to start from.
        val (topTuple, bottomTuple) = getTopAndBottom(locations)

        val top = Point(topTuple[0], topTuple[1])
        val bottom = Point(bottomTuple[0], bottomTuple[1])

        locations.release()
        return Pair(top, bottom)
    }

    /**
     * Same single-emission pattern as getColorObservable, so shape and colour can run at once.
     */
    private fun getEyebrowShapeObservable(squaredMask: Mat, recommendationRequest: RecommendationRequest): Observable<EyebrowData> {
        return Observable.create<EyebrowData> {
            it.onNext(getEyebrowShape(squaredMask, recommendationRequest))
        }.subscribeOn(Schedulers.computation()).observeOn(Schedulers.newThread())
    }

    /**
     * Classifies the brows into a Stencil from three measures in cm. These are the larger brow
     * height at the sampling column, the larger arch height along the two mirrored nose-tip lines,
     * and the gap between a point stepped out from the right iris and the arch bottom.
     */
    private fun getEyebrowShape(squaredMask: Mat, recommendationRequest: RecommendationRequest):EyebrowData{

        val leftEye3D: Pose = Pose.makeTranslation(recommendationRequest.leftEyeExt3D)
        val rightEye3D: Pose = Pose.makeTranslation(recommendationRequest.rightEyeExt3D)
        // Metres per pixel, taken from the lash-line points; every pixel length below is converted
        // with this one ratio.
        val ratioMetersPixels: Double = computeRatioMetersPixels(
            leftEye3D,
            rightEye3D,
            recommendationRequest.leftEyeExt,
            recommendationRequest.rightEyeExt
        )

        val hierarchy = Mat()
        val contours = ArrayList<MatOfPoint>()

        // RETR_LIST returns every outline, inner ones included, so a hole inside a brow region
        // adds a contour of its own.
        Imgproc.findContours(
            squaredMask, contours, hierarchy,
            Imgproc.RETR_LIST, Imgproc.CHAIN_APPROX_SIMPLE
        )
        hierarchy.release()
        // Exactly two outlines are expected, one per brow. Any other count ends the run through
        // errorAction, since the throw happens inside Observable.create.
        if (contours.size != 2) {
            throw Throwable("More or less than 2 contours")
        }

        val noseTipPoint = recommendationRequest.noseTip
        val rightIris = recommendationRequest.rightIris
        // Slope of the nose-tip-to-right-iris line in image coordinates. Both getArchPoints calls
        // reuse it, mirrored for the left side.
        val slope = (rightIris.y - noseTipPoint.y) / (rightIris.x - noseTipPoint.x)
        // Only the lower crossing of the right-going line with a brow is kept. The stepped iris
        // point is measured against it.
        val leftIrisPoint = getArchPoints(
            squaredMask,
            noseTipPoint,
            slope
        ).second

        val width = getEyebrowWidth(
            contours,
            noseTipPoint,
            squaredMask.size(),
            ratioMetersPixels
        )

        val archWidth = getEyebrowArchWidth(
            squaredMask,
            noseTipPoint,
            slope,
        ratioMetersPixels
        )

        // One iris diameter in pixels, times 1.5. Example: with ratioMetersPixels 0.0001, 1.2 cm
        // is 120 pixels and irisDistance is 180.
        val irisDistance = cmToPixels(IRIS_DIAMETER_CM, ratioMetersPixels) * IRIS_DISTANCE_RATIO

        val irisPoint = Point()
        // Steps irisDistance pixels from the right iris along the nose-to-iris line, always toward
        // larger x. The unit direction is (1, slope) / sqrt(1 + slope²). Example: slope 0.75 and
        // 180 pixels give a step of (144, 108).
        irisPoint.x = rightIris.x + sqrt(1.0 / (1.0 + slope.pow(2))) * irisDistance
        irisPoint.y = rightIris.y + (slope * irisDistance) * sqrt(1.0 / (1.0 + slope.pow(2)))
        val irisDistanceCm =
            pixelsToCm(
                getDistanceInPixels(
                    irisPoint,
                    leftIrisPoint
                ), ratioMetersPixels
            )

        // Branches are tested in order and the first match wins. Example: width 0.40 with
        // archWidth 0.38 is nearer 0.35 than 0.5 and gives PETITE_ARCH. Width 0.50, archWidth 0.45
        // and an iris gap of 0.3 cm skip HIGH_ARCH, are nearer 0.5 and give MEDIUM_ARCH.
        var stencil: Stencil
        val distanceToThinArch = abs(archWidth - WIDTH_ARCH_THIN_THRESHOLD_CM)
        val distanceToMediumArch = abs(archWidth - WIDTH_ARCH_MEDIUM_THRESHOLD_CM)
        if (width < WIDTH_MIN_THRESHOLD_CM && distanceToThinArch < distanceToMediumArch) {
            stencil = Stencil.PETITE_ARCH
        } else if (width < WIDTH_MIN_THRESHOLD_CM) {
            stencil = Stencil.MEDIUM_ARCH
        } else if (width >= WIDTH_MIN_THRESHOLD_CM &&
            width <= WIDTH_MID_THRESHOLD_CM &&
            irisDistanceCm > IRIS_DISTANCE_BUFFER_CM && irisPoint.y > leftIrisPoint.y) {
            // Middle band where the stepped iris point is more than 0.4 cm from the arch bottom
            // and lower in the image, with a larger y.
            stencil = Stencil.HIGH_ARCH
        } else if (width >= WIDTH_MIN_THRESHOLD_CM && width <= WIDTH_MID_THRESHOLD_CM && distanceToThinArch < distanceToMediumArch){
            stencil = Stencil.SLIM_HIGH_ARCH
        } else if (width >= WIDTH_MIN_THRESHOLD_CM && width <= WIDTH_MID_THRESHOLD_CM) {
            stencil = Stencil.MEDIUM_ARCH
        } else if (width >= WIDTH_MID_THRESHOLD_CM && width <= WIDTH_MAX_THRESHOLD_CM
            && archWidth <= WIDTH_ARCH_THICK_THRESHOLD_CM
        ) {
            // From just above 0.60 up to 0.75, only an arch of at most 0.55 cm keeps HIGH_ARCH. A
            // taller arch, or any width over 0.75, falls through to FULL_ARCH.
            stencil = Stencil.HIGH_ARCH
        }
        else {
            stencil = Stencil.FULL_ARCH
        }

        return EyebrowData(stencil)
    }

    /**
     * Computes the ratio of meters / pixels to convert pixel measurements to meter measurements.
     *
     * @param hitResult1 - the [Pose] corresponding to one of the two edges of the object to
     * measure.
     * @param hitResult2 - the [Pose] corresponding to the other edge.
     * @param point1     - the first edge point.
     * @param point2     - the second edge point.
     * @return the computed ratio in meters / pixels.
     */
    private fun computeRatioMetersPixels(
        hitResult1: Pose, hitResult2: Pose,
        point1: Point, point2: Point
    ): Double {
// Compute the physical distance between the two points.
        val hitResults3DDistanceInMeters = getDistanceMeters(hitResult1, hitResult2)

// Compute the distance between the pixels' coordinates.
        val pixelsDistance = getDistanceInPixels(
            point1,
            point2
        )

// Return the ratio in meters / pixels.
        return hitResults3DDistanceInMeters / pixelsDistance
    }

    /**
     * Scans the N x 1 list from findNonZero, each entry an (x, y) pair, for the least and greatest
     * y. Ties keep the earlier point, and locations must hold at least one entry.
     */
    private fun getTopAndBottom(locations: Mat) : Pair<DoubleArray, DoubleArray>{
        var topTuple: DoubleArray = locations[0, 0]
        var bottomTuple: DoubleArray = locations[0, 0]
        for (loc in 0 until locations.rows()) {
            val tuple = locations[loc, 0]
            if (tuple[1] < topTuple[1]) {
                topTuple = tuple
            }
            if (tuple[1] > bottomTuple[1]) {
                bottomTuple = tuple
            }
        }

        return Pair(topTuple, bottomTuple)
    }

    /**
     * Finds the right eye in the rotated image with ML Kit and returns the centroid of its contour
     * as the iris position.
     */
    private fun getIris(img: Bitmap): Point{
        // Tasks.await blocks until detection ends and throws if called on the main thread.
        // single() throws unless exactly one face was found, which fails the run.
        val result = Tasks.await(runDetector(img))

        val face = result.single()
        val theContour = face.getContour(FaceContour.RIGHT_EYE)

        // A missing contour becomes an empty array; its moments have m00 = 0, so both coordinates
        // come out as 0.0 / 0.0, which is NaN.
        val contourPoints = theContour?.points?.map { p -> Point(p.x.toDouble(), p.y.toDouble()) }?.toTypedArray()?: arrayOf()

        // m10/m00 and m01/m00 are the mean x and y of the area the contour outline encloses.
        val moments = Imgproc.moments(MatOfPoint(*contourPoints))

        val irisPoint = Point()
        irisPoint.x = moments.m10 / moments.m00
        irisPoint.y = moments.m01 / moments.m00

        return irisPoint
    }

    /**
     * Rotation 0 tells ML Kit to take the bitmap as it is; the image has already been turned so
     * the face stands vertical.
     */
    private fun runDetector(img: Bitmap): Task<List<Face>> =
        detector.process(InputImage.fromBitmap(img, 0))

    /**
     * Returns the larger of the two brow heights, so classification follows the thicker brow.
     */
    private fun getEyebrowWidth(
        contours: ArrayList<MatOfPoint>,
        noseTipPoint: Point,
        imgSize: Size,
        ratioMetersPixels: Double
    ): Double {
        return java.lang.Math.max(
            getEyebrowWidthFor(
                contours,
                0,
                noseTipPoint,
                imgSize,
                ratioMetersPixels
            ),
            getEyebrowWidthFor(
                contours,
                1,
                noseTipPoint,
                imgSize,
                ratioMetersPixels
            )
        )
    }

    /**
     * Get eyebrow arch width using Golden ratio
     */
    private fun getEyebrowArchWidth(
        squaredMask: Mat,
        noseTipPoint: Point,
        slope: Double,
        ratioMetersPixels: Double
    ): Double {
        // Measures the arch on the right-going line and on its mirror to the left, and keeps the
        // taller.
        return java.lang.Math.max(
            getEyebrowArchWidthFor(
                squaredMask,
                noseTipPoint,
                slope,
                ratioMetersPixels
            ),
            getEyebrowArchWidthFor(
                squaredMask,
                noseTipPoint,
                slope,
                ratioMetersPixels,
                false
            )
        )
    }

    /**
     * Get eyebrow arch width for one eyebrow. slope is same for both eyebrows
     */
    private fun getEyebrowArchWidthFor(
        squaredMask: Mat,
        noseTipPoint: Point,
        slope: Double,
        ratioMetersPixels: Double,
        rightEyebrow: Boolean = true
    ): Double {
        // Arch height is the straight distance between the highest and lowest pixel where the
        // nose-tip line crosses the brows, converted to cm.
        val (top, bottom) = getArchPoints(
            squaredMask,
            noseTipPoint,
            slope,
            rightEyebrow
        )
        return pixelsToCm(
            getDistanceInPixels(
                top,
                bottom
            ),
            ratioMetersPixels
        )
    }

    /**
     * Height in cm of one brow: the vertical extent of brow pixels in a single column near its
     * inner end.
     */
    private fun getEyebrowWidthFor(
        contours: ArrayList<MatOfPoint>,
        contour: Int,
        noseTipPoint: Point,
        imgSize: Size,
        ratioMetersPixels: Double
    ): Double {

            val (pointLeft, pointRight) = getXMinMaxValues(
                getPointsForEyebrow(
                    contours,
                    contour
                )
            )

            // Picks the column one seventh of the span in from the end nearer the nose. Example: a
            // brow from x 40 to 110 with the nose tip at 128 gives 110 - 70 / 7 = 100. A brow from
            // 150 to 220 gives 150 + 10 = 160.
            val slopeCheckX = if (pointLeft.x < noseTipPoint.x)
                pointRight.x + (pointLeft.x - pointRight.x) / WIDTH_VARIANCE_SEGMENT_COUNT
            else
                pointLeft.x + (pointRight.x - pointLeft.x) / WIDTH_VARIANCE_SEGMENT_COUNT

            // egMask gets every brow contour filled and egMaskV a one-pixel vertical line; their
            // AND keeps only brow pixels in that column.
            val egMask = Mat(imgSize, CvType.CV_8UC1, blackColor)
            val egMaskV = egMask.clone()

            Imgproc.fillPoly(egMask, contours, whiteColor)
            Imgproc.line(
                egMaskV,
                Point(slopeCheckX, 0.0),
                Point(slopeCheckX, imgSize.height),
                whiteColor
            )

            val egMaskVFg = Mat()
            Core.bitwise_and(egMaskV, egMask, egMaskVFg)

            val locations = Mat()

            Core.findNonZero(egMaskVFg, locations)
            egMaskV.release()
            egMask.release()
            egMaskVFg.release()

            // Only the two end rows of that column are used, so a gap inside the brow does not
            // shorten the result.
            val (topTuple, bottomTuple) = getTopAndBottom(locations)

            val top = Point(topTuple[0], topTuple[1])
            val bottom = Point(bottomTuple[0], bottomTuple[1])

            locations.release()
            return pixelsToCm(
                getDistanceInPixels(
                    top,
                    bottom
                ), ratioMetersPixels
            )
        }

    /**
     * Get the pose of the mesh vertex for [region].
     */
    private fun getPoseForRegion(region: FaceRegion) : Pose{
        // getVertex reads the vertex at region.index, and transformPoint maps it from the pose's
        // local frame into world space; only the translation is kept.
        return Pose.makeTranslation(pose.transformPoint(meshVertices.getVertex(region.index)))
    }

    /**
     * Computes the distance in pixels between 2 points.
     */
    private fun getDistanceInPixels(point1: Point, point2: Point): Double {
        return sqrt((point1.x - point2.x).pow(2.0) + (point1.y - point2.y).pow(2.0))
    }

    /**
     * Computes the distance in meters between two [Pose]s.
     */
    private fun getDistanceMeters(pose1: Pose, pose2: Pose): Float {
        val distanceX = pose1.tx() - pose2.tx()
        val distanceY = pose1.ty() - pose2.ty()
        val distanceZ = pose1.tz() - pose2.tz()
        return sqrt(
            distanceX.pow(2) +
                    distanceY.pow(2) + distanceZ.pow(2)
        )
    }

    /**
     * Leftmost and rightmost points of a brow outline; an empty list falls back to (0, 0) for
     * either end.
     */
    private fun getXMinMaxValues(points: List<Point>): Pair<Point, Point>{
        val pointXMin = points.minByOrNull { point -> point.x } ?: Point(0.0, 0.0)

        val pointXMax = points.maxByOrNull { point -> point.x } ?: Point(0.0, 0.0)

        return Pair(pointXMin, pointXMax)
    }

    /**
     * Get points for the eyebrow at [eyebrowIndex]
     */
    private fun getPointsForEyebrow(contours: java.util.ArrayList<MatOfPoint>, eyebrowIndex: Int): List<Point> {

        // A CHAIN_APPROX_SIMPLE outline keeps only segment ends, which still include the smallest
        // and largest x.
        return contours[eyebrowIndex].toList()
    }

    /**
     * Draw Golden ratio line
     */
    private fun drawGoldenRatioLine(
        nmask: Mat,
        noseTipPoint: Point,
        slope: Double,
        rightEyebrow: Boolean = true
    ) {
// Create the line endpoint
        val endPoint = Point()
        // Draws from the nose tip to the image edge: rightward with the given slope, or leftward
        // mirrored about the vertical through the tip. Example: nose tip (100, 200), slope -0.5,
        // 256 columns gives right end (256, 122) and left end (0, 150), both rising from the tip.
        if (rightEyebrow) {
            endPoint.x = nmask.cols().toDouble()
            endPoint.y = slope * (endPoint.x - noseTipPoint.x) + noseTipPoint.y
        } else {
            endPoint.x = 0.0
            endPoint.y = slope * (noseTipPoint.x - endPoint.x) + noseTipPoint.y
        }

        Imgproc.line(nmask, noseTipPoint, endPoint, whiteColor)
    }

    /**
     * Created on first access. Contour mode ALL is needed because getIris reads
     * FaceContour.RIGHT_EYE, which ML Kit fills only when contour detection is on.
     */
    private val detector: FaceDetector by lazy {
        FaceDetection.getClient(
            FaceDetectorOptions.Builder()
                .setPerformanceMode(FaceDetectorOptions.PERFORMANCE_MODE_ACCURATE)
                .setContourMode(FaceDetectorOptions.CONTOUR_MODE_ALL)
                .build()
        )
    }

    /**
     * Resolved lazily from Koin on first use in getMaskBitmap. It must take a normalized 3-channel
     * image tensor and return two class scores per pixel.
     */
    private val module: Module by inject()
    /**
     * ratioMetersPixels * 100 is centimetres per pixel, so dividing by it gives pixels; pixelsToCm
     * below is the inverse.
     */
    private fun cmToPixels(distance: Float, ratioMetersPixels: Double): Double {
        return distance / (ratioMetersPixels * 100)
    }

    /**
     * Example: 50 pixels at 0.0001 metres per pixel is 0.5 cm.
     */
    private fun pixelsToCm(distance: Double, ratioMetersPixels: Double): Double {
        return distance * ratioMetersPixels * 100
    }

    /**
     * Averages the blurred frame's RGB over mask pixels equal to 255 and converts the mean to Lab.
     * It returns the name of the ABHColor entry nearest by CIEDE2000, or an empty string if none
     * is picked.
     */
    private fun getColor(srcBmp: Bitmap, mask: Mat): String{
        val overlayImg = Mat()
        Utils.bitmapToMat(srcBmp, overlayImg, false)
        Imgproc.cvtColor(overlayImg, overlayImg, Imgproc.COLOR_RGBA2RGB)
        // Sigma 0 makes OpenCV derive it from the 33 x 33 kernel, so each sampled pixel already
        // mixes its neighbourhood.
        org.opencv.core.Size(33.0,33.0).also {
            Imgproc.GaussianBlur(overlayImg, overlayImg, it, 0.0)
        }
        val rows = overlayImg.rows()
        val cols = overlayImg.cols()
        val avgRGB = DoubleArray(3)
        avgRGB.fill(0.0)

        var count = 0
        for(r in 0 until rows) {
            for(c in 0 until cols) {
                // mask and image must match in size and orientation; both are BITMAP_SIZE square
                // and rotated by the same angle in processImage. Only an exact 255 counts.
                val pixelVals = mask.get(r, c)
                if (pixelVals[0] == 255.0) {
                    val point = overlayImg.get(r,c)
                    for (i in 0..2) {
                        avgRGB[i] += point[i]
                    }
                    count++;
                }

            }
        }

        overlayImg.release()
        for (i in 0..2) {
            // With no brow pixel, count is 0 and each average is 0.0 / 0, which is NaN.
            avgRGB[i] = avgRGB[i] / count;
        }

        val queryLAB = RGB2LAB(avgRGB)

        var minDiff = Double.MAX_VALUE
        var colorName: String? = null
        // Keeps the smallest CIEDE2000 difference. On equal differences the first entry met in the
        // map's iteration order wins.
        for ((key,value) in ABHColor.colors) {
            val diff = ciede2000(queryLAB, RGB2LAB(value))
            if (diff < minDiff) {
                minDiff = diff
                colorName = key
            }
        }

        return colorName ?: ""
    }

    /**
     * Closes the face detector and disposes every subscription in disposables; clear leaves the
     * container usable for later runs. Reading detector here creates it first if getIris never
     * ran.
     */
    fun release() {
        detector.close()
        disposables.clear()
    }
}
