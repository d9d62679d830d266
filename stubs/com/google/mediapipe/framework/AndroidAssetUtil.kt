// Stand-in for MediaPipe's AndroidAssetUtil: asset access for the graph.
package com.google.mediapipe.framework

import android.content.Context
import android.content.res.AssetManager

object AndroidAssetUtil {
    @JvmStatic
    fun initializeNativeAssetManager(context: Context) = true

    // null when the asset cannot be read, as MediaPipe does.
    @JvmStatic
    fun getAssetBytes(assets: AssetManager, assetName: String): ByteArray? =
        try { assets.open(assetName).use { it.readBytes() } } catch (e: java.io.IOException) { null }
}
