// Stand-in for Filament's Scene: the set of entities to draw and the indirect light.
package com.google.android.filament

class Scene {
    val entities = LinkedHashSet<Int>()
    var indirectLight: IndirectLight? = null

    fun addEntity(entity: Int) {
        entities.add(entity)
    }
    fun addEntities(entities: IntArray) = entities.forEach { addEntity(it) }
    fun removeEntity(entity: Int) {
        entities.remove(entity)
    }
    fun removeEntities(entities: IntArray) = entities.forEach { removeEntity(it) }
}
