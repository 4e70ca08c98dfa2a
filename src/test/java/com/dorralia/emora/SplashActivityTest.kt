/*
 * Checks SplashActivity, the launcher entry, which is expected to start MainActivity once read and
 * write external storage are both granted, and otherwise to ask for the missing ones with request
 * code 3 and wait. Each test launches it with the package's launch intent, after granting
 * permissions on the application shadow where needed. answer then plays the user's reply: it sets
 * the grants and delivers the result along the framework's own route. A refusal is expected to
 * show a dialog instead of starting MainActivity, and the dialog's positive button opens the app's
 * system settings page and finishes the splash.
 */
package com.dorralia.emora

import android.Manifest
import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.provider.Settings
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class SplashActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val read = Manifest.permission.READ_EXTERNAL_STORAGE
    private val write = Manifest.permission.WRITE_EXTERNAL_STORAGE

    private fun launch(): SplashActivity {
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        // Launching through the real launch intent also checks that it names SplashActivity.
        assertEquals(SplashActivity::class.java.name, intent.component!!.className)
        return Robolectric.buildActivity(SplashActivity::class.java, intent).setup().get()
    }

    /** The user answers the last request, allowing only [allowed]; Android hands the answer back. */
    private fun answer(splash: SplashActivity, vararg allowed: String) {
        val request = shadowOf(splash).lastRequestedPermission
        shadowOf(app).grantPermissions(*allowed)
        // One result for each requested permission, granted only when listed; the grants are also
        // set, so checkSelfPermission agrees with the results.
        val results = request.requestedPermissions.map {
            if (it in allowed) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        }
        // Delivered as an activity result under the framework's permission-request key, with the
        // names and results in its extras, so the activity's onRequestPermissionsResult receives
        // it by the normal route.
        shadowOf(splash).internalCallDispatchActivityResult(
            "@android:requestPermissions:", request.requestCode, Activity.RESULT_OK,
            Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results.toIntArray())
        )
    }

    /**
     * peek leaves the intent queued, so several checks in one test read the same one.
     */
    private fun lastStarted(activity: Activity) = shadowOf(activity).peekNextStartedActivity()

    @Test
    fun bothPermissionsGrantedStartsMainAndFinishes() {
        // With both granted before launch, no request is made, MainActivity starts and the splash
        // finishes at once.
        shadowOf(app).grantPermissions(read, write)
        val splash = launch()
        assertEquals(MainActivity::class.java.name, lastStarted(splash).component!!.className)
        assertTrue(splash.isFinishing)
    }

    @Test
    fun missingPermissionIsRequestedWithCode3AndSplashWaits() {
        // With only read granted, the request names write alone.
        shadowOf(app).grantPermissions(read)
        val splash = launch()
        val request = shadowOf(splash).lastRequestedPermission
        assertEquals(3, request.requestCode)
        assertArrayEquals(arrayOf(write), request.requestedPermissions)
        assertNull(lastStarted(splash).component)
        assertFalse(splash.isFinishing)
    }

    @Test
    fun answerWithoutDenialStartsMain() {
        val splash = launch()
        // another request code is not this activity's answer
        splash.onRequestPermissionsResult(4, arrayOf(read), intArrayOf(PackageManager.PERMISSION_GRANTED))
        // The code-4 answer starts nothing; the code-3 answer granting both then starts
        // MainActivity.
        assertNull(lastStarted(splash).component)
        answer(splash, read, write)
        assertEquals(MainActivity::class.java.name, lastStarted(splash).component!!.className)
        assertTrue(splash.isFinishing)
    }

    @Test
    fun refusalWithoutRationaleShowsTheDialogInsteadOfAskingAgain() {
        val splash = launch()
        answer(splash, read)
        // Write is refused with no rationale needed: the last request is still the first pair, so
        // the splash does not ask again and shows a dialog instead.
        assertArrayEquals(arrayOf(read, write), shadowOf(splash).lastRequestedPermission.requestedPermissions)
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
        assertNull(lastStarted(splash).component)
    }

    @Test
    fun denialNeedingRationaleShowsDialogWhoseSettingsOpensAppDetails() {
        val splash = launch()
        // The rationale flag for write is set before the answer.
        shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(write, true)
        answer(splash, read)

        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(dialog.isShowing)
        // Title, message and negative label come from string resources.
        assertEquals(app.getString(R.string.permissions_required), dialog.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text)
        assertEquals(app.getString(R.string.allow_all_permission), dialog.findViewById<TextView>(android.R.id.message)!!.text)
        assertEquals(app.getString(R.string.action_no_exit), dialog.getButton(DialogInterface.BUTTON_NEGATIVE).text)

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Idling runs the click's posted work; the positive button opens this package's details
        // settings and finishes the splash.
        shadowOf(Looper.getMainLooper()).idle()
        val settings = lastStarted(splash)
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.action)
        assertEquals("package:com.dorralia.emora", settings.dataString)
        assertTrue(splash.isFinishing)
    }
}
