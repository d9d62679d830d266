/*
 * Builds, on first read, an ExoPlayer progressive media source that plays the tutorial video
 * bundled in the app's raw resources. The lazy delegate keeps that source, so every later read of
 * mediaSource returns the same object.
 */
package com.miderix.thebrowapp.ui.face_analysis.tutorial

import com.miderix.thebrowapp.R
import com.miderix.thebrowapp.ui.base.BaseViewModel
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.upstream.DataSource
import com.google.android.exoplayer2.upstream.RawResourceDataSource

class TutorialHowToViewModel : BaseViewModel() {
    val mediaSource: MediaSource by lazy {
        // The raw-resource URI lets RawResourceDataSource open the video by resource id rather
        // than by file path.
        val uri = RawResourceDataSource.buildRawResourceUri(R.raw.face_analysis_tutorial_video)
        val item = MediaItem.fromUri(uri)

        // The factory always hands out this one data source instance
        val rawResourceDataSource = RawResourceDataSource(app)
        val dataSourceFactory = DataSource.Factory { rawResourceDataSource }
        ProgressiveMediaSource.Factory(dataSourceFactory)
                .createMediaSource(item)
    }
}
