package com.miderix.thebrowapp.data

/**
 * Each index is a vertex number into meshVertices, scaled by three in getVertex.
 */
enum class FaceRegion(val index: Int) {
    LEFT_EYE(386),
    RIGHT_EYE(159),
    NOSE_TIP(1),
    LEFT_EYE_LOWER_LASH_LINE(255),
    RIGHT_EYE_LOWER_LASH_LINE(25),
    LEFT_OUTER_NOSTRIL(327),
    RIGHT_OUTER_NOSTRIL(98),
    RIGHT_MIDDLE_NOSTRIL(237),
    LEFT_MIDDLE_NOSTRIL(457),
    FOREHEAD(285),
    PHILTRUM_CENTER(164),
}
