// Stand-in for Filament's View: holds the scene, camera, viewport and blend mode it is given.
package com.google.android.filament

class View {
    enum class BlendMode { OPAQUE }

    var scene: Scene? = null
    var camera: Camera? = null
    var viewport = Viewport(0, 0, 0, 0)
    var blendMode = BlendMode.OPAQUE
}
