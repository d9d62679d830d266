package com.miderix.thebrowapp.data

import java.util.Arrays

import org.opencv.core.Point

class RecommendationRequest {
    lateinit var rightIris: Point
    lateinit var leftEyeExt: Point
    lateinit var rightEyeExt: Point
    lateinit var noseRightBaseLine: Point
    lateinit var noseTip: Point
    lateinit var rightNostril: Point
    lateinit var forehead: Point
    lateinit var midPhiltrum: Point
    /**
     * Has a default, so it can be read before anything is assigned.
     */
    var angle: Double = 0.0
    private var hairLine: Point? = null
    private var noseBridge: Point? = null
    private var noseBaseline: Point? = null
    lateinit var leftEyeExt3D: FloatArray
    lateinit var rightEyeExt3D: FloatArray

    /**
     * Reads every lateinit property, so it throws UninitializedPropertyAccessException until all
     * of them are assigned; the private points, which nothing assigns, print as null.
     * Arrays.toString prints the float values, where a FloatArray's own toString shows only its
     * identity.
     */
    override fun toString(): String {
        return "{" +
                "rightIris=$rightIris" +
                ",leftEyeExt=$leftEyeExt" +
                ", rightEyeExt=$rightEyeExt" +
                ",  noseRightBaseLine=$noseRightBaseLine" +
                ", noseTip=$noseTip" +
                ",   rightNostril=$rightNostril" +
                ", forehead=$forehead" +
                ", midPhiltrum=$midPhiltrum" +
                ", hairLine=$hairLine" +
                ", noseBridge=$noseBridge" +
                ", noseBaseline=$noseBaseline" +
                ", leftEyeExt3D=${Arrays.toString(leftEyeExt3D)}" +
                ", rightEyeExt3D=${Arrays.toString(rightEyeExt3D)}" +
                '}'
    }
}
