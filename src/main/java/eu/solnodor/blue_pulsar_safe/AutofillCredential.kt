/*
 * Immutable record of one saved login offered as an autofill suggestion.
 */
package eu.solnodor.blue_pulsar_safe

data class AutofillCredential(
    val id: String,
    val title: String,
    val username: String,
    val password: String,
    val url: String,
)
