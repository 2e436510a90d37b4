/*
 * Gathers autofill ids of username, password and one-time-code fields, plus page web domains;
 * isEmpty ignores the domains.
 */
package eu.solnodor.blue_pulsar_safe

import android.view.autofill.AutofillId

class ParsedFields {
    val usernameIds = mutableListOf<AutofillId>()
    val passwordIds = mutableListOf<AutofillId>()
    val otpIds = mutableListOf<AutofillId>()
    val webDomains = mutableSetOf<String>()

    fun isEmpty(): Boolean = usernameIds.isEmpty() && passwordIds.isEmpty() && otpIds.isEmpty()
}
