// Stand-in for ARCore's Frame: one camera frame of the stand-in session.
package com.google.ar.core

class Frame internal constructor(val camera: Camera, val lightEstimate: LightEstimate)
