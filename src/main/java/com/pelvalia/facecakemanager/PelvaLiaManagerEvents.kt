/*
 * Events for providing skus, reporting a load's success or failure, setting a status listener and
 * clearing the cache; onProvide may throw InterruptedException.
 */
package com.pelvalia.facecakemanager

interface PelvaLiaManagerEvents {
    @Throws(InterruptedException::class)
    fun onProvide(skus:List<String>)

    fun setStatusListener(statusListener: ModelStatusListener?)

    fun onLoadFinished(skus:List<String>)

    fun onLoadFailed(skus:List<String>, withException:Exception)

    fun onClearCacheRequested()
}
