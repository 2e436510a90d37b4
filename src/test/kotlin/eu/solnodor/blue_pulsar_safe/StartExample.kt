/*
 * Reads one call from system properties and turns its JSON arguments into the Map, List and number
 * shapes the handlers expect. It sends the call through the same harness as the tests and prints
 * one line for the outcome.
 */
package eu.solnodor.blue_pulsar_safe

import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The start example (see README): starts the app as the launcher does, then plays the Dart side for
 * one call given by -Dchannel, -Dmethod and -Darguments (JSON), and prints the reply.
 */
@RunWith(RobolectricTestRunner::class)
class StartExample {
    @Test
    fun start() {
        val activity = launchApp()
        val arguments = System.getProperty("arguments")?.let { fromJson(JSONTokener(it).nextValue()) }
        // Accepts the full channel name or the part after solnodor.eu/safe/, since call adds that
        // prefix back.
        val channel = System.getProperty("channel").removePrefix("solnodor.eu/safe/")
        val reply = activity.call(channel, System.getProperty("method"), arguments)
        // Byte arrays, such as rendered PDF pages, are printed as their length.
        val value = reply.value.let { if (it is ByteArray) "${it.size} bytes" else it }
        println(
            when {
                !reply.replied -> "no reply yet: the call waits for a picker"
                reply.notImplemented -> "reply: not implemented"
                reply.errorCode != null -> "reply: error ${reply.errorCode}: ${reply.errorMessage}"
                else -> "reply: $value"
            },
        )
    }

    // JSON as the Dart codec delivers it: objects as Map, arrays as List, numbers as Int where they fit.
    private fun fromJson(value: Any?): Any? = when (value) {
        is JSONObject -> value.keys().asSequence().associateWith { fromJson(value.get(it)) }
        is JSONArray -> (0 until value.length()).map { fromJson(value.get(it)) }
        // JSONObject.NULL, which stands for JSON null, becomes Kotlin null.
        JSONObject.NULL -> null
        else -> value
    }
}
