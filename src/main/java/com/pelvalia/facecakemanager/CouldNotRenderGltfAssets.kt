/*
 * IOException naming the skus whose glTF assets failed to render.
 */
package com.pelvalia.facecakemanager

import java.io.IOException

class CouldNotRenderGltfAssets(val skus:List<String>,
                               message:String):IOException(message)
