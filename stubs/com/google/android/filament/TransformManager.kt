// Stand-in for Filament's TransformManager: keeps each entity's local transform and parent.
package com.google.android.filament

/**
 * Stores local transforms and parent instances but computes no world transforms, which Filament
 * derives through the parent hierarchy.
 */
class TransformManager {
    private val instances = HashMap<Int, Int>()
    private val transforms = HashMap<Int, FloatArray>()
    private val parents = HashMap<Int, Int>()
    private var next = 1

    fun create(entity: Int): Int = instances.getOrPut(entity) { next++ }.also {
        transforms[it] = floatArrayOf(1f, 0f, 0f, 0f, 0f, 1f, 0f, 0f, 0f, 0f, 1f, 0f, 0f, 0f, 0f, 1f)
    }

    fun create(entity: Int, parent: Int, localTransform: FloatArray?): Int = create(entity).also {
        if (parent != 0) parents[it] = parent
        if (localTransform != null) setTransform(it, localTransform)
    }

    fun getInstance(entity: Int) = instances[entity] ?: 0

    // Instance 0 (an entity without a transform component) is ignored, as Filament does.
    fun setTransform(instance: Int, localTransform: FloatArray) {
        require(localTransform.size >= 16) { "transform needs 16 floats" }
        if (instance == 0) return
        require(instance in transforms) { "no transform component" }
        transforms[instance] = localTransform.copyOf(16)
    }

    fun destroy(entity: Int) {
        instances.remove(entity)?.let {
            transforms.remove(it)
            parents.remove(it)
        }
    }
}
