/*
 * Turns the result broadcast of an install session into feedback for the user. A request for
 * confirmation opens the system's confirm screen, success shows a short toast, and every other
 * status shows a long failure toast.
 */
package com.dranotec.xapkinstaller

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.widget.Toast

import androidx.core.content.IntentCompat

// Receives the status of each committed install session (see MainActivity.getCallBackIntent)
class InstallerStatusReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // A missing status extra defaults to STATUS_FAILURE, so it lands in the failure branch.
        when (intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)) {
            PackageInstaller.STATUS_PENDING_USER_ACTION -> {
                // The user must confirm the install on the system's screen
                IntentCompat.getParcelableExtra(intent, Intent.EXTRA_INTENT, Intent::class.java)?.let { confirmIntent ->
                    context.startActivity(confirmIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                }
            }
            PackageInstaller.STATUS_SUCCESS ->
                Toast.makeText(context, "App installed successfully.", Toast.LENGTH_SHORT).show()
            else -> {
                // The message extra may be absent, in which case the toast reads "Installation
                // failed: null".
                val message = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE)
                Toast.makeText(context, "Installation failed: $message", Toast.LENGTH_LONG).show()
            }
        }
    }
}
