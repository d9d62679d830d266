// Stand-in for Filament's RenderableManager: keeps which entities have a renderable, each built with
// geometry for every primitive.
package com.google.android.filament

class RenderableManager {
    enum class PrimitiveType { POINTS, LINES, TRIANGLES }

    private val renderables = HashSet<Int>()

    class Builder(private val count: Int) {
        private val geometry = arrayOfNulls<Any>(count)

        fun geometry(index: Int, type: PrimitiveType, vertices: VertexBuffer, indices: IndexBuffer) = apply {
            geometry[index] = Triple(type, vertices, indices)
        }
        fun material(index: Int, material: MaterialInstance) = this
        fun priority(priority: Int) = this
        fun culling(enabled: Boolean) = this
        fun castShadows(enabled: Boolean) = this
        fun receiveShadows(enabled: Boolean) = this

        fun build(engine: Engine, entity: Int) {
            check(geometry.all { it != null }) { "every primitive needs geometry" }
            engine.renderableManager.renderables.add(entity)
        }
    }

    // 0 means the entity has no renderable component.
    fun getInstance(entity: Int) = if (entity in renderables) entity else 0

    fun setPriority(instance: Int, priority: Int) {}

    fun destroy(entity: Int) {
        renderables.remove(entity)
    }
}
