/*
 * Helpers for the main screen: a display name for a picked uri, and an install overlay. The
 * overlay is a blocker view and two progress bars, and these functions always show or hide the
 * three together. The overlay functions post to the UI thread, so a background install can call
 * show, then update with percentages, then hide.
 */
package com.dranotec.xapkinstaller.extensions

import android.app.Activity
import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import android.view.View
import android.widget.ProgressBar

import com.dranotec.xapkinstaller.R

// The name the user sees: the provider's display name, else the uri's last path segment
fun getFileName(context: Context, uri: Uri): String {
    // query can return null, or a first row whose name is null; either case falls through to the
    // uri's path, and use closes the cursor.
    context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use { cursor ->
        if (cursor.moveToFirst()) {
            cursor.getString(0)?.let { return it }
        }
    }
    return uri.lastPathSegment.orEmpty()
}

// The install overlay; safe to call from any thread
fun showProgressBar(activity: Activity) = activity.runOnUiThread {
    activity.findViewById<ProgressBar>(R.id.installingProgressBarHorizontal).progress = 0
    setProgressVisibility(activity, View.VISIBLE)
}

fun updateProgressBarPercentage(activity: Activity, percent: Int) = activity.runOnUiThread {
    activity.findViewById<ProgressBar>(R.id.installingProgressBarHorizontal).progress = percent
}

fun hideProgressBar(activity: Activity) = activity.runOnUiThread {
    setProgressVisibility(activity, View.GONE)
}

private fun setProgressVisibility(activity: Activity, visibility: Int) {
    for (id in intArrayOf(R.id.blocker, R.id.installingProgressBar, R.id.installingProgressBarHorizontal)) {
        activity.findViewById<View>(id).visibility = visibility
    }
}
