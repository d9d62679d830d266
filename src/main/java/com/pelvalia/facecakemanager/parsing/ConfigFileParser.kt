/*
 * Contract for reading adjustment and occluder data from JSON text; nullable results signal
 * unusable input.
 */
package com.pelvalia.facecakemanager.parsing

import com.pelvalia.facecakemanager.models.OccluderSettings

internal interface ConfigFileParser {
    fun parseForAdjustments(jsonText: String): FloatArray?
    fun parseForOccluderSettings(jsonText: String): OccluderSettings?
}
