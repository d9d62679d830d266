// Stand-in for MediaPipe's AndroidPacketCreator: wraps values into packets for a graph.
package com.google.mediapipe.framework

class AndroidPacketCreator(graph: Graph) {
    fun createInt32(value: Int) = Packet(value)
    fun createGpuBuffer(frame: TextureFrame) = Packet(frame)
}
