// Stand-in for the Flutter engine's FlutterFragmentActivity, which no reachable registry serves.
// It starts no engine and draws nothing: onCreate hands a new FlutterEngine to
// configureFlutterEngine once, and the engine's messenger plays the Dart side.
package io.flutter.embedding.android

import android.os.Bundle
import androidx.fragment.app.FragmentActivity
import io.flutter.embedding.engine.FlutterEngine

open class FlutterFragmentActivity : FragmentActivity() {
    /**
     * Public here; Flutter's own getFlutterEngine is protected.
     */
    var flutterEngine: FlutterEngine? = null
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        flutterEngine = FlutterEngine().also { configureFlutterEngine(it) }
    }

    open fun configureFlutterEngine(flutterEngine: FlutterEngine) {}
}
