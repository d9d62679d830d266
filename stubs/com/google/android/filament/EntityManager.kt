// Stand-in for Filament's EntityManager: hands out entity ids.
package com.google.android.filament

class EntityManager private constructor() {
    private var next = 1

    @Synchronized
    fun create(): Int = next++

    fun destroy(entity: Int) {}

    companion object {
        private val instance = EntityManager()

        @JvmStatic
        fun get() = instance
    }
}
