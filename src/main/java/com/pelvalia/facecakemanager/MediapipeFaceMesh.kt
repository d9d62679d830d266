/*
 * Feeds GPU camera frames into a MediaPipe graph loaded from an asset, and hands each output
 * frame, with the first face's geometry and landmarks, to a consumer. The graph shares the parent
 * GL context, is set to one face, and starts on the first frame. A multi-packet callback reads the
 * video, geometry and landmark streams together, builds a RecognizedFaceMesh when a face is
 * present and passes it on; when no consumer is set, the frame is released instead. close stops
 * the graph and tears it down.
 */
package com.pelvalia.facecakemanager

import android.content.Context
import android.util.Log
import com.google.mediapipe.components.TextureFrameConsumer
import com.google.mediapipe.formats.proto.LandmarkProto
import com.google.mediapipe.framework.AndroidAssetUtil
import com.google.mediapipe.framework.AndroidPacketCreator
import com.google.mediapipe.framework.Graph
import com.google.mediapipe.framework.MediaPipeException
import com.google.mediapipe.framework.MultiPacketCallback
import com.google.mediapipe.framework.Packet
import com.google.mediapipe.framework.PacketGetter
import com.google.mediapipe.framework.TextureFrame
import com.google.mediapipe.modules.facegeometry.FaceGeometryProto
import java.util.HashMap
import java.util.concurrent.atomic.AtomicBoolean

class MediapipeFaceMesh(context: Context, parentNativeContext: Long): TextureFrameConsumer {
    private val mediapipeGraph: Graph = Graph()

    private val packetCreator: AndroidPacketCreator
    private var started = AtomicBoolean(false)
    /**
     * Read under the instance lock from the graph callback, and written by setConsumer.
     */
    private var consumer:FaceFrameMeshConsumer? = null
    /**
     * These arrays are reused for every frame and shared by each RecognizedFaceMesh, so a consumer
     * that keeps a mesh past its call sees the data overwritten.
     */
    private var vertexBuffer:FloatArray? = null
    private var indexBuffer:IntArray? = null
    private var landmarks2D:FloatArray? = null

    companion object {
        private const val TAG="MediapipeFaceMesh";

        private const val BINARY_GRAPH_NAME="347.bin"

        private const val OUTPUT_VIDEO_STREAM_NAME="output_video";
        private const val INPUT_VIDEO_STREAM_NAME="input_video";
        private const val OUTPUT_FACE_GEOMETRY_STREAM_NAME="multi_face_geometry";
        private const val OUTPUT_FACE_LANDMARKS_STREAM_NAME="multi_face_landmarks";

        private const val NUM_FACES=1;
        private const val INPUT_NUM_FACES_SIDE_PACKET_NAME="num_faces"

    }

    init {
        mediapipeGraph.loadBinaryGraph(
                AndroidAssetUtil.getAssetBytes(context.assets, BINARY_GRAPH_NAME)
        );
        mediapipeGraph.setParentGlContext(
                parentNativeContext
        );
        packetCreator = AndroidPacketCreator(mediapipeGraph)
        val inputSidePacket = HashMap<String, Packet>();
        inputSidePacket[INPUT_NUM_FACES_SIDE_PACKET_NAME]=packetCreator.createInt32(NUM_FACES);
        mediapipeGraph.setInputSidePackets(inputSidePacket);
        mediapipeGraph.addMultiPacketCallback(
                arrayOf(
                        OUTPUT_VIDEO_STREAM_NAME,
                        OUTPUT_FACE_GEOMETRY_STREAM_NAME,
                        OUTPUT_FACE_LANDMARKS_STREAM_NAME
                ),
                object : MultiPacketCallback{
                    // Packets arrive in the order of the stream names above: video, geometry,
                    // landmarks.
                    override fun process(packets: Array<Packet>) {
                        val outputFrame = PacketGetter.getTextureFrame(packets[0])
                        // The consumer is read under the lock and then called outside it.
                        val consumer = synchronized(this@MediapipeFaceMesh) {
                            consumer
                        }
                        if (consumer!=null) {
                            var outFaceMesh:RecognizedFaceMesh? = null;
                            if (packets[1]!=null) {
                                val multiFaceGeometry = PacketGetter.getProtoVector(packets[1], FaceGeometryProto.FaceGeometry.parser())
                                if (multiFaceGeometry.isNotEmpty()) {
                                    val faceGeometry =multiFaceGeometry[0]
                                    val matrixData = faceGeometry.poseTransformMatrix;
                                    // The pose matrix is copied element by element in packed
                                    // order, 16 values.
                                    val matrixDataFloat = FloatArray(16);
                                    for (i in 0 .. 15) {
                                        matrixDataFloat[i]=matrixData.getPackedData(i);
                                    }
                                    val mesh = faceGeometry.mesh
                                    // Sized from the first mesh, so later meshes must have the
                                    // same vertex count.
                                    if (vertexBuffer==null) {
                                        vertexBuffer = FloatArray(mesh.vertexBufferCount);
                                    }
                                    for (i in 0 until mesh.vertexBufferCount) {
                                        vertexBuffer!![i]=mesh.getVertexBuffer(i);
                                    }
                                    // The index buffer (mesh topology) is only copied once
                                    if (indexBuffer==null) {
                                        indexBuffer = IntArray(mesh.indexBufferCount);
                                        for (i in 0 until mesh.indexBufferCount) {
                                            indexBuffer!![i]=mesh.getIndexBuffer(i);
                                        }
                                    }

                                    val multiFaceLandmarks = PacketGetter.getProtoVector(packets[2], LandmarkProto.NormalizedLandmarkList.parser())
                                    val landmarkList = multiFaceLandmarks[0];
                                    // Reallocated only when the landmark count changes, and stored
                                    // interleaved as x, y pairs of normalized coordinates; for
                                    // example, 3 landmarks give 6 floats.
                                    if (landmarks2D==null) {
                                        landmarks2D = FloatArray(landmarkList.landmarkCount*2)
                                    } else if (landmarks2D!!.size!=landmarkList.landmarkCount*2) {
                                        landmarks2D = FloatArray(landmarkList.landmarkCount*2)
                                    }
                                    for (i in 0 until landmarkList.landmarkCount) {
                                        landmarks2D!![i*2]=landmarkList.getLandmark(i).x
                                        landmarks2D!![i * 2 + 1] = landmarkList.getLandmark(i).y;
                                    }
                                    outFaceMesh=RecognizedFaceMesh(
                                            matrixDataFloat,
                                            vertexBuffer!!,
                                            indexBuffer!!,
                                            landmarks2D!!
                                    )
                                }
                            }
                            consumer.onNewFrameAndMaybeMesh(outputFrame,outFaceMesh);
                        } else {
                            // With no consumer, the frame has to be released here, because nothing
                            // else will receive it.
                            outputFrame.release();
                        }

                    }

                }
        )
    }
    /**
     * getAndSet starts the graph exactly once, even if frames race in. The frame's own timestamp
     * becomes the packet timestamp, and MediaPipe requires it to increase from packet to packet.
     */
    override fun onNewFrame(frame: TextureFrame) {
        if (!started.getAndSet(true)) {
            mediapipeGraph.startRunningGraph();
        }
        val timestamp=frame.timestamp;
        val packet=packetCreator.createGpuBuffer(frame);
        mediapipeGraph.addConsumablePacketToInputStream(INPUT_VIDEO_STREAM_NAME,packet,timestamp);
    }

    fun setConsumer(consumer:FaceFrameMeshConsumer) {
        synchronized(this) {
            this.consumer=consumer;
        }
    }

    /**
     * waitUntilGraphDone blocks until pending packets are processed; tearDown errors are logged,
     * not thrown.
     */
    fun close() {
        // A graph that never started has no packet sources to close, but is still torn down.
        if (started.get()){
            mediapipeGraph.closeAllPacketSources();
            mediapipeGraph.waitUntilGraphDone();
        }
        try {
            mediapipeGraph.tearDown();
        } catch (e:MediaPipeException) {
            Log.e(TAG,"Mediapipe error: ",e);
        }
    }
}
