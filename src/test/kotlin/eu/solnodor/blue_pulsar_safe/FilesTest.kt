/*
 * Tests the pick, finish and save flows of the external_storage channel against a fake document
 * provider registered at picked.documents. A call that opens a picker leaves its Reply empty until
 * answerPicker delivers the activity result and runs the main looper. Only then do copies,
 * deletions and writes happen. The provider maps URIs to files in filesDir by their last path
 * segment, so the tests check the original report.pdf and the saved files with plain File access.
 */
package eu.solnodor.blue_pulsar_safe

import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.MatrixCursor
import android.net.Uri
import android.os.Bundle
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

/** A document provider of the picker's: names, reading, writing and deleting files in filesDir. */
class PickedDocuments : ContentProvider() {
    private fun file(uri: Uri) = File(context!!.filesDir, uri.lastPathSegment!!)

    override fun onCreate() = true

    /**
     * Offers only DISPLAY_NAME, always the URI's last segment, and no size column.
     */
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?) =
        MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME)).apply { addRow(arrayOf(uri.lastPathSegment)) }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode))

    override fun call(method: String, arg: String?, extras: Bundle?): Bundle? {
        // Answers DocumentsContract's delete method, whose extras carry the document under uri;
        // any other method, or a failed delete, throws from check.
        check(method == "android:deleteDocument" && file(extras!!.getParcelable("uri", Uri::class.java)!!).delete())
        return null
    }

    override fun getType(uri: Uri): String? = null

    override fun insert(uri: Uri, values: ContentValues?): Uri? = null

    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0

    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
}

@RunWith(RobolectricTestRunner::class)
class FilesTest {
    private val activity = launchApp()
    private val original = File(activity.filesDir, "report.pdf").apply { writeText("hello") }

    init {
        Robolectric.setupContentProvider(PickedDocuments::class.java, "picked.documents")
    }

    /** Answers the open picker as Android does; a null [uri] cancels it. Returns the picker's intent. */
    private fun answerPicker(uri: Uri?): Intent {
        // Takes the startActivityForResult that the pending call waits on; this throws a null
        // pointer exception if none was started.
        val request = shadowOf(activity).nextStartedActivityForResult
        val resultCode = if (uri == null) Activity.RESULT_CANCELED else Activity.RESULT_OK
        shadowOf(activity).receiveResult(request.intent, resultCode, uri?.let { Intent().setData(it) })
        // Idling lets the result handling finish and send the pending reply.
        ShadowLooper.idleMainLooper()
        return request.intent
    }

    private fun pick(): Map<*, *> {
        val reply = activity.call("external_storage", "pickFileForEncryption")
        // The value is read only after answering, because the pick completes on the picker's
        // result.
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, answerPicker(Uri.parse("content://picked.documents/report.pdf")).action)
        return reply.value as Map<*, *>
    }

    @Test
    fun pickCopiesTheDocumentIntoTheCache() {
        val picked = pick()

        assertEquals("report.pdf", picked["name"])
        // 5 is the byte length of hello, and the provider offers no size column.
        assertEquals(5L, picked["size"])
        val copy = File(picked["path"] as String)
        assertEquals(File(activity.cacheDir, "bps-selected-${picked["token"]}.tmp"), copy)
        assertEquals("hello", copy.readText())
    }

    @Test
    fun finishDeletesTheOriginalOnlyWhenEncryptionIsVerified() {
        val picked = pick()
        val unverified = mapOf("token" to picked["token"], "deleteOriginal" to true, "encryptionVerified" to false)
        // Without verification the original survives and the token stays valid, as the next call
        // shows.
        assertEquals("NOT_VERIFIED", activity.call("external_storage", "finishSelectedFile", unverified).errorCode)
        assertTrue(original.exists())

        val verified = unverified + ("encryptionVerified" to true)
        // The original is removed through the provider's delete call, and the cache copy goes too.
        // The token is then spent, so a repeat is rejected.
        assertEquals(true, activity.call("external_storage", "finishSelectedFile", verified).value)
        assertFalse(original.exists())
        assertFalse(File(picked["path"] as String).exists())
        assertEquals("INVALID_TOKEN", activity.call("external_storage", "finishSelectedFile", verified).errorCode)
    }

    @Test
    fun aPickInProgressOrCancelledAnswersAnError() {
        val first = activity.call("external_storage", "pickFileForEncryption")
        // A second pick while the first picker is open fails at once; the first call stays
        // unanswered until the picker is cancelled.
        assertEquals("PICK_IN_PROGRESS", activity.call("external_storage", "pickFileForEncryption").errorCode)
        answerPicker(null)
        assertEquals("CANCELLED", first.errorCode)
    }

    @Test
    fun saveRecoveryFileWritesTheBytesOverALongerDocument() {
        val target = File(activity.filesDir, "old.bin").apply { writeText("a longer older file") }
        val arguments = mapOf("fileName" to "a/b/key.bin", "bytes" to byteArrayOf(1, 2, 3))
        val reply = activity.call("external_storage", "saveRecoveryFile", arguments)
        // A second save while the document picker is open is rejected.
        assertEquals("SAVE_IN_PROGRESS", activity.call("external_storage", "saveRecoveryFile", arguments).errorCode)

        // Only the last segment of a/b/key.bin is suggested as the title. The target holds a
        // longer older text, so finding exactly three bytes shows that the write truncates.
        assertEquals("key.bin", answerPicker(Uri.fromFile(target)).getStringExtra(Intent.EXTRA_TITLE))
        assertEquals(Uri.fromFile(target).toString(), reply.value)
        assertArrayEquals(byteArrayOf(1, 2, 3), target.readBytes())
        val noBytes = mapOf("fileName" to "key.bin")
        // A missing bytes argument is answered at once with INVALID_ARGUMENT.
        assertEquals("INVALID_ARGUMENT", activity.call("external_storage", "saveRecoveryFile", noBytes).errorCode)
    }

    @Test
    fun saveFileFromPathCopiesTheSourceFile() {
        val arguments = mapOf("fileName" to "report.pdf", "sourcePath" to original.path)
        val reply = activity.call("external_storage", "saveFileFromPath", arguments)

        // The copy is written through the provider's openFile and lands in filesDir as saved.pdf.
        answerPicker(Uri.parse("content://picked.documents/saved.pdf"))
        assertEquals("content://picked.documents/saved.pdf", reply.value)
        assertEquals("hello", File(activity.filesDir, "saved.pdf").readText())
        // A source path that does not exist is refused with INVALID_ARGUMENT.
        val missing = mapOf("fileName" to "x.pdf", "sourcePath" to File(activity.filesDir, "none").path)
        assertEquals("INVALID_ARGUMENT", activity.call("external_storage", "saveFileFromPath", missing).errorCode)
    }
}
