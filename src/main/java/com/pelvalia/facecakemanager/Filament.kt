/*
 * Renders a camera frame as a full-screen background, with a face effect and an optional face
 * occluder, using Filament on a SurfaceView. Each frame enters through onNewFrameAndMaybeMesh,
 * which uploads the image, turns the detected face pose into the camera matrix so the face stays
 * at the world origin, refreshes the occluder mesh and forwards the frame to the current
 * FaceEffect. render then draws the view and copies the result into any registered mirrors. The
 * swap chain follows the surface through SurfaceCallback, and the background crop and projection
 * are refit whenever the image size or the viewport changes. Occluder settings given before the
 * first face mesh are kept and applied when the occluder entity is first built.
 */
package com.pelvalia.facecakemanager

import android.util.Log
import android.view.Surface
import android.view.SurfaceView
import com.pelvalia.facecakemanager.faceeffect.BackgroundImageFrame
import com.pelvalia.facecakemanager.faceeffect.EyebrowFaceEffect
import com.pelvalia.facecakemanager.faceeffect.FaceEffect
import com.pelvalia.facecakemanager.faceeffect.RigidAttachmentFaceEffect
import com.pelvalia.facecakemanager.gltf.GltfResource
import com.pelvalia.facecakemanager.gltf.UbershaderLoader
import com.pelvalia.facecakemanager.recording.Mirror
import com.google.android.filament.Camera
import com.google.android.filament.Engine
import com.google.android.filament.EntityManager
import com.google.android.filament.IndexBuffer
import com.google.android.filament.MaterialInstance
import com.google.android.filament.Material
import com.google.android.filament.RenderableManager
import com.google.android.filament.Renderer
import com.google.android.filament.SwapChain
import com.google.android.filament.Texture
import com.google.android.filament.TextureSampler
import com.google.android.filament.VertexBuffer
import com.google.android.filament.View
import com.google.android.filament.Viewport
import com.google.android.filament.android.DisplayHelper
import com.google.android.filament.android.UiHelper
import com.google.android.filament.utils.Float3
import com.google.android.filament.utils.KtxLoader
import com.google.android.filament.utils.Mat3
import java.io.IOException
import java.nio.Buffer
import java.nio.ByteBuffer
import java.nio.FloatBuffer
import java.nio.IntBuffer
import java.util.Vector

private const val TAG = "PelvaLiaFilament"
/**
 * Near and far clip planes and the vertical field of view, passed to setProjection in
 * fitBackgroundToViewport.
 */
private const val kNearPlane = 1.0
private const val kFarPlane = 10000.0
private const val kFovDegrees = 60.0
/**
 * Camera exposure (aperture, shutter speed in seconds, ISO sensitivity), set once in init.
 */
private const val kAperture = 16f
private const val kShutterSpeed = 1.0f / 125.0f
private const val kSensitivity = 100.0f

class Filament @Throws(IOException::class) constructor(
    private val surfaceView: SurfaceView,
    private val engine: Engine,
    camera: Camera
)  {
    private val uiHelper: UiHelper = UiHelper(UiHelper.ContextErrorPolicy.DONT_CHECK)

    private lateinit var imageMaterial: MaterialInstance
    /**
     * Linear filtering with repeat wrap, used to sample the background texture.
     */
    private val imageSampler: TextureSampler = TextureSampler(
        TextureSampler.MinFilter.LINEAR,
        TextureSampler.MagFilter.LINEAR,
        TextureSampler.WrapMode.REPEAT
    )

    /**
     * Both occluder materials are loaded once in init. createOccluderEntity picks one by
     * occluderVisible, so switching between them means rebuilding the entity.
     */
    private val visibleOccluderMat: MaterialInstance
    private val invisibleOccluderMat: MaterialInstance

    private val view: View
    private var imageTexture: Texture? = null

    /**
     * At most one effect is held; loading a new one first destroys the previous one against the
     * scene.
     */
    private var faceEffect: FaceEffect? = null

    private lateinit var occluderVertexBuffer: VertexBuffer
    private lateinit var occluderIndexBuffer: IndexBuffer
    private var occluderEntity:Int? = null
    /**
     * Transform received before the occluder exists; setFaceGeometry applies it once and then
     * clears it.
     */
    private var occluderModelMatrix:FloatArray? = null
    /**
     * By default the occluder joins the scene but is drawn with the invisible material, until
     * setOccluderParams says otherwise.
     */
    private var useOccluder = true
    private var occluderVisible = false

    private var displayHelper: DisplayHelper = DisplayHelper(surfaceView.context)
    private val renderer:Renderer
    private var swapChain:SwapChain? = null
    /**
     * Zero until the first onResized; fitBackgroundToViewport does nothing while either value is
     * zero.
     */
    private var viewportWidth = 0
    private var viewportHeight = 0

    /**
     * Each pair is a mirror and the index into its viewports and flags that copyFrame uses;
     * addMirror and render both lock the vector.
     */
    private val mirrors = Vector<Pair<Mirror, Int> >()

    companion object {
            // Filament draws lower priorities first, so the background (2) comes before the
            // occluder (3), and both come before entities at the default of 4.
            const val kDefaultPriority = 4
            private const val kBackgroundPriority = 2
            private const val kOccluderPriority = 3
    }

    /**
     * After detaching from the surface, tears down the renderer, then the scene together with the
     * current effect, then the background texture and the view, in that order.
     */
    fun destroy() {
        uiHelper.detach()
        engine.destroyRenderer(renderer)

        view.scene?.run {
            faceEffect?.destroy(this)
            engine.destroyScene(this)
        }

        imageTexture?.run {
            engine.destroyTexture(this)
        }

        // destroy the view
        engine.destroyView(view)
    }

    /**
     * Builds the scene and view, attaches to the surface, and adds a full-screen quad at
     * background priority; the quad's material later receives the camera texture.
     */
    init {

        val scene = engine.createScene()

        camera.setExposure(kAperture, kShutterSpeed, kSensitivity)

        view = engine.createView()
        view.scene = scene
        view.camera = camera
        view.blendMode = View.BlendMode.OPAQUE

        renderer = engine.createRenderer()

        uiHelper.isOpaque = true
        uiHelper.setMediaOverlay(false)
        uiHelper.setRenderCallback(SurfaceCallback())
        uiHelper.attachTo(surfaceView)

        imageMaterial = loadMaterial("materials/screen_quad.filamat")
        val screenQuad = createScreenQuad(engine, imageMaterial, kBackgroundPriority)
        scene.addEntity(screenQuad)

        visibleOccluderMat = loadMaterial("materials/occluder_debug.filamat")
        invisibleOccluderMat = loadMaterial("materials/occluder.filamat")
    }

    /**
     * Replaces the current effect with a rigidly attached glTF placed by modelMatrix, destroying
     * the old effect against the scene first.
     */
    @Throws(IOException::class)
    fun loadModelGltf(shaderLoader:UbershaderLoader,gltfResource: GltfResource, modelMatrix: FloatArray)
    {
        faceEffect?.run {
            destroy(view.scene!!)
        }

        faceEffect = RigidAttachmentFaceEffect(engine).apply {
            initFromGltf(shaderLoader,gltfResource, modelMatrix)
        }
    }

    /**
     * Same replacement as loadModelGltf, but with an eyebrow effect and an optional skin patch
     * resource.
     */
    @Throws(IOException::class)
    fun loadEyebrowGltf(shaderLoader:UbershaderLoader, gltfResource: GltfResource, skinPatchResource: GltfResource?)
    {
        faceEffect?.run {
            destroy(view.scene!!)
        }

        faceEffect = EyebrowFaceEffect(engine,surfaceView.context).apply {
            initFromGltf(shaderLoader, gltfResource,skinPatchResource)
        }
    }

    /**
     * Builds an image-based light from a KTX buffer and sets it on the scene, replacing any
     * earlier one.
     */
    fun loadIndirectLight(buffer: Buffer) {
        val indirectLight = KtxLoader.createIndirectLight(engine, buffer)
        indirectLight.intensity = 30_000.0f
        val scene = view.scene!!
        scene.indirectLight = indirectLight
    }

    /**
     * The order matters: the texture is uploaded and the camera is moved before the effect sees
     * the frame.
     */
    fun onNewFrameAndMaybeMesh(frame: BackgroundImageFrame, faceMesh: RecognizedFaceMesh?)
    {
        setBackgroundImage(frame)

        if (faceMesh != null) {
            setViewMatrix(faceMesh.poseArray)
            setFaceGeometry(faceMesh.vertexBuffer, faceMesh.indexBuffer)
        } else {
            // setViewMatrix inverts this pose into a camera at z = -100000, which is ten times
            // kFarPlane away from the origin.
            val noFacePose = floatArrayOf(
                1f, 0f, 0f, 0f,
                0f, 1f, 0f, 0f,
                0f, 0f, 1f, 0f,
                0f, 0f, 100000f, 1f
            )
            setViewMatrix(noFacePose)
        }

        faceEffect?.run {
            onNewFrameAndMaybeMesh(frame,faceMesh)
        }
    }

    /**
     * Keeps one texture sized to the frame. A size change destroys it; a new one is then built,
     * bound to sourceTexture and refit to the viewport, because the aspect ratio may differ. Level
     * 0 is overwritten from frame.pbd on every frame.
     */
    private fun setBackgroundImage(frame: BackgroundImageFrame) {
        imageTexture?.run {
            if (getWidth(0) != frame.width || getHeight(0) != frame.height) {
                engine.destroyTexture(this)
                imageTexture = null
            }
        }

        if (imageTexture == null) {
            imageTexture = Texture.Builder()
                .width(frame.width)
                .height(frame.height)
                .sampler(Texture.Sampler.SAMPLER_2D)
                .format(Texture.InternalFormat.RGBA8)
                .build(engine)

            imageMaterial.setParameter("sourceTexture", imageTexture!!, imageSampler)
            fitBackgroundToViewport()
        }

        imageTexture!!.setImage(engine, 0, frame.pbd)
    }

    /**
     * Inverts a rigid pose given as a column-major 4x4 matrix. The Mat3 columns are built from the
     * pose's rows, which gives the transposed rotation Rᵀ, and the translation becomes -Rᵀt. The
     * result is the camera model matrix, so the face sits at the origin and the camera moves
     * instead. The inverse is exact only when the upper 3x3 is a pure rotation. Example: an
     * identity rotation with t = (0, 0, 5) gives a camera at (0, 0, -5).
     */
    private fun setViewMatrix(viewMatrix: FloatArray)
    {
        val rotation = Mat3(Float3(viewMatrix[0],viewMatrix[4],viewMatrix[8]),
            Float3(viewMatrix[1],viewMatrix[5],viewMatrix[9]),
            Float3(viewMatrix[2],viewMatrix[6],viewMatrix[10]))
        val translation = Float3(viewMatrix[12],viewMatrix[13],viewMatrix[14])
        val newTranslation = (-rotation) * translation
        val newView = floatArrayOf(
            rotation.x.x,rotation.x.y,rotation.x.z,0f,
            rotation.y.x,rotation.y.y,rotation.y.z,0f,
            rotation.z.x,rotation.z.y,rotation.z.z,0f,
            newTranslation.x,newTranslation.y,newTranslation.z,1f
        )

        view.camera!!.setModelMatrix(newView)
    }

    /**
     * Buffers and the entity are built from the first mesh only; later calls just overwrite the
     * vertex data, so the vertex and index counts must stay the same. Each vertex is 5 floats,
     * position then UV, with a 20-byte stride and UV at byte 12; 10 floats make 2 vertices.
     */
    private fun setFaceGeometry(vertexBuffer:FloatArray,indexBuffer:IntArray)
    {
        if (occluderEntity == null) {
            occluderVertexBuffer = VertexBuffer.Builder()
                .vertexCount(vertexBuffer.size / 5)
                .bufferCount(1)
                .attribute(VertexBuffer.VertexAttribute.POSITION, 0, VertexBuffer.AttributeType.FLOAT3, 0, 20)
                .attribute(VertexBuffer.VertexAttribute.UV0, 0, VertexBuffer.AttributeType.FLOAT2, 12, 20)
                .build(engine)

            occluderIndexBuffer = IndexBuffer.Builder()
                .indexCount(indexBuffer.size)
                .bufferType(IndexBuffer.Builder.IndexType.UINT)
                .build(engine)

            occluderIndexBuffer.setBuffer(engine, IntBuffer.wrap(indexBuffer))

            createOccluderEntity()

            // Applies a transform that setOccluderParams received before the entity existed.
            occluderModelMatrix?.run {
                val transformManager = engine.transformManager
                transformManager.setTransform(transformManager.getInstance(occluderEntity!!), this)
                occluderModelMatrix = null
            }
        }

        occluderVertexBuffer.setBufferAt(engine, 0, FloatBuffer.wrap(vertexBuffer))
    }

    /**
     * Before the first face mesh, this only stores the values. Afterwards, a visibility change
     * rebuilds the entity, because its material is fixed at build time; the rebuild uses the old
     * useOccluder for scene membership, and the useOccluder step that follows then adds or removes
     * the entity. The transform is set on every call.
     */
    fun setOccluderParams(useOccluder: Boolean,
                          occluderVisible: Boolean,
                          occluderModelMatrix: FloatArray) {
        if (occluderEntity == null) {
            // si no hay occluderEntity todavía, entonces guardamos los parámetros que nos llegan y ya los aplicaremos luego.
            this.useOccluder = useOccluder
            this.occluderVisible = occluderVisible
            this.occluderModelMatrix = occluderModelMatrix
            return
        }

        // si el occluderEntity ya existe, entonces aplicamos los parámetros a la entity...
        if (occluderVisible != this.occluderVisible) {
            this.occluderVisible = occluderVisible
            createOccluderEntity()
        }

        if (useOccluder != this.useOccluder) {
            this.useOccluder = useOccluder
            if (this.useOccluder)
                view.scene!!.addEntity(occluderEntity!!)
            else
                view.scene!!.removeEntity(occluderEntity!!)
        }

        val transformManager = engine.transformManager
        transformManager.setTransform(transformManager.getInstance(occluderEntity!!), occluderModelMatrix)
    }

    /**
     * Mirror upkeep runs even when the frame is skipped: mirrors whose surface is gone lose their
     * swap chain and are removed, and new mirrors get a swap chain lazily. A frame is drawn only
     * when the UI helper is ready and beginFrame agrees. The effect's onBeforeRender runs first,
     * then each mirror with a swap chain receives a copy of the view's viewport into its chosen
     * viewport.
     */
    fun render(frameTimeNanos: Long) {
        // Render the scene, unless the renderer wants to skip the frame.

        synchronized(mirrors) {
            val iter = mirrors.iterator()
            while (iter.hasNext()) {
                val mirror = iter.next()
                if (mirror.first.surface == null) {
                    if (mirror.first.swapChain != null) {
                        engine.destroySwapChain(mirror.first.swapChain!!)
                        mirror.first.swapChain = null
                    }
                    iter.remove()
                    continue
                }

                if (mirror.first.swapChain == null) {
                    mirror.first.swapChain = engine.createSwapChain(mirror.first.surface!!)
                }
            }
        }

        if (!uiHelper.isReadyToRender)
            return

        if (renderer.beginFrame(swapChain!!, frameTimeNanos))
        {
            faceEffect?.run {
                onBeforeRender(view.scene!!)
            }

            renderer.render(view)

            synchronized(mirrors) {
                mirrors.forEach {
                    if (it.first.swapChain != null)
                    {
                        renderer.copyFrame(it.first.swapChain!!, it.first.viewports[it.second], view.viewport,
                            it.first.flags[it.second]
                        );
                    }
                }
            }

            renderer.endFrame()
        }
    }

    /**
     * Current viewport size from the last onResized, or 0 before it.
     */
    val width: Int
        get () = viewportWidth

    val height: Int
        get() = viewportHeight

    /**
     * The mirror gets its swap chain on the next render call, not here.
     */
    fun addMirror(mirror: Mirror, viewportIndex: Int) {
        synchronized(mirrors) {
            mirrors.add(Pair(mirror, viewportIndex))
        }
    }

    /**
     * Crops the background to the viewport's aspect ratio through texCoordTransform, a
     * column-major Mat3, and sets a matching projection.
     */
    private fun fitBackgroundToViewport() {
        imageTexture?.run {
            if (viewportWidth == 0 || viewportHeight == 0)
                return

            val viewportAspectRatio = viewportWidth.toDouble() / viewportHeight
            val imageAspectRatio = getWidth(0).toDouble() / getHeight(0)

            val fovDegrees:Double

            if (viewportAspectRatio > imageAspectRatio) {
                // Wider viewport: v is scaled by k and offset by 0.5(1 - k), which keeps the
                // central band. The vertical FOV shrinks to the visible part, and the formula
                // reduces to 2·atan(k·tan 30°). Example: a 1920x1080 viewport with a 640x480 image
                // gives k = 0.75, an offset of 0.125 and a FOV of about 46.8°.
                val k = imageAspectRatio / viewportAspectRatio

                // when the viewport is wider than the image (relative to height), the image will fit
                // exactly vertically, but needs to be cropped horizontally.
                val transform = floatArrayOf(
                    1f, 0f, 0f,
                    0f, k.toFloat(), 0f,
                    0f, (0.5 * (1.0 - k)).toFloat(), 1f
                )

                imageMaterial.setParameter("texCoordTransform", MaterialInstance.FloatElement.MAT3, transform, 0, 1)

                val halfVerticalFovRadians = 0.5 * Math.toRadians(kFovDegrees)
                val tanHalfVerticalFovRadians = Math.tan(halfVerticalFovRadians)
                val halfObjectHeightMeters = 0.5
                fovDegrees = Math.toDegrees(2.0 * Math.atan(k * halfObjectHeightMeters / (halfObjectHeightMeters / tanHalfVerticalFovRadians)))
            } else {
                // Narrower viewport: u is scaled and centred the same way, and the FOV stays at
                // 60°. Example: a 1080x1920 viewport with a 480x640 image gives 0.5625 / 0.75, so
                // k = 0.75 and the offset is 0.125.
                val k = viewportAspectRatio / imageAspectRatio

                // when the viewport is narrower than the image (relative to height), the image will
                // fit exactly horizontally, but needs to be cropped vertically.
                val transform = floatArrayOf(
                    k.toFloat(), 0f, 0f,
                    0f, 1f, 0f,
                    (0.5 * (1.0 - k)).toFloat(), 0f, 1f
                )

                imageMaterial.setParameter("texCoordTransform", MaterialInstance.FloatElement.MAT3, transform, 0, 1)
                fovDegrees = kFovDegrees
            }

            view.camera?.run {
                setProjection(fovDegrees, viewportAspectRatio, kNearPlane, kFarPlane, Camera.Fov.VERTICAL)
            }
        }
    }

    /**
     * Reads the compiled material asset whole, builds the Material and returns one instance of it;
     * the Material itself is not kept.
     */
    @Throws(IOException::class)
    private fun loadMaterial(matFileName: String): MaterialInstance {
        val inputStream = surfaceView.context.assets.open(matFileName)
        val buffer = inputStream.use { it.readBytes() }
        val payload = ByteBuffer.wrap(buffer)
        return Material.Builder().payload(payload, payload.remaining()).build(engine).createInstance()
    }

    /**
     * Called on the first mesh and on visibility changes, and needs the occluder buffers to be
     * built already. Any existing entity is first removed from the scene (if it was added) and
     * destroyed. Culling and shadows are off, and scene membership follows useOccluder.
     */
    private fun createOccluderEntity() {
        if (occluderEntity != null)
        {
            if (useOccluder)
                view.scene!!.removeEntity(occluderEntity!!)

            val entityManager = EntityManager.get()
            entityManager.destroy(occluderEntity!!)
        }

        val materialInstance = if (occluderVisible) visibleOccluderMat else invisibleOccluderMat


        occluderEntity = EntityManager.get().create()
        RenderableManager.Builder(1)
            .castShadows(false)
            .receiveShadows(false)
            .culling(false)
            .geometry(0, RenderableManager.PrimitiveType.TRIANGLES, occluderVertexBuffer, occluderIndexBuffer)
            .material(0, materialInstance)
            .priority(kOccluderPriority)
            .build(engine,occluderEntity!!)

        if (useOccluder)
            view.scene!!.addEntity(occluderEntity!!)
    }

    inner class SurfaceCallback: UiHelper.RendererCallback {

        /**
         * A new native window replaces the swap chain and reattaches the display helper to the
         * renderer.
         */
        override fun onNativeWindowChanged(surface: Surface) {
            swapChain?.run {
                engine.destroySwapChain(this)
            }

            // Create the swapchain
            val swapChainFlags = 0L
            swapChain = engine.createSwapChain(surface, swapChainFlags)
            displayHelper.attach(renderer, surfaceView.display)
        }

        /**
         * flushAndWait blocks until the swap chain is actually destroyed, before the surface goes
         * away.
         */
        override fun onDetachedFromSurface() {
            displayHelper.detach()
            swapChain?.run {
                engine.destroySwapChain(this)
                // block until the destroy command has been executed
                engine.flushAndWait()
                swapChain = null
            }
        }

        /**
         * Updates the viewport, then refits the background crop and the projection for the new
         * aspect ratio.
         */
        override fun onResized(width: Int, height: Int) {
            Log.d(TAG, "Viewport resized to ${width}x${height}")

            view.viewport = Viewport(0, 0, width, height)
            viewportWidth = width
            viewportHeight = height
            fitBackgroundToViewport()
        }
    }
}
