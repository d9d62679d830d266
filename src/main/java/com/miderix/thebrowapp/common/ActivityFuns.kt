package com.miderix.thebrowapp.common

import android.app.Activity
import android.app.Dialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.provider.Settings
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.Toast

import androidx.annotation.LayoutRes
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.FileProvider
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.transition.Fade
import androidx.transition.Slide
import androidx.transition.TransitionManager.beginDelayedTransition
import androidx.transition.TransitionSet

import com.miderix.thebrowapp.R

import java.io.File

/**
 * Transparent window so only the layout shows. It cannot be cancelled, so the caller must dismiss
 * it. Setting ownerActivity lets safeToDismiss check it.
 */
fun Activity.showLoaderDialog(layoutId: Int) = Dialog(this).apply {
    window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
    setContentView(layoutId)
    ownerActivity = this@showLoaderDialog
    setCancelable(false)
    show()
}

/**
 * This is a method to open app settings screen
 * @receiver the Context object
 * @return Unit
 */
fun Context.openAppSettings() {
    Intent(
        Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
        Uri.fromParts("package", packageName, null)
    ).apply {
        // NO_HISTORY keeps the settings screen off the back stack once the user leaves it.
        flags = (Intent.FLAG_ACTIVITY_NO_HISTORY
                or Intent.FLAG_ACTIVITY_CLEAR_TOP)
    }.also { startActivity(it) }
}

/**
 * checks using the dialog do we need to dismiss it or not
 * @receiver dialog
 * @return true dismiss it false do not dismiss it
 */
fun Dialog?.safeToDismiss(): Boolean =
    this?.ownerActivity?.let {
        // Dismissing while the owner is finishing or destroyed can throw. A null dialog or owner
        // also gives false.
        !(it.isDestroyed || it.isFinishing)
    } ?: false

/**
 * This is an extension to finish the current activity with a result
 * @param resultCode Int
 * @param data Intent?
 */
fun Activity.finishActivity(resultCode: Int = Activity.RESULT_OK, data: Intent? = null) {
    // The result is set before finish so the caller receives it.
    setResult(resultCode, data)
    finish()
}

//<----------------------------------------< Message handling >---------------------------------------->

/**
 * This method shows using toast a message
 * @receiver the current activity
 * @param msg it is Int or String which has got the message and is showed using toast
 * @return unit
 */
fun Activity.showToastMessage(msg: Any) {

    // An Int is read as a string resource id; any other type falls back to the general error text.
    val message = when (msg) {
        is Int -> getString(msg)
        is String -> msg
        else -> getString(R.string.error_general)
    }

    // Toasts must be shown on the UI thread, so this can be called from any thread.
    runOnUiThread {
        Toast.makeText(this, message, Toast.LENGTH_SHORT)
            .show()
    }
}

//<---------------------------------------< End of Message handling >--------------------------------------->

//<---------------------------------------< FRAGMENT MANAGER ACTION HANDLING>--------------------------------------->

/**
 * Add a fragment to FragmentManager
 * @receiver FragmentManager on which the fragment is added
 * @param layoutRes  @LayoutRes id of the layout where fragment will reside
 * @param fragment Fragment that has to be added
 * @return Unit
 */
fun FragmentManager.addFragment(
    @LayoutRes layoutRes: Int,
    fragment: Fragment
) {
    // Adding a fragment that is already added would throw; commitNow applies the add at once.
    if (!fragments.contains(fragment)) {
        beginTransaction().add(layoutRes, fragment).commitNow()
    }
}


/**
 * This clears all the fragments from FragmentManager
 * @receiver FragmentManager
 * @return Unit
 */
fun FragmentManager.clearFragments() = beginTransaction().run {
    // All removals go into one transaction, committed synchronously.
    fragments.forEach {
        remove(it)
    }
    commitNow()
}



//<---------------------------------------< ADDITIONAL VIEW INTERFACE IMPLEMENTATIONS >--------------------------------------->

/**
 * This an extension to show or hide a view
 * @receiver View, visibility
 */
fun View.setVisible(isVisible: Boolean) {
    visibility = if (isVisible) {
        View.VISIBLE
    } else {
        View.GONE
    }
}

/**
 * This function is a slight modification of hiding keyboard.
 * If you need to use it in an fragment, use activity.hideKeyboard()
 * @receiver Activity
 * @return Unit
 */
fun Activity.hideKeyboard() {
    val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    var view: View? = currentFocus
    // A fresh View has a null window token, so with no focus this may hide nothing.
    if (view == null) view = View(this)
    imm.hideSoftInputFromWindow(view.windowToken, 0)
}


/**
 * This an extension that takes a link / uri that is to be opened on the particular link
 * @receiver Context
 * @param url String
 * @return Unit
 */
fun Context.openLink(url: String) {
    // Wrapped in a chooser with an empty title, so the user picks the handling app.
    Intent.createChooser(
        Intent(
            Intent.ACTION_VIEW,
            Uri.parse(url)
        ), ""
    ).also {
        startActivity(it)
    }
}


//<-------------------------------------< POPUP HANDLING >------------------------------------------>

fun Activity.displayInformativePopUp(
    rootView: ViewGroup = findViewById<FrameLayout>(R.id.popUpRoot),
    visible: Boolean
) {
    // The progress bar restarts from zero on every show or hide.
    findViewById<ProgressBar>(R.id.progressBar).setProgress(0)
    // Transitions must begin before the visibility changes below for them to animate: a slide for
    // the pop-up and a fade for the overlay, in one set, as a root takes only one pending transition.
    beginDelayedTransition(rootView, TransitionSet()
        .addTransition(Slide(Gravity.TOP).apply { addTarget(findViewById<ConstraintLayout>(R.id.popUp)) })
        .addTransition(Fade().apply { addTarget(findViewById<View>(R.id.popUpOverlay)) }))
    findViewById<ConstraintLayout>(R.id.popUp).isVisible = visible
    findViewById<View>(R.id.popUpOverlay).isVisible = visible
}

fun displayTutorialPopUp(
    rootView: ViewGroup,
    viewToAdd: View,
    visible: Boolean
) {
    beginDelayedTransition(rootView, Slide(Gravity.TOP).apply { addTarget(viewToAdd) })
    // The overlay fades over 500 ms while the pop-up slides.
    val alpha = if (visible) 1f else 0f
    viewToAdd.findViewById<View>(R.id.tutorialPopUpOverlay).animate().alpha(alpha).setDuration(500).start()
    viewToAdd.isVisible = visible
}

fun Activity.shareImage(file: File) {

    // This throws for a file outside the provider's paths, even before exists is checked.
    val uriFile = FileProvider.getUriForFile(this, this.packageName, file)

    if (file.exists()) {
        val shareIntent = Intent()
        shareIntent.action = Intent.ACTION_SEND
        shareIntent.type = "image/*"
        // Lets the receiving app read the content URI.
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        shareIntent.putExtra(Intent.EXTRA_STREAM, uriFile)
        try {
            // A missing share target is silently ignored.
            startActivity(Intent.createChooser(shareIntent, ""))
        } catch (e: ActivityNotFoundException) {
        }
    }
}
