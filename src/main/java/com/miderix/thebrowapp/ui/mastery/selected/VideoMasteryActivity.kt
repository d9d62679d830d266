/*
 * Fixes the mastery list item type to Video and supplies a lazily built video adapter whose tap
 * callback opens the player through videoClick.
 */
package com.miderix.thebrowapp.ui.mastery.selected

import com.miderix.thebrowapp.adapters.MasteryDelegationAdapter
import com.miderix.thebrowapp.adapters.VideoVerticalDelegationAdapter
import com.miderix.thebrowapp.data.model.recreation.Video

abstract class VideoMasteryActivity : VerticalMasteryActivity<Video>() {

    override val listAdapter: MasteryDelegationAdapter<Video> by lazy {
        VideoVerticalDelegationAdapter { videoId, videoName -> videoClick(videoId, videoName) }
    }
}
