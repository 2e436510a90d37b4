/*
 * Tests the secure_input channel and the keyboard service together. Enabling is imitated by giving
 * the shadow InputMethodManager an InputMethodInfo built from the service the manifest declares,
 * and selecting by writing DEFAULT_INPUT_METHOD. The keyboard test binds
 * SolnoDorSecureInputMethodService to a real EditText's input connection, so the text a key types
 * can be read back from the field.
 */
package eu.solnodor.blue_pulsar_safe

import android.content.Intent
import android.content.pm.PackageManager
import android.provider.Settings
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodInfo
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class SecureInputTest {
    private val activity = launchApp()

    /** Enables the keyboard as Android does, from the service that the manifest declares. */
    private fun enableKeyboard() {
        // single fails unless exactly one input method service is declared; GET_META_DATA is
        // needed because InputMethodInfo reads its settings from that service's metadata.
        val service = activity.packageManager.queryIntentServices(
            Intent("android.view.InputMethod").setPackage(activity.packageName),
            PackageManager.GET_META_DATA,
        ).single()
        val manager = activity.getSystemService(InputMethodManager::class.java)!!
        shadowOf(manager).setEnabledInputMethodInfoList(listOf(InputMethodInfo(activity, service)))
    }

    @Test
    fun statusTellsWhetherTheKeyboardIsEnabledAndSelected() {
        val off = activity.call("secure_input", "getStatus").value as Map<*, *>
        assertEquals(false, off["enabled"])
        assertEquals(false, off["selected"])

        enableKeyboard()
        Settings.Secure.putString(
            activity.contentResolver,
            Settings.Secure.DEFAULT_INPUT_METHOD,
            "${activity.packageName}/.SolnoDorSecureInputMethodService",
        )
        val on = activity.call("secure_input", "getStatus").value as Map<*, *>
        assertEquals(true, on["enabled"])
        assertEquals(true, on["selected"])
    }

    @Test
    fun stagingNeedsTheKeyboardAndRejectsBadInputByClearing() {
        val both = mapOf("username" to "anna", "password" to "titok", "ttlSeconds" to 60)
        // Before the keyboard is enabled, staging is refused with false and nothing is stored.
        assertEquals(false, activity.call("secure_input", "stageValues", both).value)
        assertNull(SecureInputStagingStore.current("username"))

        enableKeyboard()
        assertEquals(true, activity.call("secure_input", "stageValues", both).value)
        assertEquals("anna", SecureInputStagingStore.current("username"))

        val badKind = mapOf("kind" to "pin", "value" to "1234")
        // An unknown kind fails and also wipes the values staged before it, here anna.
        assertEquals("INVALID_ARGUMENT", activity.call("secure_input", "stageValue", badKind).errorCode)
        assertNull(SecureInputStagingStore.current("username"))

        assertEquals(true, activity.call("secure_input", "stageValue", mapOf("kind" to "password", "value" to "x")).value)
        // stageValues without a password fails and clears the password staged just before.
        assertEquals("INVALID_ARGUMENT", activity.call("secure_input", "stageValues", mapOf("username" to "anna")).errorCode)
        assertNull(SecureInputStagingStore.current("password"))
    }

    @Test
    fun keyboardTypesAStagedValueUntilItExpires() {
        SecureInputStagingStore.clear()
        enableKeyboard()
        // ttlSeconds 5 makes the value expire 5000 ms after staging.
        activity.call("secure_input", "stageValue", mapOf("kind" to "password", "value" to "titok", "ttlSeconds" to 5))
        val field = EditText(activity)
        val info = EditorInfo()
        val keyboard = Robolectric.setupService(SolnoDorSecureInputMethodService::class.java)
        // Binds the service to the field's input connection, so text that a key commits lands in
        // field.
        keyboard.onCreateInputMethodInterface().startInput(field.onCreateInputConnection(info), info)
        val view = keyboard.onCreateInputView() as LinearLayout

        // Fills the view created just above with one key per unexpired value; only the password is
        // staged.
        keyboard.onStartInputView(info, false)
        val key = view.getChildAt(0) as Button
        assertEquals("Jelszó", key.text)
        key.performClick()
        assertEquals("titok", field.text.toString())

        // Six seconds of looper time pass the five-second expiry, so the redraw leaves only the
        // message shown when nothing is staged.
        ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS)
        keyboard.onStartInputView(info, false)
        assertEquals(1, view.childCount)
        assertFalse(view.getChildAt(0) is Button)
    }

    @Test
    fun pickerAndSettingsOpen() {
        assertEquals(true, activity.call("secure_input", "showPicker").value)
        assertEquals(true, activity.call("secure_input", "openSettings").value)
        // Only the settings screen is checked; showPicker just has to answer true.
        assertEquals(Settings.ACTION_INPUT_METHOD_SETTINGS, shadowOf(activity).nextStartedActivity.action)
    }
}
