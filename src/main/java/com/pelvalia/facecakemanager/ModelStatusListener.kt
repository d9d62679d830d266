/*
 * Listener told when models are ready or downloading, or when given skus fail.
 */
package com.pelvalia.facecakemanager

interface ModelStatusListener {
    fun onModelReady(skus:List<String>)
    fun onDownloadingModel(sku:String)
    fun onError(skus:List<String>, error: Exception)
}
