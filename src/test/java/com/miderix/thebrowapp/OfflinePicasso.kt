package com.miderix.thebrowapp

import com.squareup.picasso.Downloader
import com.squareup.picasso.Picasso
import okhttp3.Request
import org.robolectric.RuntimeEnvironment
import java.io.IOException

/** Picasso as the app gets it (its provider runs before the app), but offline: every image download fails, so views show their placeholders. */
fun offlinePicasso() {
    val offline = object : Downloader {
        override fun load(request: Request) = throw IOException("offline: ${request.url()}")
        override fun shutdown() {}
    }
    try {
        Picasso.setSingletonInstance(Picasso.Builder(RuntimeEnvironment.getApplication()).downloader(offline).build())
    } catch (alreadySet: IllegalStateException) {
    }
}
