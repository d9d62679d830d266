/*
 * IOException naming the sku whose model config could not be read.
 */
package com.pelvalia.facecakemanager

import java.io.IOException

class CouldNotReadModelConfigFile(val sku:String,
                                  message:String):IOException(message)
