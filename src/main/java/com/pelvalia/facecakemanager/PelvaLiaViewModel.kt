/*
 * Downloads face models per sku, caches them on disk and loads them, and also takes PixelCopy
 * snapshots of the render views. The active version is fetched once per session and emitted with
 * the sorted skus. loadModelFor checks each sku's cached files against that version, downloads
 * meta data, glTF and assets when needed, and turns each sku into a FilamentConfig. Results go out
 * through a conflated broadcast channel: a success is offered, while any failure closes the
 * channel with the exception and installs a fresh one. Collectors therefore see the error as
 * completion and must collect modelDownloadCompleteFlow again to receive later results.
 */
package com.pelvalia.facecakemanager

import android.content.res.AssetManager
import android.graphics.Bitmap
import android.os.Handler
import android.os.HandlerThread
import android.view.PixelCopy
import android.view.SurfaceView
import android.widget.LinearLayout
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.pelvalia.facecakemanager.diskutils.FileManager
import com.pelvalia.facecakemanager.diskutils.ReadModelConfigFileTask
import com.pelvalia.facecakemanager.gltf.GltfResource
import com.pelvalia.facecakemanager.models.ActiveVersionPayload
import com.pelvalia.facecakemanager.models.FilamentConfig
import com.pelvalia.facecakemanager.networking.DownloadActiveVersionTask
import com.pelvalia.facecakemanager.networking.DownloadAssetTask
import com.pelvalia.facecakemanager.networking.DownloadMetaDataTask
import com.pelvalia.facecakemanager.networking.DownloadModelTask
import com.pelvalia.facecakemanager.parsing.ConfigFileParser
import com.pelvalia.facecakemanager.parsing.MetaDataParser
import com.pelvalia.facecakemanager.snapshot.BitmapStitcher
import com.pelvalia.facecakemanager.snapshot.Snapshot
import com.pelvalia.facecakemanager.textutils.SkuParser
import java.io.File
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.ConflatedBroadcastChannel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.asFlow
import org.json.JSONObject

/**
 * File-private, so it is visible only inside PelvaLiaViewModel.kt.
 */
private const val BROWS_FOLDER = "abh"

internal class PelvaLiaViewModel(
    private val downloadMetaDataTask: DownloadMetaDataTask,
    private val downloadModelTask: DownloadModelTask,
    private val downloadAssetTask: DownloadAssetTask,
    private val downloadActiveVersionTask: DownloadActiveVersionTask,
    private val ioDispatcher: CoroutineDispatcher,
    private val fileManager: FileManager,
    private val metaDataParser: MetaDataParser,
    private val readModelConfigFileTask: ReadModelConfigFileTask,
    private val configFileParser: ConfigFileParser,
    private val skuParser: SkuParser,
    private val bitmapStitcher: BitmapStitcher
) : ViewModel() {

    /**
     * Null until getActiveVersionFromRemote stores a fetched version; nothing resets it during the
     * view model's life.
     */
    private var cachedActiveVersionForSession: Long? = null

    /**
     * Each read wraps whichever channel is current, so a flow obtained before a failure stays tied
     * to the closed channel.
     */
    val modelDownloadCompleteFlow: Flow<List<FilamentConfig>>
        get() = _modelDownloadCompleteChannel.asFlow()

    private var _modelDownloadCompleteChannel = ConflatedBroadcastChannel<List<FilamentConfig>>()

    /**
     * Both flows replay the latest value to new collectors.
     */
    private val _activeVersionFlow = MutableSharedFlow<ActiveVersionPayload>(replay = 1)
    private val _onDownloadStarted =
        MutableSharedFlow<String>(replay = 1)

    val activeVersionFlow: Flow<ActiveVersionPayload>
        get() = _activeVersionFlow

    val onDownloadStarted: Flow<String>
        get() = _onDownloadStarted

    /**
     * Deletes the models folder that the downloads and areAllAssetsCachedFor use, so the next load
     * downloads afresh.
     */
    fun clearCache(applicationCacheDir: File){
        val modelsFolder =  File(applicationCacheDir, "models")
        fileManager.remove(modelsFolder)
    }


    /**
     * Requests the most recent PelvaLia version, fetched once per session and cached afterwards
     */
    fun getActiveVersionFromRemote(skus: List<String>): Job {
        // The sku list is sorted on both paths, so equal sets give equal payloads. If the task
        // returns a null version, nothing is cached and the next call fetches again.
        return viewModelScope.launch(ioDispatcher) {
            val cachedVersionForSession = cachedActiveVersionForSession
            if (cachedVersionForSession != null) {
                // use cached value
                _activeVersionFlow.emit(
                    ActiveVersionPayload(cachedVersionForSession, skus = skus.sorted()))
                return@launch
            }
            cachedActiveVersionForSession = downloadActiveVersionTask.getCacheVersion()
            _activeVersionFlow.emit(ActiveVersionPayload(cachedActiveVersionForSession, skus = skus.sorted()))
        }
    }


    /**
     * Copies every SurfaceView child into its own bitmap of the given size, in child order. All
     * callbacks run on one dedicated handler thread, so the counters need no lock. Once the
     * callbacks reach the child count, the bitmaps are stitched if every copy succeeded, the
     * listener is told, and the thread quits.
     */
    fun createSnapshotFrom(surfaceViewContainer: LinearLayout, viewWidth: Int, viewHeight: Int,
    snapshotResultListener: Snapshot) {
        try {
            val handlerThread = HandlerThread("PixelCopyThread")
            handlerThread.start()

            val numberOfChildren = surfaceViewContainer.childCount
            var numberOfSnapshots = 0
            var successfulNumberOfSnapshots = 0
            val bitmaps = arrayListOf<Bitmap>()

            for (i in 0 until numberOfChildren) {
                val surfaceView = surfaceViewContainer.getChildAt(i) as? SurfaceView
                surfaceView?.let {
                    val bitmap = Bitmap.createBitmap(viewWidth, viewHeight, Bitmap.Config.ARGB_8888)
                    bitmaps.add(bitmap)
                    PixelCopy.request(it, bitmap, {
                        numberOfSnapshots++
                        if (it == PixelCopy.SUCCESS) {
                            successfulNumberOfSnapshots++
                        }

                        if (numberOfSnapshots == numberOfChildren) {
                            if (successfulNumberOfSnapshots == numberOfChildren) {
                                val stitchedBitmap = bitmapStitcher.stitch(bitmaps)
                                if (stitchedBitmap != null) {
                                    snapshotResultListener.onSuccess(stitchedBitmap)
                                } else {
                                    snapshotResultListener.onError()
                                }
                            } else {
                                snapshotResultListener.onError()
                            }
                            handlerThread.quitSafely()
                        }
                    }, Handler(handlerThread.looper))
                }
            }
        } catch (e: Exception) {
            // Any exception while setting up the copies is reported as an error.
            snapshotResultListener.onError()
        }
    }


    /**
     * Whether the active model version has already been fetched during this session
     */
    fun hasCachedCurrentModelVersion(): Boolean {
        return (cachedActiveVersionForSession != null)
    }


    /**
     * Downloads the pelvalia model based on a sku
     * invokes downloads in order: 1. meta data, 2. GLTF and 3. assets in parallel
     */
    internal suspend fun downloadFromCDNAndSaveToLocalDisk(
        sku: String,
        applicationCacheDir: File
    ): Job {
        // Each failing step closes the current channel with its error, replaces the channel, and
        // stops. A success sends nothing on the channel; loadModelFor sends the parsed result. For
        // example, missing meta data ends the job before any model or asset request.
        return viewModelScope.launch(ioDispatcher) {
            _onDownloadStarted.emit(sku)
            // download meta data
            val modelFileName =
                downloadMetaDataTask.downloadAndSaveMetaData(sku, applicationCacheDir)
            if (modelFileName == null) {
                _modelDownloadCompleteChannel.close(
                    ErrorWhileDownloadingAssets(
                        sku,
                        "encountered an error while downloading and saving the meta data. Error Code: 1203"
                    )
                )
                _modelDownloadCompleteChannel = ConflatedBroadcastChannel()
                return@launch
            }

            // get gltf file
            val assetNames =
                downloadModelTask.downloadAndSaveModel(sku, modelFileName, applicationCacheDir)
            if (assetNames == null) {
                _modelDownloadCompleteChannel.close(
                    ErrorWhileDownloadingAssets(
                        sku,
                        "encountered an error while downloading and saving the GLTF model file. Error Code: 1204"
                    )
                )
                _modelDownloadCompleteChannel = ConflatedBroadcastChannel()
                return@launch
            }

            // download assets
            try {
                // Asset downloads run in parallel, and the first failure reaches the catch through
                // awaitAll.
                assetNames.map { assetName ->
                    async {
                        downloadAssetTask.downloadAndSaveAssetsTask(
                            sku,
                            assetName,
                            applicationCacheDir
                        )
                    }
                }.awaitAll()
            } catch (exception: Exception) {
                _modelDownloadCompleteChannel.close(
                    ErrorWhileDownloadingAssets(
                        sku,
                        "encountered an error while downloading and saving the GLTF assets. Error Code: 1205"
                    )
                )
                _modelDownloadCompleteChannel = ConflatedBroadcastChannel()
            }
        }
    }

    /**
     * A sku counts as cached when models/<sku>/android.json exists with a version no older than
     * the current one, the glTF it names exists, and every images and buffers uri in that glTF
     * exists in the same folder. Example: a cached version 5 against a current 6 deletes the sku
     * folder and returns false, so a download follows.
     */
    private fun areAllAssetsCachedFor(
        sku: String,
        applicationCacheDir: File,
        currentModelVersion: Long
    ): Boolean {
        try {
            val metaJSONFile =
                File("${applicationCacheDir.absolutePath}/models/$sku/android.json")
            if (!metaJSONFile.exists()) {
                return false
            }
            val metaDataFileModelVersion = metaDataParser.getCacheVersionFrom(metaJSONFile.readText())
            if (metaDataFileModelVersion < currentModelVersion) {
                val folderToStoreMetaData =
                    File("${applicationCacheDir.absolutePath}/models/$sku")
                fileManager.remove(folderToStoreMetaData)
                return false
            }

            // check for gltf model file, saved under the name its metadata gives
            val modelFilePath = metaDataParser.getGltfUrlFrom(metaJSONFile.readText())
            val modelFile =
                File("${applicationCacheDir.absolutePath}/models/$sku/$modelFilePath")
            if (!modelFile.exists()) {
                return false
            }
            // verify assets are complete
            val modelJSON = modelFile.readText()
            val jsonObject = JSONObject(modelJSON)
            val imagesArray = jsonObject.getJSONArray("images")
            var allAssetsPresent = true
            for (i: Int in 0 until imagesArray.length()) {
                val asset: String =
                    (imagesArray.get(i) as JSONObject).getString("uri")
                if (!File("${applicationCacheDir.absolutePath}/models/$sku/$asset").exists()) {
                    allAssetsPresent = false
                    break
                }
            }
            if (!allAssetsPresent) {
                return false
            }

            // verify buffers are complete
            val buffersArray = JSONObject(modelJSON).getJSONArray("buffers")
            val buffersCount = buffersArray.length()
            allAssetsPresent = true
            for (i: Int in 0 until buffersCount) {
                val asset: String =
                    (buffersArray.get(i) as JSONObject).getString("uri")
                if (!File("${applicationCacheDir.absolutePath}/models/$sku/$asset").exists()) {
                    allAssetsPresent = false
                    break
                }
            }
            if (!allAssetsPresent) {
                return false
            }
        } catch (ex: Exception) {
            // any read or parse failure counts as not cached
            return false
        }
        return true
    }

    /**
     * Returns (config, null) on success, (null, exception) when checking or parsing throws, and
     * (null, null) when the download failed. A failed download is detected by identity: the
     * channel held before the download is no longer current, because the failing step replaced it.
     */
    private suspend fun loadModelFor(
        sku: String,
        assetManager: AssetManager,
        currentModelVersion: Long,
        applicationCacheDir: File
    ): Pair<FilamentConfig?, Exception?> {
        return try {
            // A model missing from the cache, or cached for an older version than the active one,
            // is downloaded first; a failed download closes and replaces the channel with its error.
            if (!areAllAssetsCachedFor(sku, applicationCacheDir, currentModelVersion)) {
                val channel = _modelDownloadCompleteChannel
                downloadFromCDNAndSaveToLocalDisk(sku, applicationCacheDir).join()
                if (channel !== _modelDownloadCompleteChannel) return Pair(null, null)
            }
            Pair(parseSku(sku, assetManager, applicationCacheDir), null)
        } catch (ex: Exception) {
            Pair(null, ex)
        }
    }

    /**
     * Loads all skus in parallel; awaitAll keeps sku order, so the offered list matches skus. The
     * first exception closes the channel. A (null, null) entry means a download already reported
     * its failure, so nothing more is sent. Otherwise every config is offered at once, and a later
     * load replaces the earlier value in the conflated channel.
     */
    suspend fun loadModelFor(skus: List<String>, assetManager: AssetManager, currentModelVersion: Long, applicationCacheDir: File): Job {
        return viewModelScope.launch(ioDispatcher) {
            try {
                val result = skus.map { sku ->
                    async {
                        loadModelFor(sku, assetManager, currentModelVersion, applicationCacheDir)
                    }
                }.awaitAll()

                val firstFailure = result.firstOrNull { it.second != null }
                if (firstFailure != null) {
                    _modelDownloadCompleteChannel.close(firstFailure.second!!)
                    _modelDownloadCompleteChannel = ConflatedBroadcastChannel()
                    return@launch
                }
                // A failed download has already reported its error on the channel.
                if (result.any { it.first == null }) return@launch
                _modelDownloadCompleteChannel.offer(result.mapNotNull { it.first })
            } catch (exception: Exception) {
                _modelDownloadCompleteChannel.close(
                    ErrorWhileDownloadingAssets(
                        skus.joinToString(),
                        "encountered an error while downloading and saving the GLTF assets. Error Code: 1205"
                    )
                )
                _modelDownloadCompleteChannel = ConflatedBroadcastChannel()
            }
        }
    }

    /**
     * Chooses asset paths by the number of '-'-separated parts. With two parts, the first is the
     * type: textures come from abh/brows and the type also picks the skin patch, so t-1 reads
     * abh/brows/color/t-1.png and abh/brows/normal/t-normal.png. With four parts, the second is
     * the type, the folder is abh/<type>s and there is no skin patch, so a-t-b-c uses abh/ts/. Any
     * other count throws.
     */
    private fun parseSku(
        sku: String,
        assetManager: AssetManager,
        applicationCacheDir: File
    ): FilamentConfig {
       return when (sku.split('-').size) {
            2 -> {
                val skuParts = sku.split('-')
                val typeOfSku =  skuParts[0]
               generateGltf(sku, "abh/brows/color/$sku.png", "abh/brows/normal/$typeOfSku-normal.png",
               "abh/brows/occlusion/$typeOfSku-occlusion.png",
                   typeOfSku, assetManager, applicationCacheDir)
            }
            4 -> {
                val skuParts = sku.split('-')
                val typeOfSku =  skuParts[1]
                generateGltf(sku,
                    "abh/${typeOfSku}s/color/$sku.png",
                    "abh/${typeOfSku}s/normal/$typeOfSku-normal.png",
                    "abh/${typeOfSku}s/occlusion/$typeOfSku-occlusion.png",
                    null, assetManager, applicationCacheDir)
            }
            else -> {
                throw CouldNotReadModelConfigFile(
                    sku,
                    "Sku does not exist: $sku"
                )
            }
        }
    }

    private fun generateGltf(sku: String,
                             baseColorPath: String,
                             normalPath: String,
                             occlusionPath: String,
                             skinPatchType: String?, assetManager: AssetManager, applicationCacheDir: File): FilamentConfig {
        // A model downloaded to the cache is loaded from there, with its resources read by name
        // from the same folder. Without one, the bundled face gltf is used.
        val modelFolder = File(applicationCacheDir, "models/$sku")
        // The content of the cached config file, or null when there is none; it also supplies the
        // occluder settings, which stay null without it.
        val config = readModelConfigFileTask.getFileContent(sku, applicationCacheDir)
        val modelFile = config?.let { File(modelFolder, metaDataParser.getGltfUrlFrom(it)) }
        val gltf = modelFile?.readBytes() ?: readAsset("abh/gltf/fm.gltf", assetManager)
        // The shared face gltf names exactly these four resources. They are redirected to the
        // sku's textures, and any other name throws; a cached model reads any name from its folder.
        val gltfResource = GltfResource(gltf) {
            if (modelFile != null) File(modelFolder, it).readBytes() else when (it) {
                "fm.bin" -> {
                    readAsset("abh/gltf/fm.bin", assetManager)
                }
                "face_baseColor.png" -> {
                    readAsset(baseColorPath, assetManager)
                }
                "face_normal.png" -> {
                    readAsset(normalPath, assetManager)
                }
                "face_occlusionRoughnessMetallic.png" -> {
                    readAsset(occlusionPath, assetManager)
                }
                else -> {
                    throw CouldNotReadModelConfigFile(
                        sku,
                        "Can't find asset $it for sku: $sku"
                    )
                }
            }
        }

        // Built only for skus that carry a skin patch type. Every resource comes from
        // abh/skinpatch, except sp-color.png, which is swapped for the type's own color texture.
        val skinPatchGLTFResource = skinPatchType?.let { type ->
            val skinPatchGltf = readAsset("abh/skinpatch/b.gltf", assetManager)
            GltfResource(skinPatchGltf) {
                if (it == "sp-color.png")
                    readAsset("abh/skinpatch/sp-color-${type}.png", assetManager)
                else
                    readAsset("abh/skinpatch/$it", assetManager)

            }
        }

        return FilamentConfig(sku, gltfResource, skinPatchGLTFResource, config?.let { configFileParser.parseForOccluderSettings(it) })
    }

    /**
     * Reads the whole asset into memory; a missing path throws from open.
     */
    private fun readAsset(path: String, assetManager: AssetManager): ByteArray {
        val stream = assetManager.open(path)
        return stream.readBytes()
    }
}
