/*
 * Robolectric tests for MainActivity that cover the unknown-sources prompt, the file chooser,
 * picking or opening archives, session progress and the status receiver. Archives are written into
 * the cache dir and handed over as file uris. The install runs on an IO coroutine that posts back
 * to the main looper, so the tests step that looper by hand. A session counts as committed once
 * its status PendingIntent exists. FullDiskSession replaces the session shadow in one test to make
 * split writes fail.
 */
package com.dranotec.xapkinstaller.activities

import android.app.Activity
import android.app.PendingIntent
import android.content.Intent
import android.content.pm.PackageInstaller
import android.net.Uri
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.widget.ProgressBar

import com.dranotec.xapkinstaller.InstallerStatusReceiver
import com.dranotec.xapkinstaller.R

import java.io.File
import java.io.IOException
import java.io.OutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowPackageInstaller
import org.robolectric.shadows.ShadowToast

// A device that runs out of space as the second split is written
@Implements(PackageInstaller.Session::class)
class FullDiskSession : ShadowPackageInstaller.ShadowSession() {
    private var splits = 0

    /**
     * ++splits makes the first call 1, which writes normally; the second call makes it 2 and
     * throws IOException, as does every call after it.
     */
    @Implementation
    override fun openWrite(name: String, offsetBytes: Long, lengthBytes: Long): OutputStream =
        if (++splits < 2) super.openWrite(name, offsetBytes, lengthBytes) else throw IOException("No space left on device")
}

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private val app = RuntimeEnvironment.getApplication()
    private val installer = app.packageManager.packageInstaller

    /**
     * setup() runs create, start and resume, so everything the activity does on launch has already
     * run when this returns.
     */
    private fun launch() = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    // An archive in the app's cache, opened by its path
    private fun archive(name: String, vararg entries: String): Uri {
        val file = File(app.cacheDir, name)
        // With no entries the file is 5000 raw bytes and not a zip; with entries, each entry holds
        // 3000 zero bytes.
        if (entries.isEmpty()) file.writeBytes(ByteArray(5000) { it.toByte() })
        else ZipOutputStream(file.outputStream()).use { zip ->
            entries.forEach { zip.putNextEntry(ZipEntry(it)); zip.write(ByteArray(3000)); zip.closeEntry() }
        }
        return Uri.fromFile(file)
    }

    // Opens the archive with the app: onCreate alone, so the test runs the main looper itself
    private fun open(uri: Uri): Activity =
        Robolectric.buildActivity(MainActivity::class.java, Intent(Intent.ACTION_VIEW, uri)).create().get()

    /**
     * FLAG_NO_CREATE only looks up an existing PendingIntent. It returns null unless one already
     * exists with request code sessionId and an equal intent (same component, action and package).
     */
    private fun statusReceiverOf(sessionId: Int): PendingIntent? = PendingIntent.getBroadcast(app, sessionId,
        Intent(app, InstallerStatusReceiver::class.java).setAction(ACTION_INSTALL_STATUS).setPackage(app.packageName),
        PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_MUTABLE)

    // Runs the main looper a task at a time, as the IO coroutine posts to it, until done() holds
    private fun runUntil(done: () -> Boolean) {
        val looper = shadowOf(Looper.getMainLooper())
        // 400 rounds that sleep 25 ms when the looper is idle give the coroutine about 10 seconds
        // before the test fails. A busy looper runs one task per round, so done() is checked
        // between tasks.
        repeat(400) {
            if (done()) return
            if (looper.isIdle) Thread.sleep(25) else looper.runOneTask()
        }
        throw AssertionError("timed out")
    }

    /**
     * This is null until exactly one session exists and its status PendingIntent has been created;
     * two or more sessions also give null.
     */
    private fun committed() = installer.allSessions.singleOrNull()?.sessionId?.takeIf { statusReceiverOf(it) != null }

    private fun runUntilCommitted(): Int {
        runUntil { committed() != null }
        return committed()!!
    }

    private fun Activity.progress() = findViewById<ProgressBar>(R.id.installingProgressBarHorizontal).progress
    private fun Activity.blocker() = findViewById<View>(R.id.blocker).visibility

    @Test
    fun launchAsksForUnknownSourcesOnlyWhenInstallsAreNotAllowed() {
        // With installs not allowed, launching must open the manage-unknown-sources screen for
        // this package and still leave the browse button visible.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(false)
        val activity = launch()
        val settings = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.action)
        assertEquals("package:com.dranotec.xapkinstaller", settings.dataString)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.browseButton).visibility)

        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        // Once installs are allowed, a fresh launch starts no activity.
        assertNull(shadowOf(launch()).nextStartedActivity)
    }

    @Test
    fun browseOpensChooserForArchives() {
        val activity = launch()
        activity.findViewById<View>(R.id.browseButton).performClick()
        // The browse click starts a chooser for result. It wraps a GET_CONTENT intent limited to
        // three MIME types, in this order.
        val chooser = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val target = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_GET_CONTENT, target.action)
        assertEquals(listOf("application/zip", "application/vnd.android.package-archive", "application/octet-stream"),
            target.getStringArrayExtra(Intent.EXTRA_MIME_TYPES)!!.toList())
    }

    @Test
    fun browseWithoutFileBrowserSaysSo() {
        val activity = launch()
        // checkActivities(true) makes startActivity throw when nothing resolves the intent, and
        // the activity must turn that into this toast.
        shadowOf(app).checkActivities(true)
        activity.findViewById<View>(R.id.browseButton).performClick()
        assertEquals("No file browser found!", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun pickRejectsUnsupportedFilesAndInstallsArchives() {
        val activity = launch()
        activity.findViewById<View>(R.id.browseButton).performClick()
        val request = shadowOf(activity).nextStartedActivityForResult.intent
        // A non-archive name gets a toast and leaves the installer without any session.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, Intent().setData(archive("notes.txt")))
        assertEquals("This file type is not supported.", ShadowToast.getTextOfLatestToast())
        assertTrue(installer.allSessions.isEmpty())

        // The same request then gets an .xapk holding one base.apk, and it must reach a committed
        // session.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, Intent().setData(archive("app.xapk", "base.apk")))
        runUntilCommitted()
    }

    @Test
    fun openWithStreamsApkIntoSession() {
        // A plain .apk with no entries is streamed as it is, and progress ends at 100 once the
        // session is committed.
        val activity = open(archive("app.apk"))
        runUntilCommitted()
        assertEquals(100, activity.progress())
    }

    @Test
    fun installXapkShowsProgressAndCommitsOneSession() {
        val activity = open(archive("app.xapk", "base.apk", "manifest.json", "split_config.en.apk"))
        // The overlay is up straight after onCreate, before the test has run the looper. It stays
        // up after the commit, at 100 percent.
        assertEquals(View.VISIBLE, activity.blocker())
        val sessionId = runUntilCommitted()
        assertEquals(100, activity.progress())
        assertEquals(View.VISIBLE, activity.blocker())

        // Robolectric's installer reports a session finished as it is committed; this progress comes after that
        shadowOf(installer).setSessionProgress(sessionId, 0.5f)
        shadowOf(Looper.getMainLooper()).idle()
        // Progress 0.5 is shown as 50. The blocker goes away, and no session callback is left
        // registered.
        assertEquals(50, activity.progress())
        assertEquals(View.GONE, activity.blocker())
        assertTrue(shadowOf(installer).allSessionCallbacks.isEmpty())
    }

    @Test
    @Config(shadows = [FullDiskSession::class])
    fun installXapkAbandonsSessionAndDropsOverlayWhenASplitCannotBeWritten() {
        val activity = open(archive("app.xapk", "base.apk", "split_config.en.apk"))
        // The test waits on the blocker rather than on a session, because the failed write must
        // drop the overlay and leave no session behind.
        runUntil { activity.blocker() == View.GONE }
        assertTrue(installer.allSessions.isEmpty())
    }

    @Test
    fun statusReceiverAsksUserToConfirmAndReportsFailure() {
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        open(archive("app.apk"))
        // Sends the committed session's own PendingIntent with fill-in extras, so the real
        // receiver handles each status.
        val status = statusReceiverOf(runUntilCommitted())!!
        val confirm = Intent("android.content.pm.action.CONFIRM_INSTALL")
        status.send(app, 0, Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION)
            .putExtra(Intent.EXTRA_INTENT, confirm))
        shadowOf(Looper.getMainLooper()).idle()
        val started = shadowOf(app).nextStartedActivity
        assertEquals(confirm.action, started.action)
        // The confirm intent is started from the receiver's context, which is not an Activity, so
        // it must carry FLAG_ACTIVITY_NEW_TASK.
        assertTrue((started.flags and Intent.FLAG_ACTIVITY_NEW_TASK) != 0)

        status.send(app, 0, Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE_STORAGE)
            .putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, "No space left"))
        shadowOf(Looper.getMainLooper()).idle()
        // STATUS_FAILURE_STORAGE goes to the receiver's else branch, which appends the status
        // message.
        assertEquals("Installation failed: No space left", ShadowToast.getTextOfLatestToast())
    }
}
