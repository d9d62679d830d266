// Stand-in for Firebase Remote Config's FirebaseRemoteConfigValue: one value as a string, read as long or boolean.
package com.google.firebase.remoteconfig

/**
 * A null value means the key is set nowhere (a static value): it reads 0 and false.
 * A value that is not a long or a boolean throws IllegalArgumentException when read as one.
 */
class FirebaseRemoteConfigValue internal constructor(private val value: String?) {

    fun asLong(): Long {
        if (value == null) return 0
        return value.trim().toLongOrNull() ?: throw IllegalArgumentException("[Value: $value] cannot be converted to a long.")
    }

    fun asBoolean(): Boolean {
        if (value == null) return false
        val v = value.trim().lowercase()
        if (v in TRUE_VALUES) return true
        if (v in FALSE_VALUES) return false
        throw IllegalArgumentException("[Value: $value] cannot be interpreted as a boolean.")
    }

    private companion object {
        val TRUE_VALUES = setOf("1", "true", "t", "yes", "y", "on")
        val FALSE_VALUES = setOf("0", "false", "f", "no", "n", "off", "")
    }
}
