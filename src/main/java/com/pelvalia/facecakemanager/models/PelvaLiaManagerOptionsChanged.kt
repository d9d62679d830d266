/*
 * Callbacks that the options object invokes after its SKU list or status listener is assigned.
 */
package com.pelvalia.facecakemanager.models

import com.pelvalia.facecakemanager.ModelStatusListener
import java.io.IOException

interface PelvaLiaManagerOptionsChanged {
    @Throws(IOException::class, InterruptedException::class)
    fun onSet(skus: List<String>)
    fun onSet(statusListener: ModelStatusListener?)
}
