/*
 * Keeps at most one value per kind, each with an expiry time, for the keyboard to type later. All
 * methods lock the object, and an expired value lingers until current reads it or clear runs.
 */
package eu.solnodor.blue_pulsar_safe

object SecureInputStagingStore {
    private class StagedValue(val value: String, val expiresAt: Long)

    private val values = HashMap<String, StagedValue>()

    @Synchronized
    fun stage(kind: String, value: String, ttlSeconds: Int) {
        /**
         * Restaging a kind replaces the old value; ttlSeconds 5 sets the expiry 5000 ms after now.
         */
        values[kind] = StagedValue(value, System.currentTimeMillis() + ttlSeconds * 1000L)
    }

    @Synchronized
    fun stageBoth(username: String, password: String, ttlSeconds: Int) {
        stage("username", username, ttlSeconds)
        stage("password", password, ttlSeconds)
    }

    @Synchronized
    fun current(kind: String): String? {
        val staged = values[kind] ?: return null
        if (System.currentTimeMillis() >= staged.expiresAt) {
            values.remove(kind)
            return null
        }
        return staged.value
    }

    @Synchronized
    fun clear() {
        values.clear()
    }
}
