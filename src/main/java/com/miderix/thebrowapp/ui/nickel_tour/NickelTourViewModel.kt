/*
 * Supplies an intro tour of five screens and the playback events that go with it. On construction
 * it posts the list of screen contents for the view to render. Later calls from the view turn into
 * event streams that the view observes to pause or play video, resume from the last position, or
 * move to the next screen. The onboarding flag is written to shared preferences.
 */
package com.miderix.thebrowapp.ui.nickel_tour

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.miderix.thebrowapp.R
import com.miderix.thebrowapp.common.SingleLiveEvent
import com.miderix.thebrowapp.common.helpers.SharedPreferencesManager
import com.miderix.thebrowapp.data.NickelTourScreen
import com.miderix.thebrowapp.data.livedata.VideoAction
import com.miderix.thebrowapp.ui.base.BaseViewModel

class NickelTourViewModel : BaseViewModel() {

    /**
     * Lazy, so the Koin lookup runs on first use rather than during construction.
     */
    private val sharedPreferencesManager by lazy {
        getKoin().get<SharedPreferencesManager>()
    }

    private val shouldPlayFromLastPositionLiveData = SingleLiveEvent<Unit>()
    private val nextScreenLiveData = SingleLiveEvent<Unit>()
    private val videoControlLiveData = SingleLiveEvent<VideoAction>()
    private val nickelLiveData = MutableLiveData<ArrayList<NickelTourScreen>>()

    fun shouldPlayFromLastPosition(): LiveData<Unit> = shouldPlayFromLastPositionLiveData

    fun nextScreen(): LiveData<Unit> = nextScreenLiveData

    fun videoControl(): LiveData<VideoAction> = videoControlLiveData

    fun nickelTour(): LiveData<ArrayList<NickelTourScreen>> = nickelLiveData

    init {
        // postValue hands the list to the main thread later, so a view that starts observing
        // afterwards still gets this retained list.
        nickelLiveData.postValue(ArrayList<NickelTourScreen>().apply {
            // The first screen passes null for its image plus an extra 0. The other four leave out
            // that last argument and use its default.
            add(NickelTourScreen(R.string.nickel_tour_title_1, R.string.nickel_tour_msg_1, null, 0))
            add(
                NickelTourScreen(
                    R.string.nickel_tour_title_2,
                    R.string.nickel_tour_msg_2,
                    R.drawable.ic_nickel_2
                )
            )
            add(
                NickelTourScreen(
                    R.string.nickel_tour_title_3,
                    R.string.nickel_tour_msg_3,
                    R.drawable.ic_nickel_3
                )
            )
            add(
                NickelTourScreen(
                    R.string.nickel_tour_title_4,
                    R.string.nickel_tour_msg_4,
                    R.drawable.ic_nickel_4
                )
            )
            add(
                NickelTourScreen(
                    R.string.nickel_tour_title_5,
                    R.string.nickel_tour_msg_5,
                    R.drawable.ic_nickel_5
                )
            )
        })
    }


    /**
     * Holds five analytics string ids, the same count as the posted tour list.
     */
    val screens = arrayListOf(
        R.string.analytics_nickel_tour_gr,
        R.string.analytics_nickel_tour_fa,
        R.string.analytics_nickel_tour_mirror,
        R.string.analytics_nickel_tour_mastery,
        R.string.analytics_nickel_tour_quiz
    )


    fun setOnBoardingUsed() {
        // Persists the flag; nothing in this class reads it back.
        sharedPreferencesManager.onBoardingWasUsed = true
    }

    fun playFromLastPosition() {
        shouldPlayFromLastPositionLiveData.call()
    }

    fun pauseVideo() {
        // Because postValue is used, two calls in a row before the main thread runs deliver only
        // the later action.
        videoControlLiveData.postValue(VideoAction.Pause)
    }

    fun playVideo() {
        videoControlLiveData.postValue(VideoAction.Play)
    }

    fun videoEnded() {
        // A finished video moves the tour on by signalling observers rather than changing screens
        // here.
        nextScreenLiveData.call()
    }

}
