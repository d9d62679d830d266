/*
 * IOException naming the sku whose glTF assets could not be loaded.
 */
package com.pelvalia.facecakemanager

import java.io.IOException

class CouldNotLoadGltfAssets(val sku:String,
                        message:String):IOException(message)
