// Stand-in for MediaPipe's Graph running the face-mesh graph: reads the streams from the (placeholder)
// graph config and, for each input frame, outputs the frame with the face found in the camera input
// folder (FaceInput), calling the registered callbacks on the caller's thread.
package com.google.mediapipe.framework

import com.google.mediapipe.formats.proto.LandmarkProto
import com.google.mediapipe.modules.facegeometry.FaceGeometryProto

class Graph {
    private val inputStreams = HashSet<String>()
    private val outputStreams = HashSet<String>()
    private val sidePacketNames = HashSet<String>()
    private val sidePackets = HashMap<String, Packet>()
    private val callbacks = ArrayList<Pair<Array<String>, MultiPacketCallback>>()
    private var lastTimestamp = Long.MIN_VALUE
    var isRunning = false
        private set

    /**
     * Reads a text placeholder of "key: value" lines, unlike MediaPipe, which parses a serialized
     * binary graph config.
     */
    fun loadBinaryGraph(config: ByteArray?) {
        val lines = String(config ?: throw MediaPipeException("graph config not found"), Charsets.UTF_8).lines()
        if (lines.firstOrNull() != HEADER) throw MediaPipeException("graph config cannot be parsed")
        for (line in lines) {
            val value = line.substringAfter(':').trim()
            when (line.substringBefore(':').trim()) {
                "input_stream" -> inputStreams.add(value)
                "output_stream" -> outputStreams.add(value)
                "input_side_packet" -> sidePacketNames.add(value)
            }
        }
    }

    /**
     * Empty here, while MediaPipe's Graph shares GPU textures with the given EGL context.
     */
    fun setParentGlContext(context: Long) {}

    fun setInputSidePackets(packets: Map<String, Packet>) {
        packets.keys.firstOrNull { it !in sidePacketNames }?.let { throw MediaPipeException("unknown side packet $it") }
        sidePackets.putAll(packets)
    }

    fun addMultiPacketCallback(streams: Array<String>, callback: MultiPacketCallback) {
        streams.firstOrNull { it !in outputStreams }?.let { throw MediaPipeException("unknown output stream $it") }
        callbacks.add(Pair(streams, callback))
    }

    fun startRunningGraph() {
        sidePacketNames.firstOrNull { it !in sidePackets }?.let { throw MediaPipeException("missing side packet $it") }
        isRunning = true
    }

    fun addConsumablePacketToInputStream(stream: String, packet: Packet, timestamp: Long) {
        if (!isRunning) throw MediaPipeException("graph is not running")
        if (stream !in inputStreams) throw MediaPipeException("unknown input stream $stream")
        if (timestamp <= lastTimestamp) throw MediaPipeException("timestamp $timestamp not after $lastTimestamp")
        lastTimestamp = timestamp
        val frame = PacketGetter.getTextureFrame(packet)
        val maxFaces = sidePackets["num_faces"]?.value as? Int ?: 1
        val faces = if (maxFaces > 0) listOfNotNull(FaceInput.face(frame.width, frame.height)) else emptyList()
        val outputs = mapOf(
            "output_video" to Packet(frame),
            "multi_face_geometry" to Packet(faces.map { it.first }),
            "multi_face_landmarks" to Packet(faces.map { it.second })
        )
        // Callbacks run on the caller's thread before this returns, unlike MediaPipe, which calls
        // them from its own graph threads.
        for ((streams, callback) in callbacks) callback.process(Array(streams.size) { outputs.getValue(streams[it]) })
        // An output frame nobody observes goes back to its pool.
        if (callbacks.none { "output_video" in it.first }) frame.release()
    }

    fun closeAllPacketSources() {
        isRunning = false
    }

    /**
     * Returns at once, unlike MediaPipe, where it blocks until the graph has finished.
     */
    fun waitUntilGraphDone() {}

    fun tearDown() {
        callbacks.clear()
    }

    private companion object {
        const val HEADER = "MEDIAPIPE graph placeholder"
    }
}

internal typealias Face = Pair<FaceGeometryProto.FaceGeometry, LandmarkProto.NormalizedLandmarkList>
