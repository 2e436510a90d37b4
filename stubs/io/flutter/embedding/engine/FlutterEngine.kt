// Stand-in for the Flutter engine, which no reachable registry serves: no Dart VM runs, and
// binaryMessenger carries method calls to the channels' handlers without a codec.
package io.flutter.embedding.engine

import io.flutter.plugin.common.BinaryMessenger

/**
 * Flutter's engine constructors take a Context.
 */
class FlutterEngine {
    val dartExecutor = DartExecutor()
}

class DartExecutor {
    val binaryMessenger = BinaryMessenger()
}
