/*
 * createOnGlThread must run first on the GL thread: it uploads the diffuse texture with mipmaps,
 * parses the OBJ asset and compiles the program. The setters store material values, the blend mode
 * and a scaled model matrix, and draw reads them every frame. It combines the model matrix with
 * the camera matrices, sends the lighting and colour-correction uniforms and draws the indexed
 * triangles. Calling draw before createOnGlThread fails, because the model is still uninitialised.
 */
package com.miderix.thebrowapp.common.rendering

import android.content.Context
import android.graphics.BitmapFactory
import android.opengl.GLES20
import android.opengl.GLUtils
import android.opengl.Matrix
import java.io.IOException

/**
 * Draws a textured OBJ model from the assets with simple diffuse and specular lighting, corrected
 * by ARCore's light estimate.
 */
class ObjectRenderer {

    /**
     * Null stands for opaque drawing, with depth writes and no blending.
     */
    enum class BlendMode {
        /** The texture's alpha blends the model over what is behind it. */
        AlphaBlending
    }

    private lateinit var model: ObjModel
    private var textureId = 0
    private var program = 0
    private var blendMode: BlendMode? = null

    /**
     * Sent together as u_MaterialParameters x, y, z and w.
     */
    private var ambient = 0.3f
    private var diffuse = 1.0f
    private var specular = 1.0f
    private var specularPower = 6.0f

    /**
     * Identity until updateModelMatrix is called, so the model sits at the world origin.
     */
    private val modelMatrix = FloatArray(16)
    private val modelViewMatrix = FloatArray(16)
    private val modelViewProjectionMatrix = FloatArray(16)
    private val viewLightDirection = FloatArray(4)

    @Throws(IOException::class)
    fun createOnGlThread(context: Context, objAssetName: String, diffuseTextureAssetName: String) {
        // decodeStream gives null for unreadable data, which becomes an IOException; use closes
        // the stream in both cases.
        val textureBitmap = context.assets.open(diffuseTextureAssetName).use { BitmapFactory.decodeStream(it) }
            ?: throw IOException("Cannot decode $diffuseTextureAssetName")
        val textures = IntArray(1)
        GLES20.glGenTextures(1, textures, 0)
        textureId = textures[0]
        // Unit 0 matches the sampler value that draw sets.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0)
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId)
        // A mipmap min filter needs the mipmaps generated after the upload, as done below.
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR_MIPMAP_LINEAR)
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR)
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, textureBitmap, 0)
        GLES20.glGenerateMipmap(GLES20.GL_TEXTURE_2D)
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0)
        // The pixels now live in GL, so the bitmap is no longer needed.
        textureBitmap.recycle()

        model = context.assets.open(objAssetName).use { ObjModel.read(it) }
        program = ShaderUtil.createProgram(VERTEX_SHADER, FRAGMENT_SHADER)
        // Resets the model matrix so a renderer created again starts at identity.
        Matrix.setIdentityM(modelMatrix, 0)
    }

    fun setMaterialProperties(ambient: Float, diffuse: Float, specular: Float, specularPower: Float) {
        this.ambient = ambient
        this.diffuse = diffuse
        this.specular = specular
        this.specularPower = specularPower
    }

    fun setBlendMode(blendMode: BlendMode?) {
        this.blendMode = blendMode
    }

    /**
     * Model matrix = [modelMatrix] × uniform scale by [scaleFactor].
     */
    fun updateModelMatrix(modelMatrix: FloatArray, scaleFactor: Float) {
        val scaleMatrix = FloatArray(16)
        Matrix.setIdentityM(scaleMatrix, 0)
        // Elements 0, 5 and 10 form the diagonal of the column-major matrix; a factor of 0.5
        // halves every axis.
        scaleMatrix[0] = scaleFactor
        scaleMatrix[5] = scaleFactor
        scaleMatrix[10] = scaleFactor
        // Scaling comes first in object space, so the given matrix's translation is not scaled.
        Matrix.multiplyMM(this.modelMatrix, 0, modelMatrix, 0, scaleMatrix, 0)
    }

    fun draw(cameraView: FloatArray, cameraPerspective: FloatArray, colorCorrectionRgba: FloatArray) {
        // modelView = view × model, then MVP = projection × modelView.
        Matrix.multiplyMM(modelViewMatrix, 0, cameraView, 0, modelMatrix, 0)
        Matrix.multiplyMM(modelViewProjectionMatrix, 0, cameraPerspective, 0, modelViewMatrix, 0)

        GLES20.glUseProgram(program)
        // The light comes from a fixed world direction, turned into view space.
        Matrix.multiplyMV(viewLightDirection, 0, cameraView, 0, LIGHT_DIRECTION, 0)
        // Dividing by the length sends the shader a unit vector.
        val length = Matrix.length(viewLightDirection[0], viewLightDirection[1], viewLightDirection[2])
        GLES20.glUniform4f(
            GLES20.glGetUniformLocation(program, "u_LightingParameters"),
            viewLightDirection[0] / length, viewLightDirection[1] / length, viewLightDirection[2] / length, 1f
        )
        // Expects four floats: an RGB shift and an intensity, which the shader divides by 0.466.
        GLES20.glUniform4fv(GLES20.glGetUniformLocation(program, "u_ColorCorrectionParameters"), 1, colorCorrectionRgba, 0)
        GLES20.glUniform4f(GLES20.glGetUniformLocation(program, "u_MaterialParameters"), ambient, diffuse, specular, specularPower)

        GLES20.glActiveTexture(GLES20.GL_TEXTURE0)
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId)
        // The sampler reads texture unit 0, where the texture was just bound.
        GLES20.glUniform1i(GLES20.glGetUniformLocation(program, "u_Texture"), 0)

        val positionParam = GLES20.glGetAttribLocation(program, "a_Position")
        val normalParam = GLES20.glGetAttribLocation(program, "a_Normal")
        val texCoordParam = GLES20.glGetAttribLocation(program, "a_TexCoord")
        // Three floats per position and per normal, two per texture coordinate, all indexed by the
        // same vertex number.
        GLES20.glVertexAttribPointer(positionParam, 3, GLES20.GL_FLOAT, false, 0, model.positions)
        GLES20.glVertexAttribPointer(normalParam, 3, GLES20.GL_FLOAT, false, 0, model.normals)
        GLES20.glVertexAttribPointer(texCoordParam, 2, GLES20.GL_FLOAT, false, 0, model.texCoords)
        GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(program, "u_ModelView"), 1, false, modelViewMatrix, 0)
        GLES20.glUniformMatrix4fv(
            GLES20.glGetUniformLocation(program, "u_ModelViewProjection"), 1, false, modelViewProjectionMatrix, 0
        )
        GLES20.glEnableVertexAttribArray(positionParam)
        GLES20.glEnableVertexAttribArray(normalParam)
        GLES20.glEnableVertexAttribArray(texCoordParam)

        // Standard alpha blending with depth writes off: an alpha of 0.25 keeps 25% of the model
        // and 75% of what lies behind it, and the model does not block what is drawn later.
        if (blendMode == BlendMode.AlphaBlending) {
            GLES20.glDepthMask(false)
            GLES20.glEnable(GLES20.GL_BLEND)
            GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA)
        }

        // The count is the number of stored indices, three per triangle.
        GLES20.glDrawElements(GLES20.GL_TRIANGLES, model.indices.limit(), GLES20.GL_UNSIGNED_SHORT, model.indices)

        // Any non-null mode restores depth writes and turns blending off.
        if (blendMode != null) {
            GLES20.glDisable(GLES20.GL_BLEND)
            GLES20.glDepthMask(true)
        }
        GLES20.glDisableVertexAttribArray(positionParam)
        GLES20.glDisableVertexAttribArray(normalParam)
        GLES20.glDisableVertexAttribArray(texCoordParam)
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0)
    }

    companion object {
        /**
         * Straight up in world space; w is 0 because this is a direction.
         */
        private val LIGHT_DIRECTION = floatArrayOf(0.0f, 1.0f, 0.0f, 0.0f)

        /**
         * Normals go through the model-view matrix with w = 0, which keeps them correct while the
         * model matrix scales uniformly, as updateModelMatrix does.
         */
        private const val VERTEX_SHADER = """
            uniform mat4 u_ModelView;
            uniform mat4 u_ModelViewProjection;
            attribute vec4 a_Position;
            attribute vec3 a_Normal;
            attribute vec2 a_TexCoord;
            varying vec3 v_ViewPosition;
            varying vec3 v_ViewNormal;
            varying vec2 v_TexCoord;
            void main() {
                v_ViewPosition = (u_ModelView * a_Position).xyz;
                v_ViewNormal = normalize((u_ModelView * vec4(a_Normal, 0.0)).xyz);
                v_TexCoord = a_TexCoord;
                gl_Position = u_ModelViewProjection * a_Position;
            }"""

        /**
         * Half-Lambert diffuse: a normal facing the light gives dot 1 and the full diffuse value,
         * one facing away gives 0. Colours go to linear with exponent 2.2 and back with 0.4545,
         * and an intensity of 0.466 leaves the colour unchanged.
         */
        private const val FRAGMENT_SHADER = """
            precision mediump float;
            uniform sampler2D u_Texture;
            uniform vec4 u_LightingParameters;
            uniform vec4 u_MaterialParameters;
            uniform vec4 u_ColorCorrectionParameters;
            varying vec3 v_ViewPosition;
            varying vec3 v_ViewNormal;
            varying vec2 v_TexCoord;
            void main() {
                vec3 viewNormal = normalize(v_ViewNormal);
                vec3 lightDirection = u_LightingParameters.xyz;
                // OBJ texture coordinates start at the bottom, bitmaps at the top.
                vec4 objectColor = texture2D(u_Texture, vec2(v_TexCoord.x, 1.0 - v_TexCoord.y));
                vec3 linearColor = pow(objectColor.rgb, vec3(2.2));
                float diffuse = u_MaterialParameters.y * 0.5 * (dot(viewNormal, lightDirection) + 1.0);
                vec3 reflected = reflect(lightDirection, viewNormal);
                float specular = u_MaterialParameters.z
                    * pow(max(0.0, dot(normalize(v_ViewPosition), reflected)), u_MaterialParameters.w);
                vec3 color = pow(linearColor * (u_MaterialParameters.x + diffuse) + specular, vec3(0.4545));
                // The light estimate's colour shift, with its intensity relative to middle grey.
                color *= u_ColorCorrectionParameters.rgb * (u_ColorCorrectionParameters.a / 0.466);
                gl_FragColor = vec4(color, objectColor.a);
            }"""
    }
}
