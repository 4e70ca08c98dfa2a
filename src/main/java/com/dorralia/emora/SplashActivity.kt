/*
 * Gates entry to MainActivity on the app holding the external storage read and write permissions.
 * onCreate runs the check: any missing permission that can still be asked for is requested, and
 * the activity waits for the result callback. That callback marks the request as answered and
 * checks again. Once no permission is left to request, any still refused produce a dialog offering
 * either to exit the process or to open this app's system settings.
 */
package com.dorralia.emora

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import kotlin.system.exitProcess

class SplashActivity : AppCompatActivity() {
    /**
     * Rebuilt from scratch on each check, since isPermissionGranted clears both lists before
     * filling them.
     */
    private val permissionsNeeded: MutableList<String> = mutableListOf()
    private val permissionsAll = listOf(
        Manifest.permission.READ_EXTERNAL_STORAGE,
        Manifest.permission.WRITE_EXTERNAL_STORAGE
    )
    private val permissionsDenied: MutableList<String> = mutableListOf()
    /**
     * Set once a request result arrives; from then on checkPermission files every ungranted
     * permission as denied, so the recheck never requests twice.
     */
    private var permissionsAnswered = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // When this is false, the activity stays open with no content until the request callback
        // or the dialog moves on.
        if (isPermissionGranted()) {
            goToMain()
        }
    }

    private fun goToMain() {
        val intent = Intent(this@SplashActivity, MainActivity::class.java)
        startActivity(intent)
        finish()
    }

    private fun isPermissionGranted(): Boolean {
        permissionsNeeded.clear()
        permissionsDenied.clear()
        // Below API 23 permissions are granted at install, so both lists stay empty and the check
        // returns true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            for (p in permissionsAll) {
                if (!checkPermission(p)) {
                    permissionsNeeded.add(p)
                }
            }
        }
        // Requestable permissions take precedence; the dialog shows only when every missing
        // permission needs a rationale or was refused at this activity's request.
        if (permissionsNeeded.isNotEmpty()) {
            ActivityCompat.requestPermissions(
                this@SplashActivity,
                permissionsNeeded.toTypedArray(),
                REQUEST_PERMISSION
            )
            return false
        } else if (permissionsDenied.isNotEmpty()) {
            val alertDialog = AlertDialog.Builder(this)
                .setTitle(getString(R.string.permissions_required))
                .setMessage(getString(R.string.allow_all_permission))
                .setNegativeButton(getString(R.string.action_no_exit)) { dialog, _ ->
                    dialog.dismiss()
                    // This ends the whole process, not only this activity.
                    exitProcess(0)
                }.setPositiveButton(getString(R.string.action_settings)) { _, _ ->
                    val intent = Intent(
                        Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.fromParts("package", packageName, null)
                    )
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    startActivity(intent)
                    // The splash closes behind the settings screen, so returning from settings
                    // does not recheck the permissions here.
                    finish()
                }
                .setCancelable(true)
                .create()
            alertDialog.show()
            return false
        } else {
            return true
        }
    }

    // A permission that needs a rationale, or that the user refused (asking again would be answered
    // at once with another refusal), counts as handled here but is collected as denied.
    private fun checkPermission(permission: String): Boolean {
        return if (ContextCompat.checkSelfPermission(
                this,
                permission
            ) == PackageManager.PERMISSION_GRANTED
        ) {
            true
        } else if (permissionsAnswered || shouldShowRequestPermissionRationale(permission)) {
            permissionsDenied.add(permission)
            true
        } else false
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        if (requestCode == REQUEST_PERMISSION) {
            permissionsAnswered = true
            // For example, grantResults [GRANTED, DENIED] gives denied = 1, so the check runs
            // again. The still-refused permission then lands in permissionsDenied and the dialog
            // appears.
            var denied = 0
            for (result in grantResults) {
                if (result == PackageManager.PERMISSION_DENIED) {
                    denied++
                }
            }
            if (denied == 0) {
                goToMain()
            } else if (isPermissionGranted()) {
                goToMain()
            }
        }
    }

    companion object {
        /**
         * Compared in onRequestPermissionsResult so that results for any other request code are
         * ignored.
         */
        private const val REQUEST_PERMISSION = 3
    }
}
