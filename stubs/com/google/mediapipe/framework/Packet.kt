// Stand-in for MediaPipe's Packet: holds one value.
package com.google.mediapipe.framework

class Packet internal constructor(internal val value: Any?)
