// Stand-in for the registrant that the Flutter tool generates for each app. This project has no
// plugin classes, so it registers none.
package io.flutter.plugins

import android.util.Log
import embedding.EngineHandle

object GeneratedPluginRegistrant {
    @JvmStatic
    fun registerWith(engine: EngineHandle) {
        Log.i("GeneratedPluginRegistrant", "No plugins to register with $engine")
    }
}
