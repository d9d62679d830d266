/*
 * Builds the networking, parsing, disk, math and snapshot objects used by the manager and view
 * model, handing each implementation the collaborators it needs through static provider functions.
 * Every provider except provideIoCoroutineDispatcher constructs new instances on each call, so
 * nothing is shared or cached between callers. The environment field is read whenever a base URL
 * is built, so it must be set before any service, task or view model is provided. Objects that
 * were already created keep the URL they were built with.
 */
package com.pelvalia.facecakemanager.dependency

import android.opengl.EGLContext

import com.pelvalia.facecakemanager.FCView
import com.pelvalia.facecakemanager.PelvaLiaManager
import com.pelvalia.facecakemanager.PelvaLiaViewModel
import com.pelvalia.facecakemanager.diskutils.FileManager
import com.pelvalia.facecakemanager.diskutils.FileManagerImpl
import com.pelvalia.facecakemanager.diskutils.ReadModelConfigFileTask
import com.pelvalia.facecakemanager.diskutils.ReadModelConfigFileTaskImpl
import com.pelvalia.facecakemanager.licensing.FCEnvironment
import com.pelvalia.facecakemanager.licensing.LicenseChecker
import com.pelvalia.facecakemanager.licensing.LicenseCheckerImpl
import com.pelvalia.facecakemanager.mathutils.MathUtils
import com.pelvalia.facecakemanager.mathutils.MathUtilsImpl
import com.pelvalia.facecakemanager.networking.ActiveVersionApi
import com.pelvalia.facecakemanager.networking.ActiveVersionApiImpl
import com.pelvalia.facecakemanager.networking.ActiveVersionSvc
import com.pelvalia.facecakemanager.networking.BaseUrlProvider
import com.pelvalia.facecakemanager.networking.BaseUrlProviderImpl
import com.pelvalia.facecakemanager.networking.DownloadActiveVersionTask
import com.pelvalia.facecakemanager.networking.DownloadActiveVersionTaskImpl
import com.pelvalia.facecakemanager.networking.DownloadAssetTask
import com.pelvalia.facecakemanager.networking.DownloadAssetTaskImpl
import com.pelvalia.facecakemanager.networking.DownloadMetaDataTask
import com.pelvalia.facecakemanager.networking.DownloadMetaDataTaskImpl
import com.pelvalia.facecakemanager.networking.DownloadModelTask
import com.pelvalia.facecakemanager.networking.DownloadModelTaskImpl
import com.pelvalia.facecakemanager.networking.GltfMetaDataApi
import com.pelvalia.facecakemanager.networking.GltfMetaDataApiImpl
import com.pelvalia.facecakemanager.networking.GltfMetaDataSvc
import com.pelvalia.facecakemanager.networking.GltfModelApi
import com.pelvalia.facecakemanager.networking.GltfModelApiImpl
import com.pelvalia.facecakemanager.networking.GltfModelSvc
import com.pelvalia.facecakemanager.parsing.ConfigFileParser
import com.pelvalia.facecakemanager.parsing.ConfigFileParserImpl
import com.pelvalia.facecakemanager.parsing.GltfParserImpl
import com.pelvalia.facecakemanager.parsing.MetaDataParser
import com.pelvalia.facecakemanager.parsing.MetaDataParserImpl
import com.pelvalia.facecakemanager.snapshot.BitmapStitcher
import com.pelvalia.facecakemanager.snapshot.BitmapStitcherImpl
import com.pelvalia.facecakemanager.textutils.SkuParser
import com.pelvalia.facecakemanager.textutils.SkuParserImpl

import java.util.concurrent.TimeUnit

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers

import okhttp3.OkHttpClient

import retrofit2.Retrofit

/**
 * Has no instance state, and all providers live in the companion object.
 */
internal class DependencyFactory {

    companion object {
        /**
         * Mutable and global to the process, and defaults to PROD. Only provideBaseUrlProvider
         * reads it, so it decides the base URL of every Retrofit service created after it is set.
         */
        var environment: FCEnvironment = FCEnvironment.PROD

        fun provideFileManager(): FileManager {
            return FileManagerImpl()
        }

        fun provideLicenseChecker(): LicenseChecker {
            return LicenseCheckerImpl()
        }

        /**
         * Returns the concrete GltfParserImpl type, while the other parser providers return
         * interfaces.
         */
        fun provideGltfParser(): GltfParserImpl {
            return GltfParserImpl()
        }

        fun provideMetaDataParser(): MetaDataParser {
            return MetaDataParserImpl()
        }

        fun provideSkuParser(): SkuParser {
            return SkuParserImpl()
        }

        /**
         * Each call builds a new provider that captures environment as it is at that moment.
         */
        fun provideBaseUrlProvider(): BaseUrlProvider {
            return BaseUrlProviderImpl(environment)
        }

        /**
         * The read, write and connect timeouts are each 90 seconds. Each call builds a separate
         * client with its own connection pool and dispatcher.
         */
        fun provideOkHttpClient(): OkHttpClient {
            return OkHttpClient.Builder()
                .readTimeout(90, TimeUnit.SECONDS)
                .writeTimeout(90, TimeUnit.SECONDS)
                .connectTimeout(90, TimeUnit.SECONDS)
                .build()
        }

        /**
         * Retrofit generates the ActiveVersionSvc implementation bound to this base URL, and
         * Retrofit.Builder.baseUrl throws if the URL does not end with a slash. No converter
         * factory is added, so the service is limited to Retrofit's built-in body types.
         */
        fun provideActiveVersionSvc(): ActiveVersionSvc {
            val baseUrlProvider = provideBaseUrlProvider()
            val okHttpClient = provideOkHttpClient()
            return Retrofit.Builder()
                .baseUrl(baseUrlProvider.getBaseUrl())
                .client(okHttpClient)
                .build()
                .create(ActiveVersionSvc::class.java)
        }

        /**
         * Built the same way as provideActiveVersionSvc, with its own client and Retrofit
         * instance.
         */
        fun provideGltfModelSvc(): GltfModelSvc {
            val baseUrlProvider = provideBaseUrlProvider()
            val okHttpClient = provideOkHttpClient()
            return Retrofit.Builder()
                .baseUrl(baseUrlProvider.getBaseUrl())
                .client(okHttpClient)
                .build()
                .create(GltfModelSvc::class.java)
        }

        /**
         * Built the same way again, for the metadata service.
         */
        fun provideGltfMetaDataSvc(): GltfMetaDataSvc {
            val baseUrlProvider = provideBaseUrlProvider()
            val okHttpClient = provideOkHttpClient()
            return Retrofit.Builder()
                .baseUrl(baseUrlProvider.getBaseUrl())
                .client(okHttpClient)
                .build()
                .create(GltfMetaDataSvc::class.java)
        }

        /**
         * Each API wrapper pulls the chain environment, then base URL, then client, then Retrofit
         * service, so each API gets its own network stack.
         */
        fun provideActiveVersionApi(): ActiveVersionApi {
            val activeVersionSvc = provideActiveVersionSvc()
            return ActiveVersionApiImpl(activeVersionSvc)
        }

        fun provideGltfModelApi(): GltfModelApi {
            val modelSvc = provideGltfModelSvc()
            return GltfModelApiImpl(modelSvc)
        }

        fun provideGltfMetaDataApi(): GltfMetaDataApi {
            val metaDataSvc = provideGltfMetaDataSvc()
            return GltfMetaDataApiImpl(metaDataSvc)
        }

        fun provideDownloadActiveVersionTask(): DownloadActiveVersionTask {
            val activeVersionApi = provideActiveVersionApi()
            return DownloadActiveVersionTaskImpl(activeVersionApi)
        }

        /**
         * This task gets its own FileManager and MetaDataParser, separate from the ones the view
         * model receives directly.
         */
        fun provideDownloadMetaDataTask(): DownloadMetaDataTask {
            val metaDataApi = provideGltfMetaDataApi()
            val fileManager = provideFileManager()
            val metaDataParser = provideMetaDataParser()
            return DownloadMetaDataTaskImpl(metaDataApi, fileManager, metaDataParser)
        }

        /**
         * Like provideDownloadAssetTask below, this builds its own GltfModelApi, so the two tasks
         * never share a service or client.
         */
        fun provideDownloadModelTask(): DownloadModelTask {
            val modelApi = provideGltfModelApi()
            val fileManager = provideFileManager()
            val gltfParser = provideGltfParser()
            return DownloadModelTaskImpl(modelApi, fileManager, gltfParser)
        }

        fun provideDownloadAssetTask(): DownloadAssetTask {
            val modelApi = provideGltfModelApi()
            val fileManager = provideFileManager()
            return DownloadAssetTaskImpl(modelApi, fileManager)
        }

        /**
         * Dispatchers.IO is a shared pool, so this returns the same object every time, unlike the
         * other providers.
         */
        fun provideIoCoroutineDispatcher(): CoroutineDispatcher {
            return Dispatchers.IO
        }

        fun provideReadModelConfigFileTask(): ReadModelConfigFileTask {
            return ReadModelConfigFileTaskImpl()
        }

        /**
         * A fresh MathUtils is created for each parser.
         */
        fun provideConfigFileParser(): ConfigFileParser {
            val mathUtils = provideMathUtils()
            return ConfigFileParserImpl(mathUtils)
        }

        /**
         * The view and EGL context come from the caller and are passed through unchanged, and
         * nothing is cached.
         */
        fun providePelvaLiaManager(fcView: FCView, eglContext: EGLContext): PelvaLiaManager {
            return PelvaLiaManager(fcView, eglContext)
        }

        fun provideMathUtils(): MathUtils {
            return MathUtilsImpl()
        }

        fun provideBitmapStitcher(): BitmapStitcher {
            return BitmapStitcherImpl()
        }

        /**
         * Builds the whole graph in one call. Counting the providers above, one view model gets
         * four OkHttpClients, four Retrofit instances, four FileManagers and two MetaDataParsers:
         * the metadata, model, asset and active-version tasks each bring a client, and the first
         * three each bring a FileManager.
         */
        fun providePelvaLiaViewModel(): PelvaLiaViewModel {
            return PelvaLiaViewModel(
                downloadMetaDataTask = provideDownloadMetaDataTask(),
                downloadModelTask = provideDownloadModelTask(),
                downloadAssetTask = provideDownloadAssetTask(),
                fileManager = provideFileManager(),
                downloadActiveVersionTask = provideDownloadActiveVersionTask(),
                metaDataParser = provideMetaDataParser(),
                readModelConfigFileTask = provideReadModelConfigFileTask(),
                configFileParser = provideConfigFileParser(),
                skuParser = provideSkuParser(),
                bitmapStitcher = provideBitmapStitcher(),
                ioDispatcher = provideIoCoroutineDispatcher()
            )
        }
    }
}
