/*
 * Mutable holder grouping an optional Surface and Filament SwapChain with lists of viewports and
 * integer flags.
 */
package com.pelvalia.facecakemanager.recording

import android.view.Surface
import com.google.android.filament.SwapChain
import com.google.android.filament.Viewport
import java.util.Vector

class Mirror {
    var surface: Surface? = null
    var swapChain: SwapChain? = null
    val viewports: Vector<Viewport> = Vector()
    val flags:  Vector<Int> = Vector()
}
