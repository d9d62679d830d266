/*
 * Exception carrying a sku string and a message for a failed download step.
 */
package com.pelvalia.facecakemanager

class ErrorWhileDownloadingAssets(val sku:String, message:String): Exception(message)
