/*
 * Installs an APK, XAPK or ZIP file, picked through a system chooser or received by ACTION_VIEW,
 * using the platform PackageInstaller. A chosen URI goes to unzip, which stages a session on an IO
 * coroutine. A single APK is streamed in as one split, while an archive has each .apk entry
 * streamed in as its own split. If staging succeeds, the session is committed on the main thread
 * with a broadcast PendingIntent to InstallerStatusReceiver and a session callback that tracks
 * progress. If it fails, the progress overlay is hidden, so that overlay is dismissed only by the
 * failed-staging path or the callback's onFinished.
 */
package com.dranotec.xapkinstaller.activities

import android.app.Activity
import android.app.PendingIntent
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageInstaller
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Process
import android.util.Log
import android.widget.Button
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.PendingIntentCompat
import androidx.core.content.FileProvider
import androidx.core.net.toUri

import com.dranotec.xapkinstaller.InstallerStatusReceiver
import com.dranotec.xapkinstaller.R
import com.dranotec.xapkinstaller.SessionInfo
import com.dranotec.xapkinstaller.extensions.getFileName
import com.dranotec.xapkinstaller.extensions.hideProgressBar
import com.dranotec.xapkinstaller.extensions.showProgressBar
import com.dranotec.xapkinstaller.extensions.updateProgressBarPercentage

import java.io.File
import java.util.zip.ZipInputStream

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

//for callback intent
const val ACTION_INSTALL_STATUS = "com.dranotec.xapkinstaller.MainActivity.INSTALL_STATUS"
const val EXTRA_PACKAGE_NAME = "com.dranotec.xapkinstaller.MainActivity.EXTRA_PACKAGE_NAME"
/**
 * Key under which getCallBackIntent stores the source URI, as a string, in the status broadcast.
 */
const val EXTRA_URI = "com.dranotec.xapkinstaller.MainActivity.EXTRA_URI"

class MainActivity : AppCompatActivity() {

    private val TAG = "MainActivity"
    /**
     * Request code that onActivityResult matches to tell the chooser's result apart from any
     * other.
     */
    private val FILE_SELECT_CODE = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        findViewById<Button>(R.id.browseButton).setOnClickListener {
            openFileChooser()
        }

        // Check if we can request package installs
        if (!packageManager.canRequestPackageInstalls()) {
            // Opens the settings screen for this package when it may not yet request installs;
            // onCreate goes on without waiting for the user's answer.
            startActivity(
                Intent(
                    android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                    "package:$packageName".toUri())

            )
        }
        // Handle incoming intent if launched from view
        intent?.let { intent ->
            if (intent.action == Intent.ACTION_VIEW) {
                // A viewed URI goes straight to unzip, skipping the extension check that chooser
                // results get.
                intent.data?.let { uri ->
                    unzip(uri)
                }
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled chooser or a foreign request code is ignored.
        if (requestCode == FILE_SELECT_CODE && resultCode == Activity.RESULT_OK) {
            data?.data?.let { uri: Uri ->
                val fileName = getFileName(this, uri)
                // The match ignores case, so "Game.XAPK" is staged while "notes.txt" only shows
                // the toast.
                if (fileName.matches(Regex(".*\\.(apk|zip|xapk)$", RegexOption.IGNORE_CASE))) {
                    unzip(uri)
                } else {
                    Toast.makeText(this, "This file type is not supported.", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    private fun openFileChooser() {
        val intent = Intent(Intent.ACTION_GET_CONTENT).apply {
            type = "*/*"
            addCategory(Intent.CATEGORY_OPENABLE)
            putExtra(Intent.EXTRA_MIME_TYPES, arrayOf(
                "application/zip",
                "application/vnd.android.package-archive",
                "application/octet-stream"
            ))
        }
        try {
            // Creating the chooser and catching Exception also covers the case where no activity
            // can handle the intent.
            startActivityForResult(Intent.createChooser(intent, "Select an XAPK file"), FILE_SELECT_CODE)
        } catch (ex: Exception) {
            Toast.makeText(this, "No file browser found!", Toast.LENGTH_SHORT).show()
        }
    }

    private fun unzip(xapkUri: Uri) {
        // Only one stageInstall call is made, so this set holds at most one SessionInfo, and
        // firstOrNull picks it.
        val sessionInfoResults = mutableSetOf<SessionInfo>()

        showProgressBar(this)
        CoroutineScope(Dispatchers.IO).launch {
            val sessionId = stageInstall(xapkUri, "com.chatbotsplace")
            sessionId?.let {
                sessionInfoResults.add(SessionInfo(it, "com.chatbotsplace", xapkUri))
            }
            // Commit the staged session on the main thread; if staging failed, drop the overlay
            withContext(Dispatchers.Main) {
                // commitInstall returns Unit, so the elvis branch runs only when staging returned
                // null and nothing was added.
                sessionInfoResults.firstOrNull()?.let { commitInstall(it) } ?: hideProgressBar(this@MainActivity)
            }
        }
    }

    // Count total entries for progress bar
    private fun countTotalEntries(xapkUri: Uri): Int {
        // Reads the whole archive once just to count, and before processXAPK reads it again. Only
        // non-directory names ending in ".apk" (case-sensitive) are counted, the same filter
        // processXAPK uses. For example, base.apk, config.arm64.apk, icon.png and a folder give 2.
        var count = 0
        val zipInputStream = ZipInputStream(contentResolver.openInputStream(xapkUri))
        try {
            while (true) {
                val entry = zipInputStream.nextEntry ?: break
                if (!entry.isDirectory && entry.name.endsWith(".apk")) {
                    count++
                }
            }
        } finally {
            zipInputStream.close()
        }
        return count
    }
    // Stage the installation session
    private fun stageInstall(xapkUri: Uri, packageName: String, sharedLibPkgName: String = ""): Int? {
        // A blank sharedLibPkgName, as in the only call here, keeps packageName. Any nonblank
        // value replaces it in the session params and the split names.
        val resolvedPackageName = if (sharedLibPkgName.isNotBlank()) sharedLibPkgName else packageName
        val params = buildSessionParams(resolvedPackageName)

        val sessionId = packageManager.packageInstaller.createSession(params)
        // The session is created and opened here, then written by the process methods while still
        // open.
        val session = packageManager.packageInstaller.openSession(sessionId)
        try {
            Log.i(TAG, "Writing splits to session for $packageName")
            val fileName = getFileName(this, xapkUri)
            // Unlike the check in onActivityResult, this one sends every name that is not .xapk or
            // .zip, viewed URIs included, to the single-APK path.
            if (fileName.matches(Regex(".*\\.(xapk|zip)$", RegexOption.IGNORE_CASE))) {
                processXAPK(xapkUri, session, resolvedPackageName)
            } else {
                processSingleAPK(xapkUri, session, resolvedPackageName)
            }
        } catch (e: Exception) {
            // Any failure while writing abandons the session, and the null result makes unzip hide
            // the overlay.
            session.abandon()
            return null
        } finally {
            // This closes only the local handle. A staged session stays alive by its id for
            // commitInstall to reopen.
            session.close()
        }
        return sessionId
    }

    //For Single APK files
    private fun processSingleAPK(apkUri: Uri, session: PackageInstaller.Session, packageName: String) {
        Log.i(TAG, "Processing single APK: $apkUri")
        val buffer = ByteArray(1024)
        var bytesRead: Int
        var totalRead: Long = 0
        val fileDescriptor = contentResolver.openFileDescriptor(apkUri, "r")
        // The size comes from a file descriptor opened only for this. When it is unavailable, -1
        // is passed to openWrite as an unknown length and progress updates are skipped.
        val totalSize: Long = fileDescriptor?.statSize ?: -1
        fileDescriptor?.close()
        contentResolver.openInputStream(apkUri)?.use { inputStream ->
            session.openWrite("${packageName}_base.apk", 0, totalSize).use { oos ->
                while (inputStream.read(buffer).also { bytesRead = it } != -1) {
                    oos.write(buffer, 0, bytesRead)
                    totalRead += bytesRead
                    if (totalSize > 0) {
                        // For example, 512000 of 2048000 bytes read gives 25.
                        val progress = (totalRead * 100 / totalSize).toInt()
                        updateProgressBarPercentage(this, progress)
                    }
                }
                // fsync flushes the split to disk before the stream closes.
                session.fsync(oos)
            }
        }
        Log.i(TAG, "Completed processing APK: $apkUri")
    }

    //For XAPK files
    private fun processXAPK(xapkUri: Uri, session: PackageInstaller.Session, resolvedPackageName: String) {
        // Counted first so each finished split can be turned into a percentage.
        val totalEntries = countTotalEntries(xapkUri)
        ZipInputStream(contentResolver.openInputStream(xapkUri)).use { zis ->
            var zipEntry = zis.nextEntry
            var processedEntries = 0
            while (zipEntry != null) {
                if (!zipEntry.isDirectory && zipEntry.name.endsWith(".apk")) {
                    Log.i(TAG, "Processing entry: ${zipEntry.name}")
                    val buffer = ByteArray(4096)
                    var bytesRead: Int
                    try {
                        // The entry name is kept after the package prefix, so each split gets its
                        // own name. zipEntry.size can be -1 when the entry header lacks it, which
                        // openWrite takes as unknown.
                        session.openWrite(
                            "${resolvedPackageName}_${zipEntry.name}",
                            0,
                            zipEntry.size
                        ).use { oos ->
                            while (zis.read(buffer).also { bytesRead = it } != -1) {
                                oos.write(buffer, 0, bytesRead)
                            }
                            session.fsync(oos)
                        }
                        zis.closeEntry()
                        processedEntries++
                        val progress = processedEntries * 100 / totalEntries

                        updateProgressBarPercentage(this, progress)

                    } catch (e: Exception) {
                        Log.e(TAG, "Error processing entry: ${zipEntry.name}", e)
                        // Rethrown so stageInstall abandons the session.
                        throw e
                    }
                }
                zipEntry = zis.nextEntry
            }
        }
    }

    private fun buildSessionParams(packageName: String): PackageInstaller.SessionParams {
        // A full install replaces any installed splits, so every split must be written into this
        // session.
        return PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL).apply {
            setInstallLocation(PackageInfo.INSTALL_LOCATION_AUTO)
            setOriginatingUid(Process.myUid())
            setInstallReason(PackageManager.INSTALL_REASON_USER)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // From API 31 the session asks to proceed without a user prompt where the platform
                // allows it. The later calls are likewise limited to API 33 and API 34, where
                // those setters exist.
                setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED)
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                setPackageSource(PackageInstaller.PACKAGE_SOURCE_STORE)
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                setInstallerPackageName("com.dranotec.xapkinstaller")
                setApplicationEnabledSettingPersistent()
            }
        }
    }

    // Commit individual installation session
    internal fun commitInstall(sessionInfo: SessionInfo) {
        Log.i(TAG, "Starting install session for ${sessionInfo.packageName}")
        // Reopens by id the session that stageInstall closed after writing.
        val session = packageManager.packageInstaller.openSession(sessionInfo.sessionId)
        // Register callback to update progress
        packageManager.packageInstaller.registerSessionCallback(object :
            PackageInstaller.SessionCallback() {
            override fun onCreated(sessionId: Int) {}
            override fun onBadgingChanged(sessionId: Int) {}
            override fun onActiveChanged(sessionId: Int, active: Boolean) {}
            override fun onProgressChanged(sessionId: Int, progress: Float) {
                // Convert progress to percentage and update the progress bar
              if (sessionId == sessionInfo.sessionId) updateProgressBarPercentage(this@MainActivity, (progress * 100).toInt())
            }
            override fun onFinished(sessionId: Int, success: Boolean) {
                if (sessionId != sessionInfo.sessionId) return
                // Hide the progress bar when the installation is complete
                hideProgressBar(this@MainActivity)
                // Unregister this callback
                packageManager.packageInstaller.unregisterSessionCallback(this)
            }
        })
        // Create the pending intent for installation
        val callBackIntent = getCallBackIntent(sessionInfo)

        // Commit the session (initiates the installation)
        session.commit(callBackIntent!!.intentSender)
        // Closing the handle after commit does not stop the install.
        session.close()
    }

    // Creates a PendingIntent for the install status callback
    private fun getCallBackIntent(sessionInfo: SessionInfo): PendingIntent? {
        // Sent explicitly to InstallerStatusReceiver and limited to this package, carrying the
        // source URI.
        val callBackIntent = Intent(this, InstallerStatusReceiver::class.java).apply {
            action = ACTION_INSTALL_STATUS
            setPackage(packageName)
            putExtra(EXTRA_URI, sessionInfo.xapkUri.toString())
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        // Create the PendingIntentCompat using the getBroadcast method
        return PendingIntentCompat.getBroadcast(
            this,
            sessionInfo.sessionId,
            callBackIntent,
            PendingIntent.FLAG_UPDATE_CURRENT,
            true
        )
    }

    private fun getUri( file : File): Uri {
        val authority = "com.dranotec.xapkinstaller.XapkFileProvider" // Match manifest
        return FileProvider.getUriForFile(this, authority, file)
    }
}
