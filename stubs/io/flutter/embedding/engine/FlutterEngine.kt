// Stand-in for Flutter's embedding (io.flutter.embedding.engine), which no registry here serves:
// an engine without Dart, holding only the messenger that the channels use.
package io.flutter.embedding.engine

import android.content.Context
import io.flutter.plugin.common.BinaryMessenger

/**
 * Ignores context, unlike Flutter's, which loads its native engine.
 */
class FlutterEngine(context: Context) {
    val dartExecutor = DartExecutor()

    class DartExecutor {
        val binaryMessenger = BinaryMessenger()
    }
}
