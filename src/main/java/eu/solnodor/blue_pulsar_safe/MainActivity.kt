/*
 * Connects a Flutter UI to Android platform features over five method channels: clipboard copies
 * that clear themselves after a timeout, picking and saving documents through the Storage Access
 * Framework, showing or opening files from the cache directory, autofill provider status and
 * credential hand-off, and staging values for a custom input method. A picked document is copied
 * into cacheDir under a random token and kept in selectedDocuments until finishSelectedFile
 * consumes that token. The activity-result callbacks answer the Dart caller through pending Result
 * fields, so at most one pick and one save can run at a time. A generation counter ties each
 * delayed clipboard clear to the copy that scheduled it, so a later copy or clear stops an earlier
 * timer from acting.
 */
package eu.solnodor.blue_pulsar_safe

import android.app.Activity
import android.content.ClipData
import android.content.ClipDescription
import android.content.ClipboardManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.pdf.PdfRenderer
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.os.PersistableBundle
import android.provider.DocumentsContract
import android.provider.OpenableColumns
import android.provider.Settings
import android.view.autofill.AutofillManager
import android.view.inputmethod.InputMethodInfo
import android.view.inputmethod.InputMethodManager
import android.webkit.MimeTypeMap

import androidx.activity.result.contract.ActivityResultContract
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.FileProvider

import io.flutter.embedding.android.FlutterFragmentActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.util.UUID

/**
 * FlutterFragmentActivity derives from ComponentActivity, which provides
 * registerForActivityResult. The launchers below are registered in property initializers, which
 * run while the activity is constructed, before it is started, as the Activity Result API
 * requires.
 */
class MainActivity : FlutterFragmentActivity() {
    /**
     * Each channel name must match the string used on the Dart side exactly, or calls from Dart
     * get no handler.
     */
    private val clipboardChannel = "solnodor.eu/safe/secure_clipboard"
    private val externalStorageChannel = "solnodor.eu/safe/external_storage"
    private val autofillChannel = "solnodor.eu/safe/autofill"
    private val secureInputChannel = "solnodor.eu/safe/secure_input"
    private val fileViewerChannel = "solnodor.eu/safe/file_viewer"
    /**
     * Posts to the main looper, the same thread that runs the channel handlers, so
     * clipboardGeneration is only read and written from one thread.
     */
    private val clipboardHandler = Handler(Looper.getMainLooper())
    /**
     * Incremented by every copy and every clear; a timer acts only if the value is unchanged.
     * Example: a copy sets it to 1 with a 30 s timer, a second copy 10 s later sets it to 2, so
     * the first timer sees 2 ≠ 1 and does nothing.
     */
    private var clipboardGeneration = 0L
    /**
     * Non-null while the document picker is open; it also serves as the in-progress flag checked
     * by pickFileForEncryption.
     */
    private var pendingEncryptionPickerResult: MethodChannel.Result? = null
    /**
     * Shared by saveRecoveryFile and saveFileFromPath, so only one save of either kind can be
     * pending.
     */
    private var pendingSaveResult: MethodChannel.Result? = null
    /**
     * For a given save, either these bytes are set or pendingFileSourcePath is set, never both;
     * the callback picks its write path by checking which one is set.
     */
    private var pendingRecoveryBytes: ByteArray? = null
    private var pendingFileSourcePath: String? = null

    /**
     * Maps each token handed to Dart to its original URI and cache copy; an entry is removed only
     * by finishSelectedFile.
     */
    private val selectedDocuments = LinkedHashMap<String, SelectedDocument>()

    private class OpenWritableDocument :
        ActivityResultContract<Array<String>, Uri?>() {
        override fun createIntent(context: Context, input: Array<String>): Intent =
            Intent(Intent.ACTION_OPEN_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE)
                .setType(if (input.size == 1) input[0] else "*/*")
                .putExtra(Intent.EXTRA_MIME_TYPES, input)
                .addFlags(
                    Intent.FLAG_GRANT_READ_URI_PERMISSION or
                        Intent.FLAG_GRANT_WRITE_URI_PERMISSION or
                        Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION,
                )

        // Any result other than RESULT_OK, or a missing data URI, becomes null, which the callback
        // reports as CANCELLED.
        override fun parseResult(resultCode: Int, intent: Intent?): Uri? =
            if (resultCode == Activity.RESULT_OK) intent?.data else null
    }

    /**
     * Keeps the original URI, needed later to delete the document and release its grant, next to
     * the local copy that Dart reads.
     */
    private data class SelectedDocument(val uri: Uri, val cacheFile: File)

    private val encryptionFileLauncher =
        registerForActivityResult(OpenWritableDocument()) { uri ->
            val result = pendingEncryptionPickerResult ?: return@registerForActivityResult
            /**
             * Cleared before any work is done, so the picker can be launched again even if the
             * copy below fails.
             */
            pendingEncryptionPickerResult = null
            if (uri == null) {
                result.error("CANCELLED", "A fájlválasztás megszakadt.", null)
                return@registerForActivityResult
            }

            /**
             * Declared outside the try so the catch can remove a partly written copy.
             */
            var temporaryCopy: File? = null
            try {
                try {
                    // The grant is taken before copying so it is already in place when
                    // finishSelectedFile later deletes the document or releases the grant.
                    contentResolver.takePersistableUriPermission(
                        uri,
                        Intent.FLAG_GRANT_READ_URI_PERMISSION or
                            Intent.FLAG_GRANT_WRITE_URI_PERMISSION,
                    )
                } catch (_: SecurityException) {
                    // A tartós jogosultság nem kötelező, a másolás enélkül is folytatódik.
                }

                val displayName = queryDisplayName(uri)
                // The random token serves as both the map key and the file-name suffix. The
                // "bps-selected-" prefix is one of the prefixes cleanupStaleEncryptionCache
                // removes on the next start.
                val token = UUID.randomUUID().toString()
                val cacheFile = File(cacheDir, "bps-selected-$token.tmp")
                temporaryCopy = cacheFile
                // openInputStream may return null; the elvis operator turns that into an
                // exception, so the caller gets READ_FAILED and the empty copy is deleted.
                contentResolver.openInputStream(uri)?.use { input ->
                    FileOutputStream(cacheFile).use { output ->
                        input.copyTo(output)
                    }
                } ?: throw IllegalStateException("A kiválasztott fájl nem olvasható.")

                // The token is stored only after the whole copy has succeeded, so any token
                // returned to Dart refers to a complete file.
                selectedDocuments[token] = SelectedDocument(uri, cacheFile)
                // size is the length of the cache copy, which is the number of bytes copied from
                // the provider.
                result.success(
                    mapOf(
                        "token" to token,
                        "path" to cacheFile.absolutePath,
                        "name" to displayName,
                        "size" to cacheFile.length(),
                    ),
                )
            } catch (error: Exception) {
                // No map entry exists yet at this point, so deleting the file leaves nothing that
                // points to it.
                temporaryCopy?.delete()
                result.error("READ_FAILED", error.message, null)
            }
        }

    /**
     * The suggested file name is passed at launch time; the MIME type is always generic binary,
     * whatever the file contains.
     */
    private val saveDocumentLauncher =
        registerForActivityResult(
            ActivityResultContracts.CreateDocument("application/octet-stream"),
        ) { uri ->
            val result = pendingSaveResult
            val bytes = pendingRecoveryBytes
            val sourcePath = pendingFileSourcePath
            pendingSaveResult = null
            pendingRecoveryBytes = null
            pendingFileSourcePath = null
            if (result == null) return@registerForActivityResult

            // A null URI means the user cancelled. Missing bytes and a missing path at the same
            // time means there is nothing to write, so that case is reported the same way.
            if (uri == null || (bytes == null && sourcePath == null)) {
                result.error("CANCELLED", "A fájl mentése megszakadt.", null)
                return@registerForActivityResult
            }

            try {
                // Mode "wt" asks the provider to truncate, so a shorter file does not keep the tail
                // of an older one ("w" alone need not truncate).
                contentResolver.openOutputStream(uri, "wt")?.use { output ->
                    if (sourcePath == null) {
                        // The non-null assertion holds: the check above rejects the case where
                        // both are null, and sourcePath is null in this branch.
                        output.write(bytes!!)
                    } else {
                        // The source is streamed from disk instead of loaded into memory, so large
                        // files are written in chunks.
                        FileInputStream(File(sourcePath)).use { input ->
                            input.copyTo(output)
                        }
                    }
                    output.flush()
                } ?: throw IllegalStateException("A kiválasztott hely nem írható.")
                // Dart receives the URI of the created document as a string, not a file path.
                result.success(uri.toString())
            } catch (error: Exception) {
                result.error("WRITE_FAILED", error.message, null)
            }
        }

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        // No handler of this instance has run yet, so the files removed here were never handed out
        // by this instance.
        cleanupStaleEncryptionCache()

        MethodChannel(
            flutterEngine.dartExecutor.binaryMessenger,
            clipboardChannel,
        ).setMethodCallHandler { call, result ->
            when (call.method) {
                "copySensitive" -> {
                    val text = call.argument<String>("text")
                    // Defaults to 30 s and is clamped to 1–60 below: 0 becomes 1, 300 becomes 60.
                    val timeoutSeconds = call.argument<Int>("timeoutSeconds") ?: 30
                    if (text == null) {
                        result.error("INVALID_ARGUMENT", "Hiányzó vágólapadat.", null)
                    } else {
                        copySensitive(text, timeoutSeconds.coerceIn(1, 60))
                        result.success(true)
                    }
                }
                "clear" -> {
                    // clearClipboard also advances the generation, so any pending auto-clear timer
                    // has no effect.
                    clearClipboard()
                    result.success(null)
                }
                else -> result.notImplemented()
            }
        }

        MethodChannel(
            flutterEngine.dartExecutor.binaryMessenger,
            externalStorageChannel,
        ).setMethodCallHandler { call, result ->
            when (call.method) {
                "pickFileForEncryption" -> {
                    // Only one picker at a time; a second request is rejected instead of replacing
                    // the stored Result, which would leave the first caller waiting forever.
                    if (pendingEncryptionPickerResult != null) {
                        result.error(
                            "PICK_IN_PROGRESS",
                            "Egy fájlválasztás már folyamatban van.",
                            null,
                        )
                        return@setMethodCallHandler
                    }
                    // Stored before launch because the callback reads it; if launch throws (for
                    // example, no activity handles the intent), it is cleared again.
                    pendingEncryptionPickerResult = result
                    try {
                        encryptionFileLauncher.launch(arrayOf("*/*"))
                    } catch (error: Exception) {
                        pendingEncryptionPickerResult = null
                        result.error("READ_FAILED", error.message, null)
                    }
                }

                "saveRecoveryFile" -> {
                    val fileName = call.argument<String>("fileName")
                    val bytes = call.argument<ByteArray>("bytes")
                    if (fileName == null || bytes == null) {
                        result.error("INVALID_ARGUMENT", "Hiányzó fájladat.", null)
                        return@setMethodCallHandler
                    }
                    // Checked after argument validation, so bad arguments are reported even while
                    // another save is running.
                    if (pendingSaveResult != null) {
                        result.error(
                            "SAVE_IN_PROGRESS",
                            "Egy helyreállítási fájl mentése már folyamatban van.",
                            null,
                        )
                        return@setMethodCallHandler
                    }
                    try {
                        // The state is set before launch because the callback reads it; the catch
                        // resets all three fields.
                        pendingRecoveryBytes = bytes
                        pendingFileSourcePath = null
                        pendingSaveResult = result
                        // File(...).name keeps only the last path segment, so "a/b/key.bin" is
                        // offered as "key.bin".
                        saveDocumentLauncher.launch(File(fileName).name)
                    } catch (error: Exception) {
                        pendingRecoveryBytes = null
                        pendingFileSourcePath = null
                        pendingSaveResult = null
                        result.error("WRITE_FAILED", error.message, null)
                    }
                }

                "saveFileFromPath" -> {
                    val fileName = call.argument<String>("fileName")
                    val sourcePath = call.argument<String>("sourcePath")
                    // The source must be a regular file when this call is made; if it disappears
                    // before the user picks a location, opening it in the callback fails with
                    // WRITE_FAILED.
                    if (
                        fileName == null ||
                        sourcePath == null ||
                        !File(sourcePath).isFile
                    ) {
                        result.error("INVALID_ARGUMENT", "Hiányzó vagy érvénytelen fájl.", null)
                        return@setMethodCallHandler
                    }
                    if (pendingSaveResult != null) {
                        result.error(
                            "SAVE_IN_PROGRESS",
                            "Egy fájl mentése már folyamatban van.",
                            null,
                        )
                        return@setMethodCallHandler
                    }
                    // Clearing the bytes sends the callback to the file-copy branch.
                    pendingRecoveryBytes = null
                    pendingFileSourcePath = sourcePath
                    pendingSaveResult = result
                    try {
                        saveDocumentLauncher.launch(File(fileName).name)
                    } catch (error: Exception) {
                        pendingFileSourcePath = null
                        pendingSaveResult = null
                        result.error("WRITE_FAILED", error.message, null)
                    }
                }

                "finishSelectedFile" -> {
                    val token = call.argument<String>("token")
                    val deleteOriginal = call.argument<Boolean>("deleteOriginal") ?: false
                    val encryptionVerified =
                        call.argument<Boolean>("encryptionVerified") ?: false
                    // remove consumes the token, so a second finish with the same token gets
                    // INVALID_TOKEN.
                    val selected =
                        token?.let { selectedDocuments.remove(it) }
                    if (selected == null) {
                        result.error(
                            "INVALID_TOKEN",
                            "A fájlválasztás már nem érvényes.",
                            null,
                        )
                        return@setMethodCallHandler
                    }

                    // Deleting the original is refused unless the caller confirms verified
                    // encryption. The entry is put back so the same token can be used again with
                    // corrected flags.
                    if (deleteOriginal && !encryptionVerified) {
                        // The non-null assertion holds: selected can only be non-null if token was
                        // non-null.
                        selectedDocuments[token!!] = selected
                        result.error(
                            "NOT_VERIFIED",
                            "Az eredeti fájl csak ellenőrzött titkosítás után törölhető.",
                            null,
                        )
                        return@setMethodCallHandler
                    }

                    // Starts as true when no deletion was asked for. When deletion is asked for,
                    // it takes deleteDocument's return value, or false if deleteDocument throws.
                    var originalDeleted = !deleteOriginal
                    if (deleteOriginal) {
                        originalDeleted = try {
                            DocumentsContract.deleteDocument(contentResolver, selected.uri)
                        } catch (_: Exception) {
                            false
                        }
                    }

                    // The cache copy is deleted whatever the deletion result, since the token that
                    // referred to it is already gone.
                    selected.cacheFile.delete()
                    // Release failures are ignored, for example when the persistable grant was
                    // never taken at pick time.
                    try {
                        contentResolver.releasePersistableUriPermission(
                            selected.uri,
                            Intent.FLAG_GRANT_READ_URI_PERMISSION or
                                Intent.FLAG_GRANT_WRITE_URI_PERMISSION,
                        )
                    } catch (_: Exception) {
                    }
                    result.success(originalDeleted)
                }

                else -> result.notImplemented()
            }
        }

        MethodChannel(
            flutterEngine.dartExecutor.binaryMessenger,
            fileViewerChannel,
        ).setMethodCallHandler { call, result ->
            val path = call.argument<String>("path")
            // The path is accepted only if it resolves to a file strictly inside cacheDir; every
            // method on this channel depends on this check.
            val file = path?.let { safeCacheFile(it) }
            if (file == null || !file.isFile) {
                result.error("INVALID_FILE", "A megnyitandó fájl nem érvényes.", null)
                return@setMethodCallHandler
            }

            when (call.method) {
                "pdfPageCount" -> {
                    try {
                        // The descriptor and renderer are opened and closed on each call; nothing
                        // is held between calls.
                        ParcelFileDescriptor.open(
                            file,
                            ParcelFileDescriptor.MODE_READ_ONLY,
                        ).use { descriptor ->
                            PdfRenderer(descriptor).use { renderer ->
                                result.success(renderer.pageCount)
                            }
                        }
                    } catch (error: Exception) {
                        result.error("PDF_ERROR", error.message, null)
                    }
                }

                "renderPdfPage" -> {
                    try {
                        // A missing index becomes -1, which the range check below rejects.
                        val index = call.argument<Int>("index") ?: -1
                        // Defaults to 1200 px and is clamped to 320–1800 px.
                        val requestedWidth = call.argument<Int>("width") ?: 1200
                        val targetWidth = requestedWidth.coerceIn(320, 1800)
                        ParcelFileDescriptor.open(
                            file,
                            ParcelFileDescriptor.MODE_READ_ONLY,
                        ).use { descriptor ->
                            PdfRenderer(descriptor).use { renderer ->
                                if (index < 0 || index >= renderer.pageCount) {
                                    throw IllegalArgumentException(
                                        "Érvénytelen PDF-oldal.",
                                    )
                                }
                                renderer.openPage(index).use { page ->
                                    val targetHeight =
                                        ((targetWidth.toDouble() * page.height) / page.width)
                                            .toInt()
                                            .coerceIn(320, 2600)
                                    val bitmap = Bitmap.createBitmap(
                                        targetWidth,
                                        targetHeight,
                                        Bitmap.Config.ARGB_8888,
                                    )
                                    // A new ARGB bitmap is transparent and the page render draws
                                    // no background, so white is painted first.
                                    Canvas(bitmap).drawColor(Color.WHITE)
                                    page.render(
                                        bitmap,
                                        null,
                                        null,
                                        PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY,
                                    )
                                    val output = ByteArrayOutputStream()
                                    // PNG is lossless, and Android ignores the quality argument
                                    // for it.
                                    bitmap.compress(
                                        Bitmap.CompressFormat.PNG,
                                        92,
                                        output,
                                    )
                                    // The PNG bytes are already in output, so the bitmap's memory
                                    // can be freed before replying.
                                    bitmap.recycle()
                                    result.success(output.toByteArray())
                                }
                            }
                        }
                    } catch (error: Exception) {
                        result.error("PDF_ERROR", error.message, null)
                    }
                }

                "openExternalFile" -> {
                    try {
                        // The extension is lowercased before lookup; an unknown extension falls
                        // back to generic binary.
                        val extension = file.extension.lowercase()
                        val mimeType =
                            MimeTypeMap.getSingleton()
                                .getMimeTypeFromExtension(extension)
                                ?: "application/octet-stream"
                        // The authority must match a FileProvider declared with that name, and the
                        // file must lie under one of its configured paths; otherwise getUriForFile
                        // throws and the caller gets OPEN_ERROR.
                        val uri = FileProvider.getUriForFile(
                            this,
                            "$packageName.fileprovider",
                            file,
                        )
                        val intent = Intent(Intent.ACTION_VIEW).apply {
                            setDataAndType(uri, mimeType)
                            // The read grant lets the viewer app open the content URI.
                            // startActivity throws if no app handles the type, which is also
                            // reported as OPEN_ERROR.
                            addFlags(
                                Intent.FLAG_GRANT_READ_URI_PERMISSION or
                                    Intent.FLAG_ACTIVITY_NEW_TASK,
                            )
                        }
                        startActivity(intent)
                        result.success(true)
                    } catch (error: Exception) {
                        result.error("OPEN_ERROR", error.message, null)
                    }
                }

                else -> result.notImplemented()
            }
        }

        MethodChannel(
            flutterEngine.dartExecutor.binaryMessenger,
            autofillChannel,
        ).setMethodCallHandler { call, result ->
            when (call.method) {
                "getStatus" -> result.success(autofillStatus())

                "openProviderSettings" -> {
                    // Before Android O there is no autofill framework, so the answer is false
                    // without trying anything.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                        result.success(false)
                        return@setMethodCallHandler
                    }
                    result.success(openAutofillProviderSettings())
                }

                "requestEnable" -> {
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                        result.success(false)
                        return@setMethodCallHandler
                    }
                    if (isAutofillEnabled()) {
                        result.success(true)
                        return@setMethodCallHandler
                    }
                    // The current provider of another app is saved before the system prompt can
                    // replace it, so its label can still be shown afterwards.
                    rememberCurrentExternalProvider()
                    val intent =
                        Intent(Settings.ACTION_REQUEST_SET_AUTOFILL_SERVICE).apply {
                            // The package URI names this app as the one whose autofill service
                            // should be set.
                            data = Uri.parse("package:$packageName")
                        }
                    startActivity(intent)
                    // True only means the system prompt was started; it says nothing about whether
                    // the user accepted.
                    result.success(true)
                }

                "isEnabled" -> result.success(isAutofillEnabled())

                "updateCredentials" -> {
                    // The list is passed to the store without checking its elements here.
                    val credentials = call.arguments as? List<*>
                    if (credentials == null) {
                        result.error("INVALID_ARGUMENT", "Hiányzó hitelesítő adatok.", null)
                        return@setMethodCallHandler
                    }
                    // Credentials are kept only while this app is the active autofill service;
                    // otherwise the store is emptied and false is returned.
                    if (!isAutofillEnabled()) {
                        AutofillCredentialStore.clear()
                        result.success(false)
                        return@setMethodCallHandler
                    }
                    AutofillCredentialStore.update(credentials)
                    result.success(true)
                }

                "prepareOneTimeCode" -> {
                    val code = call.argument<String>("code")
                    if (code == null) {
                        result.error("INVALID_ARGUMENT", "Hiányzó egyszer használatos kód.", null)
                        return@setMethodCallHandler
                    }
                    // Same rule as for credentials: if this app is not the autofill service, the
                    // code is not kept and all staged data is cleared.
                    if (!isAutofillEnabled()) {
                        AutofillCredentialStore.clear()
                        result.success(false)
                        return@setMethodCallHandler
                    }
                    AutofillCredentialStore.setOneTimeCode(code)
                    result.success(true)
                }

                "prioritizeCredential" -> {
                    val credentialId = call.argument<String>("id")
                    if (credentialId == null) {
                        result.error("INVALID_ARGUMENT", "Hiányzó bejegyzésazonosító.", null)
                        return@setMethodCallHandler
                    }
                    // Same rule again: when this app is not the active service, everything staged
                    // is cleared instead of reordered.
                    if (!isAutofillEnabled()) {
                        AutofillCredentialStore.clear()
                        result.success(false)
                        return@setMethodCallHandler
                    }
                    AutofillCredentialStore.prioritize(credentialId)
                    result.success(true)
                }

                "clearCredentials" -> {
                    AutofillCredentialStore.clear()
                    result.success(true)
                }

                else -> result.notImplemented()
            }
        }

        MethodChannel(
            flutterEngine.dartExecutor.binaryMessenger,
            secureInputChannel,
        ).setMethodCallHandler { call, result ->
            when (call.method) {
                "getStatus" -> result.success(secureInputStatus())

                "stageValue" -> {
                    val kind = call.argument<String>("kind")
                    val value = call.argument<String>("value")
                    // Default TTL of 60 s; the value is passed to the store without clamping.
                    val ttlSeconds = call.argument<Int>("ttlSeconds") ?: 60
                    // kind must be exactly "username" or "password", and an empty value counts as
                    // missing. Invalid input also clears anything staged earlier.
                    if (kind == null || value.isNullOrEmpty() || kind !in setOf("username", "password")) {
                        SecureInputStagingStore.clear()
                        result.error("INVALID_ARGUMENT", "Hiányzó vagy érvénytelen beviteli adat.", null)
                        return@setMethodCallHandler
                    }
                    // "Enabled" here means this app's input method is on the enabled list, not
                    // that it is the current keyboard.
                    if (!isSecureInputEnabled()) {
                        SecureInputStagingStore.clear()
                        result.success(false)
                        return@setMethodCallHandler
                    }
                    SecureInputStagingStore.stage(kind, value, ttlSeconds)
                    result.success(true)
                }

                "stageValues" -> {
                    val username = call.argument<String>("username")
                    val password = call.argument<String>("password")
                    // Default TTL of 90 s for the pair, also passed on without clamping.
                    val ttlSeconds = call.argument<Int>("ttlSeconds") ?: 90
                    // Both values are required; staging only one of them is refused, and the store
                    // is cleared.
                    if (username.isNullOrEmpty() || password.isNullOrEmpty()) {
                        SecureInputStagingStore.clear()
                        result.error("INVALID_ARGUMENT", "A felhasználónév és a jelszó is szükséges.", null)
                        return@setMethodCallHandler
                    }
                    if (!isSecureInputEnabled()) {
                        SecureInputStagingStore.clear()
                        result.success(false)
                        return@setMethodCallHandler
                    }
                    SecureInputStagingStore.stageBoth(username, password, ttlSeconds)
                    result.success(true)
                }

                "showPicker" -> result.success(showInputMethodPicker())
                "openSettings" -> result.success(openInputMethodSettings())
                "clear" -> {
                    SecureInputStagingStore.clear()
                    result.success(null)
                }
                else -> result.notImplemented()
            }
        }
    }

    /**
     * On P and later, it compares the active autofill component's package with this app. On O and
     * O_MR1, hasEnabledAutofillServices reports whether the calling app's own service is enabled.
     */
    private fun isAutofillEnabled(): Boolean {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return false
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return activeAutofillService()?.packageName == packageName
        }
        return getSystemService(AutofillManager::class.java)?.hasEnabledAutofillServices() == true
    }

    private fun activeAutofillService(): ComponentName? {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) return null
        return getSystemService(AutofillManager::class.java)?.autofillServiceComponentName
    }

    /**
     * If the service info cannot be loaded, the package name is returned as the label.
     */
    private fun providerLabel(component: ComponentName?): String? {
        if (component == null) return null
        return try {
            val serviceInfo = packageManager.getServiceInfo(component, 0)
            serviceInfo.loadLabel(packageManager).toString()
        } catch (_: Exception) {
            component.packageName
        }
    }

    /**
     * Saves the component and label of another app's autofill service; this app's own service is
     * never saved, so the stored entry always refers to a different provider.
     */
    private fun rememberCurrentExternalProvider() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) return
        val current = activeAutofillService() ?: return
        if (current.packageName == packageName) return
        getSharedPreferences("autofill_provider", Context.MODE_PRIVATE).edit()
            .putString("last_component", current.flattenToString())
            .putString("last_label", providerLabel(current))
            .apply()
    }

    /**
     * When this app is active, the label is a fixed string. Otherwise it is the other provider's
     * label, or null when there is none or before P.
     */
    private fun autofillStatus(): Map<String, Any?> {
        val supported = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
        val active = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            activeAutofillService()
        } else {
            null
        }
        val solnoDorActive = isAutofillEnabled()
        if (active != null && active.packageName != packageName) {
            rememberCurrentExternalProvider()
        }
        val preferences = getSharedPreferences("autofill_provider", Context.MODE_PRIVATE)
        return mapOf(
            "supported" to supported,
            "solnoDorActive" to solnoDorActive,
            "activeLabel" to if (solnoDorActive) "SolnoDor Safe" else providerLabel(active),
            "lastExternalLabel" to preferences.getString("last_label", null),
        )
    }

    /**
     * The candidate intents are tried in order, and only the first one that resolves is started.
     * General security settings are the last option; if nothing resolves or the start throws, the
     * result is false.
     */
    private fun openAutofillProviderSettings(): Boolean {
        val candidates = listOf(
            Intent("android.settings.CREDENTIAL_PROVIDER"),
            Intent("com.samsung.settings.DEFAULT_AUTOFILL_PICKER"),
            Intent(Settings.ACTION_SECURITY_SETTINGS),
        )
        return candidates.firstOrNull {
            it.resolveActivity(packageManager) != null
        }?.let {
            try {
                startActivity(it)
                true
            } catch (_: Exception) {
                false
            }
        } ?: false
    }

    /**
     * Looks only at enabled input methods and matches both this package and the exact service
     * class name.
     */
    private fun secureInputInfo(): InputMethodInfo? {
        val manager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        return manager.enabledInputMethodList.firstOrNull { info ->
            info.serviceInfo.packageName == packageName &&
                info.serviceInfo.name == SolnoDorSecureInputMethodService::class.java.name
        }
    }

    private fun isSecureInputEnabled(): Boolean = secureInputInfo() != null

    /**
     * DEFAULT_INPUT_METHOD holds the current keyboard as a short flattened component, such as
     * "package/.ClassName". It is compared with this service's short form, and a null setting
     * counts as not selected.
     */
    private fun isSecureInputSelected(): Boolean {
        val selected =
            Settings.Secure.getString(contentResolver, Settings.Secure.DEFAULT_INPUT_METHOD)
                ?: return false
        val expected = ComponentName(
            this,
            SolnoDorSecureInputMethodService::class.java,
        ).flattenToShortString()
        return selected == expected
    }

    /**
     * recommended is true on API levels up to and including 33 and false after that.
     */
    private fun secureInputStatus(): Map<String, Boolean> {
        return mapOf(
            "supported" to packageManager.hasSystemFeature(PackageManager.FEATURE_INPUT_METHODS),
            "enabled" to isSecureInputEnabled(),
            "selected" to isSecureInputSelected(),
            "recommended" to (Build.VERSION.SDK_INT <= Build.VERSION_CODES.TIRAMISU),
        )
    }

    private fun openInputMethodSettings(): Boolean {
        return try {
            startActivity(Intent(Settings.ACTION_INPUT_METHOD_SETTINGS))
            true
        } catch (_: Exception) {
            false
        }
    }

    private fun showInputMethodPicker(): Boolean {
        return try {
            val manager =
                getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            manager.showInputMethodPicker()
            true
        } catch (_: Exception) {
            false
        }
    }

    /**
     * The generation is advanced first so any pending timer becomes inactive. Before P there is no
     * clear call, so the clip is replaced with an empty plain-text one.
     */
    private fun clearClipboard() {
        clipboardGeneration += 1
        val clipboard = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            clipboard.clearPrimaryClip()
        } else {
            clipboard.setPrimaryClip(ClipData.newPlainText("", ""))
        }
    }

    /**
     * Deletes regular files in cacheDir whose names start with any of the five prefixes. If
     * listFiles returns null, nothing happens, and deletion failures are ignored.
     */
    private fun cleanupStaleEncryptionCache() {
        cacheDir.listFiles()
            ?.filter { file ->
                file.isFile && (
                    file.name.startsWith("bps-selected-") ||
                    file.name.startsWith("bps-open-") ||
                    file.name.startsWith("bps-decrypt-") ||
                    file.name.startsWith("bps-received-") ||
                    file.name.startsWith("bps-transfer-")
                )
            }
            ?.forEach {
                try {
                    it.delete()
                } catch (_: Exception) {
                }
            }
    }

    /**
     * Canonical paths resolve ".." and symlinks before the prefix check. Requiring root plus a
     * separator rejects cacheDir itself and sibling folders: with root /data/x/cache,
     * /data/x/cache2/f gives null and /data/x/cache/f is accepted.
     */
    private fun safeCacheFile(path: String): File? {
        return try {
            val candidate = File(path).canonicalFile
            val root = cacheDir.canonicalFile
            if (candidate.path.startsWith(root.path + File.separator)) candidate else null
        } catch (_: Exception) {
            null
        }
    }

    /**
     * The provider's display name is used first, then the URI's last segment after '/'.
     * File(...).name removes any directory part, and a blank result becomes "fajl".
     */
    private fun queryDisplayName(uri: Uri): String {
        var displayName: String? = null
        contentResolver.query(
            uri,
            arrayOf(OpenableColumns.DISPLAY_NAME),
            null,
            null,
            null,
        )?.use { cursor ->
            if (cursor.moveToFirst()) {
                displayName = cursor.getString(0)
            }
        }
        val fallback = uri.lastPathSegment?.substringAfterLast('/') ?: "fajl"
        return File(displayName ?: fallback).name.ifBlank { "fajl" }
    }

    private fun copySensitive(text: String, timeoutSeconds: Int) {
        val clipboard = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
        // A random label marks this specific clip, so the timer can later tell whether the
        // clipboard still holds it.
        val generatedLabel = "SolnoDorSafe:${UUID.randomUUID()}"
        val clip = ClipData.newPlainText(generatedLabel, text)
        // EXTRA_IS_SENSITIVE is a plain string key; the system honours it from API 33, and on
        // older releases it is just an extra on the description.
        clip.description.extras = PersistableBundle().apply {
            putBoolean(ClipDescription.EXTRA_IS_SENSITIVE, true)
        }
        clipboardGeneration += 1
        val generation = clipboardGeneration
        clipboard.setPrimaryClip(clip)
        clipboardHandler.postDelayed({
            // A newer copy or an explicit clear has already happened, so this timer must not act.
            if (clipboardGeneration != generation) return@postDelayed
            val currentLabel = clipboard.primaryClipDescription?.label?.toString()
            // The clipboard is cleared only when it is empty or still holds this clip. Content
            // copied later by another app carries a different label and is left alone.
            if (currentLabel == null || currentLabel == generatedLabel) {
                clearClipboard()
            }
        }, timeoutSeconds * 1000L)
    }
}
