/*
 * Holds in memory the credentials and the one-time code that the autofill service reads. Writers
 * replace the whole list under the object lock, and snapshot reads the volatile reference without
 * locking, so a reader always gets a complete old or new list. The code lives for 35 seconds and
 * is dropped lazily on the next read.
 */
package eu.solnodor.blue_pulsar_safe

object AutofillCredentialStore {
    @Volatile
    private var credentials: List<AutofillCredential> = emptyList()

    @Volatile
    private var oneTimeCode: String? = null

    @Volatile
    private var oneTimeCodeExpiresAt: Long = 0L

    @Synchronized
    fun update(rawCredentials: List<*>) {
        // Entries are skipped if they are not maps, lack a string id, title or password, or have
        // an empty password. Username and url default to empty.
        credentials = rawCredentials.mapNotNull { item ->
            val entry = item as? Map<*, *> ?: return@mapNotNull null
            val id = entry["id"] as? String ?: return@mapNotNull null
            val title = entry["title"] as? String ?: return@mapNotNull null
            val password = entry["password"] as? String ?: return@mapNotNull null
            if (password.isEmpty()) return@mapNotNull null
            AutofillCredential(
                id = id,
                title = title,
                username = entry["username"] as? String ?: "",
                password = password,
                url = entry["url"] as? String ?: "",
            )
        }
    }

    @Synchronized
    fun prioritize(id: String) {
        val selected = credentials.firstOrNull { it.id == id } ?: return
        // Moves the match to the front and keeps the others in their order. An unknown id leaves
        // the list unchanged.
        credentials = listOf(selected) + credentials.filter { it.id != id }
    }

    fun snapshot(): List<AutofillCredential> = credentials

    @Synchronized
    fun setOneTimeCode(code: String) {
        oneTimeCode = code
        oneTimeCodeExpiresAt = System.currentTimeMillis() + 35_000L
    }

    @Synchronized
    fun currentOneTimeCode(): String? {
        // Expiry is checked only here, so a stale code stays in memory until someone asks for it
        // or clear runs.
        if (System.currentTimeMillis() >= oneTimeCodeExpiresAt) {
            oneTimeCode = null
            oneTimeCodeExpiresAt = 0L
        }
        return oneTimeCode
    }

    @Synchronized
    fun clear() {
        credentials = emptyList()
        oneTimeCode = null
        oneTimeCodeExpiresAt = 0L
    }
}
