/*
 * An input method that shows one button per staged username or password and types that value into
 * the focused field. onCreateInputView builds an empty vertical container and keeps it in
 * keyboard, and each onStartInputView refills it from SecureInputStagingStore. The buttons
 * therefore match what had not expired when the input view last started.
 */
package eu.solnodor.blue_pulsar_safe

import android.inputmethodservice.InputMethodService
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

class SolnoDorSecureInputMethodService : InputMethodService() {
    /**
     * Kinds in the order their buttons appear, each paired with its button label.
     */
    private val keys = listOf("username" to "Felhasználónév", "password" to "Jelszó")
    private var keyboard: LinearLayout? = null

    override fun onCreateInputView(): View =
        LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }.also { keyboard = it }

    override fun onStartInputView(info: EditorInfo?, restarting: Boolean) {
        super.onStartInputView(info, restarting)
        showKeys()
    }

    // One key per staged value that has not expired; a key reads its value again when pressed.
    private fun showKeys() {
        // Before onCreateInputView has run there is no container, so nothing is drawn.
        val view = keyboard ?: return
        view.removeAllViews()
        keys.filter { (kind, _) -> SecureInputStagingStore.current(kind) != null }.forEach { (kind, label) ->
            view.addView(Button(this).apply {
                text = label
                setOnClickListener {
                    SecureInputStagingStore.current(kind)?.let { currentInputConnection?.commitText(it, 1) }
                    // Redrawing after every press drops the button of a value that expired in the
                    // meantime.
                    showKeys()
                }
            })
        }
        if (view.childCount == 0) {
            view.addView(TextView(this).apply { text = "Nincs előkészített beviteli adat." })
        }
    }
}
