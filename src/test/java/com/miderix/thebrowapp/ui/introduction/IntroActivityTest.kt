/*
 * Checks the Continue button of IntroFaceAnalysisActivity and IntroRecreationActivity in each
 * camera permission state. The shadow application grants or denies CAMERA, and
 * onRequestPermissionsResult is called by hand with the answer. A grant leads to
 * FaceAnalysisActivity, or to RecreateActivity started for result with the technique id passed on.
 * A denial leads either to the dashboard plus a stored flag, or to a dialog whose title and button
 * depend on whether the package manager reports that a rationale should be shown.
 */
package com.miderix.thebrowapp.ui.introduction

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.view.View
import org.robolectric.RuntimeEnvironment
import com.miderix.thebrowapp.AppTestBase
import com.miderix.thebrowapp.R
import com.miderix.thebrowapp.common.helpers.PermissionManager
import com.miderix.thebrowapp.common.helpers.SharedPreferencesManager
import com.miderix.thebrowapp.ui.dashboard.DashboardActivity
import com.miderix.thebrowapp.ui.face_analysis.FaceAnalysisActivity
import com.miderix.thebrowapp.ui.recreate.RecreateActivity
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

/** The intros' Continue goes through the camera permission: granted goes on, denied goes to the Dashboard or the rationale dialog. */
@RunWith(RobolectricTestRunner::class)
class IntroActivityTest : AppTestBase() {
    /**
     * A getter, so each use gets the current test's application.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * The one-permission array that requests are compared with and that results are fed back with.
     */
    private val camera = arrayOf(Manifest.permission.CAMERA)

    @Test
    fun faceAnalysisIntroWithCameraGoesToFaceAnalysis() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        val intro = Robolectric.buildActivity(IntroFaceAnalysisActivity::class.java).setup().get()
        intro.findViewById<View>(R.id.continueBtn).performClick()
        assertEquals(FaceAnalysisActivity::class.java.name, shadowOf(intro).nextStartedActivity.component?.className)
        assertTrue(intro.isFinishing)
    }

    @Test
    fun faceAnalysisIntroDeniedGoesToDashboardAndIsRemembered() {
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA)
        val intro = Robolectric.buildActivity(IntroFaceAnalysisActivity::class.java).setup().get()
        intro.findViewById<View>(R.id.continueBtn).performClick()
        // The request is read back so the result can be fed with its own request code, answered as
        // denied.
        val request = shadowOf(intro).lastRequestedPermission
        assertArrayEquals(camera, request.requestedPermissions)
        intro.onRequestPermissionsResult(request.requestCode, camera, intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals(DashboardActivity::class.java.name, shadowOf(intro).nextStartedActivity.component?.className)
        assertTrue(intro.isFinishing)
        // The denial is remembered in the preferences file named after the package, with the
        // permission name as the key.
        assertTrue(app.getSharedPreferences(app.packageName, 0).getBoolean(Manifest.permission.CAMERA, false))
    }

    @Test
    fun recreationIntroGrantedForwardsTechniqueToMirror() {
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA)
        val intent = Intent(app, IntroRecreationActivity::class.java).putExtra("technique_id", "1-2-3")
        val intro = Robolectric.buildActivity(IntroRecreationActivity::class.java, intent).setup().get()
        // The recreation intro marks itself as shown once it is set up, before Continue is tapped.
        assertTrue(SharedPreferencesManager(app).mirrorIntroShown)
        intro.findViewById<View>(R.id.continueBtn).performClick()
        // Granted in the shadow before the result arrives, so a fresh permission check agrees with
        // the GRANTED answer.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        intro.onRequestPermissionsResult(PermissionManager.PERMISSION_REQUEST, camera, intArrayOf(PackageManager.PERMISSION_GRANTED))
        val mirror = shadowOf(intro).nextStartedActivityForResult
        assertEquals(RecreateActivity::class.java.name, mirror.intent.component?.className)
        // The mirror is started for result with request code 100, so the intro receives the
        // mirror's result.
        assertEquals(100, mirror.requestCode)
        assertEquals("1-2-3", mirror.intent.getStringExtra("technique_id"))
        shadowOf(intro).setIsTaskRoot(false)
        // The intro is not the task root when the mirror's RESULT_OK arrives. It passes that code
        // on as its own result and finishes.
        shadowOf(intro).receiveResult(mirror.intent, Activity.RESULT_OK, null)
        assertEquals(Activity.RESULT_OK, shadowOf(intro).resultCode)
        assertTrue(intro.isFinishing)
    }

    /** Denied once: the rationale dialog's allow asks again; asked before and still denied: the dialog leads to the settings. */
    @Test
    fun recreationIntroDeniedShowsRationaleDialog() {
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA)
        val intro = Robolectric.buildActivity(IntroRecreationActivity::class.java).setup().get()
        // With a rationale requested, Continue asks for nothing and shows the denied-title dialog
        // first.
        shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true)
        intro.findViewById<View>(R.id.continueBtn).performClick()
        assertNull(shadowOf(intro).lastRequestedPermission)
        var dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        assertEquals(intro.getString(R.string.permission_denied_title), shadowOf(dialog).title.toString())
        // The dialog's positive button is what sends the permission request.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        assertArrayEquals(camera, shadowOf(intro).lastRequestedPermission.requestedPermissions)
        // If the request made from the dialog is denied, the intro finishes.
        intro.onRequestPermissionsResult(PermissionManager.PERMISSION_REQUEST, camera, intArrayOf(PackageManager.PERMISSION_DENIED))
        assertTrue(intro.isFinishing)

        // With no rationale and the permission still denied, the intro sends no request. Its
        // dialog uses the permanently denied title, and the positive button becomes the settings
        // button.
        shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, false)
        val again = Robolectric.buildActivity(IntroRecreationActivity::class.java).setup().get()
        again.findViewById<View>(R.id.continueBtn).performClick()
        assertNull(shadowOf(again).lastRequestedPermission)
        dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        assertEquals(again.getString(R.string.permission_permanently_denied_title), shadowOf(dialog).title.toString())
        assertEquals(again.getString(R.string.permission_permanently_denied_settings_button), dialog.getButton(AlertDialog.BUTTON_POSITIVE).text.toString())
    }
}
