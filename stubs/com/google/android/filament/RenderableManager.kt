// Stand-in for Filament's RenderableManager: keeps each renderable's geometry, materials and priority.
package com.google.android.filament

class RenderableManager {
    enum class PrimitiveType { POINTS, LINES, LINE_STRIP, TRIANGLES, TRIANGLE_STRIP }

    class Renderable(val geometry: Array<Any?>, val materials: Array<MaterialInstance?>, var priority: Int)

    private val renderables = HashMap<Int, Renderable>()

    class Builder(private val count: Int) {
        private val geometry = arrayOfNulls<Any>(count)
        private val materials = arrayOfNulls<MaterialInstance>(count)
        private var priority = 4

        fun geometry(index: Int, type: PrimitiveType, vertices: VertexBuffer, indices: IndexBuffer) = apply {
            geometry[index] = Triple(type, vertices, indices)
        }
        fun material(index: Int, material: MaterialInstance) = apply { materials[index] = material }
        fun priority(priority: Int) = apply { this.priority = priority.coerceIn(0, 7) }
        fun culling(enabled: Boolean) = this
        fun castShadows(enabled: Boolean) = this
        fun receiveShadows(enabled: Boolean) = this

        fun build(engine: Engine, entity: Int) {
            check(geometry.all { it != null }) { "every primitive needs geometry" }
            engine.renderableManager.renderables[entity] = Renderable(geometry, materials, priority)
        }
    }

    // 0 means the entity has no renderable component.
    fun getInstance(entity: Int) = if (entity in renderables) entity else 0

    fun setPriority(instance: Int, priority: Int) {
        renderables[instance]?.priority = priority.coerceIn(0, 7)
    }

    fun destroy(entity: Int) {
        renderables.remove(entity)
    }
}
