/*
 * Base screen for mastery lists: onCreate sets up the toolbar with the subclass title and wires a
 * vertical RecyclerView to the subclass adapter, with transparent dividers for spacing. Subclasses
 * supply titleRes and listAdapter, must call super.onCreate before using linearLayoutManager, and
 * route item taps through videoClick, which opens the player with the video id and name.
 */
package com.miderix.thebrowapp.ui.mastery.selected

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.View
import androidx.annotation.StringRes
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.recyclerview.widget.LinearLayoutManager
import com.miderix.thebrowapp.R
import com.miderix.thebrowapp.adapters.MasteryDelegationAdapter
import com.miderix.thebrowapp.common.Constants
import com.miderix.thebrowapp.common.helpers.getThemeColor
import com.miderix.thebrowapp.data.model.Mastery
import com.miderix.thebrowapp.ui.base.BaseActivity
import com.miderix.thebrowapp.ui.mastery.MasteryViewModel
import com.miderix.thebrowapp.ui.player.PlayerActivity
import com.miderix.thebrowapp.views.divider.HorizontalDividerItemDecoration
import kotlinx.android.synthetic.main.activity_mastery_vertical.*
import org.koin.androidx.viewmodel.ext.android.viewModel

abstract class VerticalMasteryActivity<T : Mastery> : BaseActivity<MasteryViewModel>(R.layout.activity_mastery_vertical) {

    /**
     * Assigned only in onCreate, so subclasses may use it only after super.onCreate returns.
     */
    protected lateinit var linearLayoutManager: LinearLayoutManager
    override val viewModel: MasteryViewModel by viewModel()

    override val rootView: View
        get() = findViewById<CoordinatorLayout>(R.id.rootView)

    @get:StringRes
    protected abstract val titleRes: Int
    /**
     * Read once in onCreate when it is attached to the list, so it must be ready by then.
     */
    protected abstract val listAdapter: MasteryDelegationAdapter<T>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        toolbar.setNavigationOnClickListener { onBackPressed() }
        toolbar.navigationIcon?.setTint(this.getThemeColor(R.attr.colorAccent))
        toolbar.setTitle(titleRes)

        linearLayoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        list.apply {
            layoutManager = linearLayoutManager
            adapter = listAdapter
            // A transparent divider sized by small_margin acts as a gap between rows rather than a
            // visible line.
            addItemDecoration(HorizontalDividerItemDecoration.Builder(this@VerticalMasteryActivity)
                    .color(Color.TRANSPARENT)
                    .sizeResId(R.dimen.small_margin)
                    .build())

            setHasFixedSize(true)
        }
    }

    override fun onResume() {
        super.onResume()
        trackScreen(R.string.analytics_mastery_list)
    }

    /**
     * Passes both values as extras under VIDEO_KEY and VIDEO_NAME for PlayerActivity to read.
     */
    protected fun videoClick(videoId: String, videoName: String) {
        val intent = Intent(this, PlayerActivity::class.java).apply {
            putExtra(Constants.VIDEO_KEY, videoId)
            putExtra(Constants.VIDEO_NAME, videoName)
        }
        startActivity(intent)
    }
}
