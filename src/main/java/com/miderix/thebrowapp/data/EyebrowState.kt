/*
 * Three eyebrow states, each with a fixed integer code.
 */
package com.miderix.thebrowapp.data

enum class EyebrowState(val value: Int) {
    THIN(1),
    MEDIUM(2),
    FULL(3);

    companion object {
        /**
         * Scans all values in order and returns null for an unmatched code, such as 0 or 4.
         */
        fun getValue(value: Int):EyebrowState?{
            values().forEach {
                if(it.value==value){
                    return it
                }
            }
            return null
        }
    }
}
