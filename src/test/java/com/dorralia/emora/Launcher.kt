package com.dorralia.emora

import android.app.Activity
import android.content.pm.PackageManager
import android.webkit.WebView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Starts the app as a tap on its icon does, under Robolectric (the Android host here):
 * the launch intent from the package manager, the storage permissions allowed when asked,
 * then the activity that this starts. Not a test: surefire's default includes leave it out;
 * the README runs it by name.
 */
@RunWith(RobolectricTestRunner::class)
class Launcher {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val launcherClass = Class.forName(launch.component!!.className) as Class<Activity>
        var activity: Activity = Robolectric.buildActivity(launcherClass, launch).setup().get()
        println("Started " + activity.javaClass.simpleName)

        val request = shadowOf(activity).lastRequestedPermission
        if (request != null) {
            println("Asked for " + request.requestedPermissions.joinToString() + ": allowed")
            shadowOf(app).grantPermissions(*request.requestedPermissions)
            activity.onRequestPermissionsResult(
                request.requestCode,
                request.requestedPermissions,
                IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED }
            )
        }
        val next = shadowOf(activity).nextStartedActivity
        if (next != null) {
            @Suppress("UNCHECKED_CAST")
            val nextClass = Class.forName(next.component!!.className) as Class<Activity>
            activity = Robolectric.buildActivity(nextClass, next).setup().get()
        }
        println("Showing " + activity.javaClass.simpleName)
        activity.findViewById<WebView>(R.id.mWebView)?.let {
            println("WebView loaded " + shadowOf(it).lastLoadedUrl)
        }
    }
}
