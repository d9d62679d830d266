// Stand-in for Filament's DisplayHelper: attaching a renderer to a display does nothing here.
package com.google.android.filament.android

import android.content.Context
import android.view.Display
import com.google.android.filament.Renderer

class DisplayHelper(context: Context) {
    fun attach(renderer: Renderer, display: Display?) {}

    fun detach() {}
}
