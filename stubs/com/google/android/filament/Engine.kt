// Stand-in for Filament's Engine: creates the renderer's objects and keeps their state; nothing is drawn.
package com.google.android.filament

class Engine private constructor() {
    val transformManager = TransformManager()
    val renderableManager = RenderableManager()
    var isValid = true
        private set

    fun createCamera() = Camera()
    /**
     * This and the other empty destroy calls free nothing, unlike Filament, where each releases
     * its native object.
     */
    fun destroyCamera(camera: Camera) {}
    fun createScene() = Scene()
    fun createView() = View()
    fun createRenderer() = Renderer()
    fun createSwapChain(surface: Any) = SwapChain()
    fun createSwapChain(surface: Any, flags: Long) = SwapChain()
    fun destroySwapChain(swapChain: SwapChain) {}
    fun destroyRenderer(renderer: Renderer) {}
    fun destroyScene(scene: Scene) = scene.entities.clear()
    fun destroyView(view: View) {}
    fun destroyTexture(texture: Texture) {}
    fun destroyMaterial(material: Material) {}
    fun destroyMaterialInstance(materialInstance: MaterialInstance) {}
    fun destroyVertexBuffer(vertexBuffer: VertexBuffer) {}
    fun destroyIndexBuffer(indexBuffer: IndexBuffer) {}
    fun destroyEntity(entity: Int) {
        renderableManager.destroy(entity)
        transformManager.destroy(entity)
    }
    fun flushAndWait() {}
    fun destroy() {
        isValid = false
    }

    companion object {
        @JvmStatic
        fun create(sharedContext: Any?) = Engine()
    }
}
