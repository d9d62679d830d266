// Stand-in for Filament's EntityManager: hands out entity ids and tracks which are alive.
package com.google.android.filament

class EntityManager private constructor() {
    private var next = 1
    private val alive = HashSet<Int>()

    @Synchronized
    fun create(): Int = next++.also { alive.add(it) }

    @Synchronized
    fun destroy(entity: Int) {
        alive.remove(entity)
    }

    @Synchronized
    fun isAlive(entity: Int) = entity in alive

    companion object {
        private val instance = EntityManager()

        @JvmStatic
        fun get() = instance
    }
}
