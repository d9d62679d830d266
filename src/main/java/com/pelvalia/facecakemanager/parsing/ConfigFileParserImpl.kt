/*
 * Reads two JSON sections, "adjustments" and "headOccluder", each into scale, rotation and
 * translation triples that are handed to mathUtils.buildMatrixFromSRT. Both methods follow the
 * same path: parse the whole text, pick the section, read each key with getDouble, narrow it to
 * Float, then build the matrix. A missing key, a wrong type or malformed text throws inside the
 * try, is caught and printed, and becomes a null result, so callers get either a complete value or
 * nothing. The object holds only constant key names and the injected mathUtils, so the two methods
 * can be called in any order.
 */
package com.pelvalia.facecakemanager.parsing

import com.pelvalia.facecakemanager.mathutils.MathUtils
import com.pelvalia.facecakemanager.models.OccluderSettings
import com.google.android.filament.utils.Float3
import org.json.JSONObject

internal class ConfigFileParserImpl(
    private val mathUtils: MathUtils
) : ConfigFileParser {
    /**
     * Key names shared by both parse methods; yaw/pitch/roll and x/y/z are read under the same
     * names in each section.
     */
    private val adjustmentsKey = "adjustments"
    private val scaleKey = "scale"
    private val scaleXKey = "scaleX"
    private val scaleYKey = "scaleY"
    private val scaleZKey = "scaleZ"
    private val yawKey = "yaw"
    private val pitchKey = "pitch"
    private val rollKey = "roll"
    private val xKey = "x"
    private val yKey = "y"
    private val zKey = "z"
    private val headOccluderKey = "headOccluder"
    private val useOccluderKey = "useOccluder"
    private val occluderVisibleKey = "occluderVisible"

    override fun parseForAdjustments(jsonText: String): FloatArray? {
        try {
            val jsonObj = JSONObject(jsonText)
            val json = jsonObj.getJSONObject(adjustmentsKey)
            // Float3 with one argument fills x, y and z, so {"scale": 2.0} gives (2, 2, 2); the
            // occluder section instead reads three separate scale keys.
            val scale = Float3(json.getDouble(scaleKey).toFloat()) // scale is the same for all 3 axes
            // Yaw, pitch and roll go positionally into x, y and z of the Float3, and that order is
            // what buildMatrixFromSRT receives.
            val rotation = Float3(
                json.getDouble(yawKey).toFloat(),
                json.getDouble(pitchKey).toFloat(),
                json.getDouble(rollKey).toFloat()
            )
            val translation = Float3(
                x = json.getDouble(xKey).toFloat(),
                y = json.getDouble(yKey).toFloat(),
                z = json.getDouble(zKey).toFloat()
            )
            return mathUtils.buildMatrixFromSRT(scale, rotation, translation)
        } catch (e: Exception) {
            println("adjustment info in android.json cannot be parsed")
        }
        return null
    }

    override fun parseForOccluderSettings(jsonText: String): OccluderSettings? {
        try {
            val jsonObj = JSONObject(jsonText)
            val json = jsonObj.getJSONObject(headOccluderKey)
            // In org.json, getBoolean also accepts the strings "true" and "false" ignoring case;
            // any other value throws and leads to null.
            val use = json.getBoolean(useOccluderKey)
            val isVisible = json.getBoolean(occluderVisibleKey)
            val scale = Float3(
                x = json.getDouble(scaleXKey).toFloat(),
                y = json.getDouble(scaleYKey).toFloat(),
                z = json.getDouble(scaleZKey).toFloat()
            )
            val rotation = Float3(
                json.getDouble(yawKey).toFloat(),
                json.getDouble(pitchKey).toFloat(),
                json.getDouble(rollKey).toFloat()
            )
            val translation = Float3(
                x = json.getDouble(xKey).toFloat(),
                y = json.getDouble(yKey).toFloat(),
                z = json.getDouble(zKey).toFloat()
            )
            val headOccluderMatrix = mathUtils.buildMatrixFromSRT(scale, rotation, translation)
            // The settings object is returned only if both flags and all nine numbers were read.
            return OccluderSettings(use, isVisible, headOccluderMatrix)
        } catch (e: Exception) {
            println("occluder info in android.json cannot be parsed")
        }
        return null
    }
}
