// Stand-in for MediaPipe's PacketGetter: reads frames and proto lists out of packets.
package com.google.mediapipe.framework

// Stand-in for a proto message parser: names the message type a packet is read as.
class Parser<T> internal constructor(internal val type: Class<T>)

object PacketGetter {
    @JvmStatic
    fun getTextureFrame(packet: Packet) = packet.value as TextureFrame

    @JvmStatic
    fun <T> getProtoVector(packet: Packet, parser: Parser<T>): List<T> =
        (packet.value as List<*>).map { parser.type.cast(it) }
}
