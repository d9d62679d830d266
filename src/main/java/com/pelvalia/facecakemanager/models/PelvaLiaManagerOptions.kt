/*
 * Holds the manager's options, and each setter forwards the new value to a change listener that is
 * held weakly.
 */
package com.pelvalia.facecakemanager.models

import com.pelvalia.facecakemanager.ModelStatusListener
import java.io.IOException
import java.lang.ref.WeakReference

class PelvaLiaManagerOptions {
    var SKUs: List<String> = emptyList()
    @Throws(IOException::class, InterruptedException::class)
    set(value) {
        field = value
        // The field is stored before the listener runs, so the listener reads the new value.
        managerOptionsChangedListener?.get()?.onSet(value)
    }

    var statusListener: ModelStatusListener? = null
    set(value) {
        field = value
        managerOptionsChangedListener?.get()?.onSet(value)
    }

    /**
     * Weakly held, so these options do not keep the listener alive.
     */
    internal var managerOptionsChangedListener: WeakReference<PelvaLiaManagerOptionsChanged>? = null
}
