/*
 * A popup window for media controls: a seek bar, a play/pause button, and elapsed and total time
 * labels. The owner sets the four lambda properties to react to seek gestures and play clicks. It
 * pushes duration, position, button state and enablement in through the setters. Positions are in
 * milliseconds, while both labels show whole seconds. setMaxProgress has to run before
 * setProgress, because setProgress drops any value above the current maximum.
 */
package com.miderix.thebrowapp.views

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.PopupWindow
import android.widget.SeekBar
import android.widget.SeekBar.OnSeekBarChangeListener
import android.widget.TextView
import com.miderix.thebrowapp.R
import com.miderix.thebrowapp.common.helpers.formatDuration

class PlayerControlsPopupWindow(private val context: Context) : PopupWindow(
    View.inflate(context, R.layout.layout_youtube_player_controls, null),
    ViewGroup.LayoutParams.MATCH_PARENT,
    ViewGroup.LayoutParams.WRAP_CONTENT
), OnSeekBarChangeListener {

    enum class PlayPauseButtonState {
        PLAY,
        PAUSE
    }

    private val seekBar: SeekBar
    private val playPauseButton: ImageView
    private val elapsedTime: TextView
    private val totalTime: TextView

    private var isEnabled = false

    var seekBarStartTrackingTouch : () -> Unit = {}
    var seekBarProgressChange : (progress: Int) -> Unit = {} //note: progress is in MILLISECONDS
    var seekBarStopTrackingTouch : () -> Unit = {}

    var onPlayClick : () -> Unit = {}

    private var playPauseButtonState : PlayPauseButtonState = PlayPauseButtonState.PAUSE

    init {
            // Not focusable, so the popup does not take focus from the window beneath it while its
            // own views still receive touches.
            isFocusable = false
            isTouchable = true
            animationStyle = R.style.YoutubePlayerControlsAnimation
            seekBar = contentView.findViewById(R.id.seekbar)
            seekBar.setOnSeekBarChangeListener(this)
            playPauseButton = contentView.findViewById(R.id.playPauseBtn)
            playPauseButton.setOnClickListener {
                onPlayClick()
            }
            elapsedTime = contentView.findViewById(R.id.elapsedTime)
            totalTime = contentView.findViewById(R.id.totalTime)
    }

    fun setMaxProgress(milliseconds: Int) {
        seekBar.max = milliseconds
        // Integer division drops the remainder; for example, 90500 ms is shown as 90 seconds.
        totalTime.text = (milliseconds / 1000).formatDuration(context)
    }

    fun setPlayPauseButtonState(state: PlayPauseButtonState) {
        when (state) {
            PlayPauseButtonState.PLAY -> {
                // PLAY clears and PAUSE sets the button's activated state; nothing else on the
                // button changes.
                playPauseButton.isActivated = false
            }
            PlayPauseButtonState.PAUSE -> {
                playPauseButton.isActivated = true
            }
        }
        playPauseButtonState = state
    }

    fun setProgress(milliseconds: Int) {
        // Out-of-range values are ignored, not clamped: with max 60000, setProgress(61000) leaves
        // the bar where it was.
        if (milliseconds < 0 || milliseconds > seekBar.max) return
        seekBar.progress = milliseconds
    }

    fun setEnabled(isEnabled: Boolean) {
        this.isEnabled = isEnabled
        playPauseButton.isEnabled = isEnabled
        seekBar.isEnabled = isEnabled
    }

    override fun onProgressChanged(
        seekBar: SeekBar?,
        progress: Int,
        fromUser: Boolean
    ) {
        // Runs for programmatic and user changes alike, so the elapsed label follows setProgress
        // too; only user drags reach seekBarProgressChange.
        elapsedTime.text = (progress / 1000).formatDuration(context)
        if (fromUser) seekBarProgressChange(progress)
    }

    override fun onStartTrackingTouch(seekBar: SeekBar?) {
        seekBarStartTrackingTouch()
    }

    override fun onStopTrackingTouch(seekBar: SeekBar) {
        seekBarStopTrackingTouch()
    }
}
