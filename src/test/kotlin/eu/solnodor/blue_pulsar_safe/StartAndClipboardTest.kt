/*
 * Covers what launching the app does before any call, and the secure_clipboard channel. Each test
 * launches its own activity. Looper time is advanced so that the clipboard's clearing timer can
 * fire.
 */
package eu.solnodor.blue_pulsar_safe

import android.content.ClipData
import android.content.ClipDescription
import android.content.ClipboardManager
import java.io.File
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class StartAndClipboardTest {
    @Test
    fun launcherStartsTheAppAndDeletesStaleCacheFiles() {
        val cacheDir = RuntimeEnvironment.getApplication().cacheDir
        // Both files exist before launchApp, so their state afterwards shows what startup removes
        // from the cache.
        val stale = File(cacheDir, "bps-decrypt-old.tmp").apply { writeText("x") }
        val kept = File(cacheDir, "notes.txt").apply { writeText("x") }

        val activity = launchApp()

        assertFalse(stale.exists())
        assertTrue(kept.exists())
        assertTrue(activity.call("autofill", "isEnabled").replied)
        // An unknown method on a registered channel answers notImplemented rather than staying
        // silent.
        assertTrue(activity.call("secure_clipboard", "unknown").notImplemented)
    }

    @Test
    fun copySensitiveMarksTheClipAndClearsItAfterTheClampedTimeout() {
        val activity = launchApp()
        val clipboard = activity.getSystemService(ClipboardManager::class.java)!!

        // A timeoutSeconds of 0 is raised to a timeout that has passed after one second of looper
        // time.
        val reply = activity.call("secure_clipboard", "copySensitive", mapOf("text" to "titok", "timeoutSeconds" to 0))

        assertEquals(true, reply.value)
        assertEquals("titok", clipboard.primaryClip!!.getItemAt(0).text)
        assertTrue(clipboard.primaryClipDescription!!.extras!!.getBoolean(ClipDescription.EXTRA_IS_SENSITIVE))
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        assertFalse(clipboard.hasPrimaryClip())
    }

    @Test
    fun aNewerClipStaysWhileClearEmptiesTheClipboardAndTextIsRequired() {
        val activity = launchApp()
        val clipboard = activity.getSystemService(ClipboardManager::class.java)!!
        val noText = activity.call("secure_clipboard", "copySensitive", mapOf("timeoutSeconds" to 5))
        assertEquals("INVALID_ARGUMENT", noText.errorCode)

        activity.call("secure_clipboard", "copySensitive", mapOf("text" to "titok", "timeoutSeconds" to 5))
        // Another app's clip replaces this one before the timer fires, and the timer then leaves
        // it in place.
        clipboard.setPrimaryClip(ClipData.newPlainText("other app", "newer"))
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS)
        assertEquals("newer", clipboard.primaryClip!!.getItemAt(0).text)

        // clear empties the clipboard whichever clip it holds.
        assertTrue(activity.call("secure_clipboard", "clear").replied)
        assertFalse(clipboard.hasPrimaryClip())
    }
}
