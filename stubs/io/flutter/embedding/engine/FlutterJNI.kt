// Stand-in for the Flutter engine's native interface: only its log, written to android.util.Log.
package io.flutter.embedding.engine

import android.util.Log

object FlutterJNI {
    @JvmStatic
    fun log(message: String) {
        Log.i("flutter", message)
    }
}
