/*
 * Five eyebrow targets, each tied to a fixed integer code from 1 to 5.
 */
package com.miderix.thebrowapp.data

enum class EyebrowTarget(val value: Int) {
    NATURAL_POLISHED(1),
    BOLD_OMBRE(2),
    SOFT_STRUCTURED(3),
    FEATHERED_REFINED(4),
    FULLER_LOOKING(5);

    companion object {
        /**
         * Scans the constants one by one, returns the first one whose code matches, and returns
         * null for any code outside 1 to 5.
         */
        fun getValue(value: Int): EyebrowTarget? {
            values().forEach {
                if (it.value == value) {
                    return it
                }
            }
            return null
        }
    }
}
