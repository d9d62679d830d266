/*
 * Numbers twelve hair colours from 1 to 12 and maps a number back to its colour.
 */
package com.miderix.thebrowapp.data.model.augmentation

enum class HairColor(val value: Int) {
    BLONDE(1),
    TAUPE(2),
    STRAWBURN(3),
    CARAMEL(4),
    SOFT_BROWN(5),
    AUBURN(6),
    CHOCOLATE(7),
    MEDIUM_BROWN(8),
    DARK_BROWN(9),
    ASH_BROWN(10),
    EBONY(11),
    GRANITE(12);

    companion object {
        /**
         * Scans all constants in order; a number outside 1..12 gives null.
         */
        fun getValue(value: Int): HairColor? {
            for (e in values()) {
                if (e.value == value) return e
            }
            return null
        }
    }
}
