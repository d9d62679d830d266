package com.miderix.thebrowapp

import android.os.Looper
import org.junit.After
import org.koin.core.context.stopKoin
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Each Robolectric test creates the real App, which starts Koin: stop it and clear the stand-ins' inputs after each test. */
abstract class AppTestBase {
    @After
    fun stopApp() {
        stopKoin()
        listOf("thebrowapp.camera.input", "thebrowapp.firestore.dir", "thebrowapp.remoteconfig.file", "facecake.cdn.url")
            .forEach { System.clearProperty(it) }
    }

    /** Runs the main looper for [seconds] of clock time (animations, posted work). */
    protected fun idle(seconds: Long = 1) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))
}
