// Stand-in for Filament's DisplayHelper: remembers the display a renderer is attached to.
package com.google.android.filament.android

import android.content.Context
import android.view.Display
import com.google.android.filament.Renderer

class DisplayHelper(context: Context) {
    var renderer: Renderer? = null
        private set
    var display: Display? = null
        private set

    fun attach(renderer: Renderer, display: Display?) {
        this.renderer = renderer
        this.display = display
    }

    fun detach() {
        renderer = null
        display = null
    }
}
