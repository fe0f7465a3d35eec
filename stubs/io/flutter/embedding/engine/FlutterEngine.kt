// Stand-in for the Flutter embedding's FlutterEngine (the host program, not served here): it runs no
// Dart; its messenger plays the Flutter side.
package io.flutter.embedding.engine

import io.flutter.plugin.common.BinaryMessenger

class FlutterEngine {
    class DartExecutor {
        val binaryMessenger = BinaryMessenger()
    }

    val dartExecutor = DartExecutor()
}
