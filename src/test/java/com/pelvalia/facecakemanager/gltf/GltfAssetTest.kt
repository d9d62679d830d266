/*
 * Builds small glTF assets from one JSON template and checks which ubershader each material gets,
 * what the loader refuses and with which message, that images and textures are optional, and how
 * node hierarchies are laid out. Each case overrides a single piece of the template through load's
 * named arguments, so every refusal can be tied to that piece alone. Buffer and image URIs resolve
 * through a lambda to an in-memory binary and a 2x2 PNG, so no file is read.
 */
package com.pelvalia.facecakemanager.gltf

import android.graphics.Bitmap
import com.google.android.filament.Engine
import com.google.android.filament.Material
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import com.miderix.thebrowapp.AppTestBase
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder

/** The glTF loader's rules: what it builds from a one-triangle asset, and the content it refuses. */
@RunWith(RobolectricTestRunner::class)
class GltfAssetTest : AppTestBase() {
    /**
     * A single loader, over a Filament engine and the app's assets, serves every asset these tests
     * build.
     */
    private val loader = UbershaderLoader(Engine.create(null), RuntimeEnvironment.getApplication().assets)
    // Three float positions, then three unsigned short indices.
    private val bin = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN).apply {
        // The nine floats take 36 bytes, which is buffer view 0. The three shorts follow at offset
        // 36 for 6 bytes, which is view 1. The buffer is allocated to the 44 bytes the JSON
        // declares.
        floatArrayOf(0f, 0f, 0f, 1f, 0f, 0f, 0f, 1f, 0f).forEach { putFloat(it) }
        putShort(0); putShort(1); putShort(2)
    }.array()

    /**
     * A 2x2 PNG gives texture decoding a real image, whose width of 2 is checked below.
     */
    private val png = ByteArrayOutputStream().also { Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()

    /**
     * Accessor 0 reads the positions, accessor 1 reads the shorts as type 5123, and accessor 2
     * reads the same bytes as unsigned bytes, type 5121. Each test can therefore point an
     * attribute or the indices at a valid or a wrong-typed accessor.
     */
    private fun load(
        attributes: String = "\"POSITION\":0", indices: String = ",\"indices\":1", mode: String = "",
        material: String = "{}", nodes: String = "[{\"mesh\":0}]", roots: String = "[0]", extra: String = "", view: String = ""
    ) = GltfAsset(loader, GltfResource("""{"asset":{"version":"2.0"},"scene":0,"scenes":[{"nodes":$roots}],"nodes":$nodes,
        "meshes":[{"primitives":[{"attributes":{$attributes}$indices$mode,"material":0}]}],"materials":[$material],
        "accessors":[{"bufferView":0,"componentType":5126,"count":3,"type":"VEC3"},{"bufferView":1,"componentType":5123,"count":3,"type":"SCALAR"},
            {"bufferView":1,"componentType":5121,"count":3,"type":"SCALAR"}],
        "bufferViews":[{"buffer":0,"byteLength":36$view},{"buffer":0,"byteOffset":36,"byteLength":6}],
        "buffers":[{"uri":"t.bin","byteLength":44}],"images":[{"uri":"t.png"}],"samplers":[{}],"textures":[{"source":0,"sampler":0}]$extra}""".toByteArray()) { if (it == "t.bin") bin else png })

    /**
     * Passes only if building throws a RuntimeException, or a subclass of it, whose message equals
     * this text exactly.
     */
    private fun refused(message: String, asset: () -> Any) = assertEquals(message, assertThrows(RuntimeException::class.java) { asset() }.message)

    @Test
    fun materialsPickTheUbershaderOfTheirAlphaModeAndShading() {
        val opaque = load().nodes.single().mesh!!.materials.single().materialInstance
        assertEquals("ubershader_lit_opaque", opaque.material.name)
        // MASK with a cutoff of 0.25 selects masked blending and carries the cutoff into the
        // instance's mask threshold.
        val masked = load(material = "{\"alphaMode\":\"MASK\",\"alphaCutoff\":0.25}").nodes[0].mesh!!.materials[0].materialInstance
        assertEquals(Material.BlendingMode.MASKED, masked.material.blendingMode)
        assertEquals(0.25f, masked.maskThreshold, 0f)
        // With the unlit extension both required and set on the material, BLEND selects the unlit
        // blend ubershader.
        val unlit = load(material = "{\"alphaMode\":\"BLEND\",\"extensions\":{\"KHR_materials_unlit\":{}}}", extra = ",\"extensionsRequired\":[\"KHR_materials_unlit\"]")
        assertEquals("ubershader_unlit_blend", unlit.nodes[0].mesh!!.materials[0].materialInstance.material.name)
        // Alpha modes are case-sensitive: the reader drops "blend", leaving the default.
        assertEquals("ubershader_lit_opaque", load(material = "{\"alphaMode\":\"blend\"}").nodes[0].mesh!!.materials[0].materialInstance.material.name)
    }

    @Test
    fun refusesWhatTheLoaderDoesNotSupport() {
        refused("Extension KHR_draco_mesh_compression not supported") { load(extra = ",\"extensionsRequired\":[\"KHR_draco_mesh_compression\"]") }
        refused("Unsupported vertex attribute _BARYCENTRIC") { load(attributes = "\"POSITION\":0,\"_BARYCENTRIC\":0") }
        // Accessor 1 holds SCALAR unsigned shorts, and the position check rejects it.
        refused("Bad position count or type") { load(attributes = "\"POSITION\":1") }
        // The refusal names the missing POSITION rather than the COLOR_0 attribute that is
        // present.
        refused("Primitive has no position accessor") { load(attributes = "\"COLOR_0\":0") }
        // Mode 5 is a glTF triangle strip; only the default mode is shown loading.
        refused("Unsupported primitive type 5") { load(mode = ",\"mode\":5") }
        // Accessor 2 reads the indices as unsigned bytes, type 5121, and the index buffer refuses
        // that type.
        refused("Unsupported index buffer type 5121") { load(indices = ",\"indices\":2") }
        // Skins, unindexed primitives and interleaved buffers are not written yet.
        assertThrows(NotImplementedError::class.java) { load(attributes = "\"POSITION\":0,\"JOINTS_0\":0") }
        // With the indices left out, the primitive is unindexed.
        assertThrows(NotImplementedError::class.java) { load(indices = "") }
        // A 12-byte stride on the position view marks it as interleaved.
        assertThrows(NotImplementedError::class.java) { load(view = ",\"byteStride\":12") }
    }

    @Test
    fun imagesSamplersAndTexturesAreOptional() {
        // An untextured asset lists none of them; a texture may leave out its sampler.
        val json = "{\"asset\":{\"version\":\"2.0\"},\"buffers\":[{\"uri\":\"t.bin\",\"byteLength\":44}]"
        // A resource that lists only a buffer yields no textures.
        assertEquals(0, GltfResource("$json}".toByteArray()) { bin }.textures.size)
        // This texture leaves out its sampler and still decodes the 2x2 image.
        val texture = GltfResource("$json,\"images\":[{\"uri\":\"t.png\"}],\"textures\":[{\"source\":0}]}".toByteArray()) { if (it == "t.bin") bin else png }.textures.single()
        assertEquals(2, texture.image.width)
    }

    @Test
    fun nodeHierarchies() {
        // Depth-first, parents first; a node under two roots is loaded under each.
        val shared = load(nodes = "[{\"children\":[2]},{\"children\":[2]},{\"mesh\":0}]", roots = "[0,1]").nodes
        // Nodes come out as 0, then 2 under 0, then 1, then 2 under 1. Each copy of node 2 names
        // its own parent copy, the first or the third entry.
        assertEquals(listOf(null, shared[0], null, shared[2]), shared.map { it.parent })
        // Four distinct entities: node 2, loaded twice, gets an entity for each copy.
        assertEquals(4, shared.map { it.entity }.toSet().size)
        // Node 0 lists 1 as a child and node 1 lists 0, so the walk would never end.
        refused("Node hierarchy contains a cycle") { load(nodes = "[{\"children\":[1]},{\"children\":[0]}]") }
        // Scene root 3 is out of range, because the default template has only node 0.
        refused("Node index 3 out of range") { load(roots = "[3]") }
    }
}
