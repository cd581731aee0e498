package fragments

import android.util.Log
import app.healthsync.HealthRecordBridge

class FragmentHost {
    /**
     * Fragment layout: added list, active map and saved state.
     */
    @JvmField
    val store = HealthRecordBridge(0)

    /**
     * Logging follows the level set for the FragmentManager tag.
     */
    companion object {
        @JvmStatic
        fun isLoggable(level: Int): Boolean = Log.isLoggable("FragmentManager", level)
    }
}
