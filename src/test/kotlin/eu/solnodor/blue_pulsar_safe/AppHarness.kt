/*
 * Test helpers that start the real launcher activity under Robolectric and play the Dart side of
 * its method channels. launchApp takes the activity class from the manifest's launch intent and
 * runs it through setup. call then sends one method on the channel named after solnodor.eu/safe/,
 * and Reply records whichever result method answers.
 */
package eu.solnodor.blue_pulsar_safe

import android.content.Intent
import io.flutter.plugin.common.MethodChannel
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper

/** What the Dart side got back from a method call. */
class Reply : MethodChannel.Result {
    var replied = false
    var value: Any? = null
    var errorCode: String? = null
    var errorMessage: String? = null
    var notImplemented = false

    override fun success(result: Any?) {
        replied = true
        value = result
    }

    override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
        replied = true
        this.errorCode = errorCode
        this.errorMessage = errorMessage
    }

    override fun notImplemented() {
        replied = true
        notImplemented = true
    }
}

/** Starts the app's launcher activity the way the launcher does. */
fun launchApp(): MainActivity {
    val context = RuntimeEnvironment.getApplication()
    // Throws a null pointer exception if the manifest declares no launcher activity.
    val intent = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
    @Suppress("UNCHECKED_CAST")
    val activityClass = Class.forName(intent.component!!.className) as Class<MainActivity>
    return Robolectric.buildActivity(activityClass, intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)).setup().get()
}

/** Plays the Dart side: one method call on [channel], the main looper run until idle. */
fun MainActivity.call(channel: String, method: String, arguments: Any? = null): Reply {
    val reply = Reply()
    flutterEngine!!.dartExecutor.binaryMessenger.send("solnodor.eu/safe/$channel", method, arguments, reply)
    // A handler that answers on the main looper is heard only after this; one waiting for a picker
    // leaves replied false.
    ShadowLooper.idleMainLooper()
    return reply
}
