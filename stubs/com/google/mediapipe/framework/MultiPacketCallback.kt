// Stand-in for the graph callback that receives one packet per observed output stream, in order.
package com.google.mediapipe.framework

interface MultiPacketCallback {
    fun process(packets: Array<Packet>)
}
