/*
 * Answers Android autofill requests by walking every window's view tree. Text fields are sorted
 * into one-time-code, password and username targets by their hints, id and text, and password
 * fields also by their input type; the page's web domains are collected along the way. The service
 * then offers the stored one-time code, if it is still valid, for the code fields. It also offers
 * up to 20 stored credentials whose url matches the page domain or, for native apps, the app
 * package. Requests from this app's own activities get a null response, and save requests are
 * acknowledged without storing anything.
 */
package eu.solnodor.blue_pulsar_safe

import android.app.assist.AssistStructure
import android.os.CancellationSignal
import android.service.autofill.AutofillService
import android.service.autofill.Dataset
import android.service.autofill.FillCallback
import android.service.autofill.FillRequest
import android.service.autofill.FillResponse
import android.service.autofill.SaveCallback
import android.service.autofill.SaveRequest
import android.text.InputType
import android.view.View
import android.view.autofill.AutofillValue
import android.widget.RemoteViews
import java.net.URI

class SolnoDorAutofillService : AutofillService() {
    override fun onFillRequest(
        request: FillRequest,
        cancellationSignal: CancellationSignal,
        callback: FillCallback,
    ) {
        val structure = request.fillContexts.lastOrNull()?.structure
        // Activities of this app's own package never receive suggestions.
        if (structure == null || structure.activityComponent?.packageName == packageName) {
            callback.onSuccess(null)
            return
        }

        val fields = ParsedFields()
        for (windowIndex in 0 until structure.windowNodeCount) {
            parseNode(structure.getWindowNodeAt(windowIndex).rootViewNode, fields)
        }
        if (fields.isEmpty()) {
            callback.onSuccess(null)
            return
        }

        val response = FillResponse.Builder()
        var hasDataset = false

        if (fields.otpIds.isNotEmpty()) {
            AutofillCredentialStore.currentOneTimeCode()?.let { code ->
                val presentation = presentation("SolnoDor Safe • 2FA-kód")
                val builder = Dataset.Builder(presentation)
                fields.otpIds.forEach { id ->
                    builder.setValue(id, AutofillValue.forText(code), presentation)
                }
                response.addDataset(builder.build())
                hasDataset = true
            }
        }

        val appPackage = structure.activityComponent?.packageName
        // At most 20 matches get a dataset, in store order, so a credential moved to the front by
        // prioritize is listed first.
        filterCredentials(AutofillCredentialStore.snapshot(), fields.webDomains, appPackage).take(20).forEach { credential ->
            val presentation = presentation("${credential.title} • ${maskIdentity(credential.username)}")
            val builder = Dataset.Builder(presentation)
            var populated = false

            if (credential.username.isNotEmpty()) {
                fields.usernameIds.forEach { id ->
                    builder.setValue(id, AutofillValue.forText(credential.username), presentation)
                    populated = true
                }
            }
            fields.passwordIds.forEach { id ->
                builder.setValue(id, AutofillValue.forText(credential.password), presentation)
                populated = true
            }

            // A credential is offered only if it filled at least one field. One with an empty
            // username, on a form with no password field, is dropped.
            if (populated) {
                response.addDataset(builder.build())
                hasDataset = true
            }
        }

        // A null response tells the framework there are no suggestions.
        callback.onSuccess(if (hasDataset) response.build() else null)
    }

    override fun onSaveRequest(request: SaveRequest, callback: SaveCallback) {
        // Every save request is acknowledged without reading or storing its contents.
        callback.onSuccess()
    }

    private fun parseNode(node: AssistStructure.ViewNode, fields: ParsedFields) {
        val id = node.autofillId
        val hints = mutableListOf<String>()
        node.autofillHints?.forEach { hints.add(it.lowercase()) }
        node.hint?.let { hints.add(it.toString().lowercase()) }
        node.idEntry?.let { hints.add(it.lowercase()) }
        node.text?.let { hints.add(it.toString().lowercase()) }
        // All signals are lowercased and joined, so the keyword checks are case-insensitive
        // substring tests over hints, id and visible text together.
        val signals = hints.joinToString(" ")

        // Domains are taken from any node, not only text fields, so a domain set on a container
        // still counts.
        node.webDomain?.takeIf { it.isNotBlank() }?.let { fields.webDomains.add(normalizeDomain(it)) }

        if (id != null && node.autofillType == View.AUTOFILL_TYPE_TEXT) {
            // The order settles overlaps: a field whose signals contain both "otp" and "password"
            // becomes a one-time-code target, never a password target.
            when {
                isOtp(signals) -> fields.otpIds.add(id)
                isPassword(node.inputType, signals) -> fields.passwordIds.add(id)
                isUsername(signals) -> fields.usernameIds.add(id)
            }
        }

        for (index in 0 until node.childCount) {
            parseNode(node.getChildAt(index), fields)
        }
    }

    private fun isPassword(inputType: Int, signals: String): Boolean {
        // The input type variation decides first, and keyword search covers fields declared as
        // plain text.
        val variation = inputType and InputType.TYPE_MASK_VARIATION
        return variation == InputType.TYPE_TEXT_VARIATION_PASSWORD ||
            variation == InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD ||
            variation == InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD ||
            signals.contains("password") ||
            signals.contains("jelszó")
    }

    private fun isUsername(signals: String): Boolean = listOf(
        "username",
        "user",
        "email",
        "e-mail",
        "login",
        "felhasználó",
    ).any(signals::contains)

    private fun isOtp(signals: String): Boolean = listOf(
        "otp",
        "one-time",
        "2fa",
        "verification code",
        "ellenőrző kód",
    ).any(signals::contains)

    private fun filterCredentials(items: List<AutofillCredential>, domains: Set<String>, appPackage: String?): List<AutofillCredential> {
        // A native app reports no web domain: only credentials stored under its package name are offered.
        if (domains.isEmpty()) {
            return items.filter { appPackage != null && domainFromUrl(it.url) == normalizeDomain(appPackage) }
        }
        return items.filter { credential ->
            val credentialDomain = domainFromUrl(credential.url) ?: return@filter false
            // A match in either direction counts: a credential for login.example.com fits the page
            // example.com, and a credential for example.com fits the page login.example.com.
            domains.any { domain ->
                credentialDomain == domain ||
                    credentialDomain.endsWith(".$domain") ||
                    domain.endsWith(".$credentialDomain")
            }
        }
    }

    private fun domainFromUrl(value: String): String? {
        if (value.isBlank()) return null
        return try {
            val normalized = if (value.contains("://")) value else "https://$value"
            URI(normalized).host?.let(::normalizeDomain)
        } catch (_: Exception) {
            null
        }
    }

    private fun normalizeDomain(value: String): String =
        value.trim().lowercase().removePrefix("www.")

    private fun presentation(label: String): RemoteViews =
        RemoteViews(packageName, android.R.layout.simple_list_item_1).apply {
            setTextViewText(android.R.id.text1, label)
        }

    private fun maskIdentity(value: String): String {
        if (value.isEmpty()) return "Jelszó"
        val at = value.indexOf('@')
        // With no '@', or with '@' first, the first three characters stay and the rest become
        // stars: "alexander" shows as "ale******", while "bob" stays "bob".
        if (at <= 0) return value.take(3) + "*".repeat(maxOf(value.length - 3, 0))
        val local = value.substring(0, at)
        val keep = local.take(3)
        return keep + "*".repeat(maxOf(local.length - keep.length, 0)) + value.substring(at)
    }
}
