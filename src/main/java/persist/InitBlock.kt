package persist

import app.healthsync.HealthRecordBridge
import kotlin.coroutines.Continuation

/**
 * Runs the bridge's init tasks on the stored value, in order, each mapping the old value to the
 * new one; writes the file when the value changed and returns the final state.
 */
class InitBlock(
    private val store: PersistentStore,
    private val bridge: HealthRecordBridge,
    private val continuation: Continuation<StoreState>?
) : () -> StoreState {
    override fun invoke(): StoreState {
        // Reads with hasLock true, because the caller already holds the coordinator lock.
        val old = PersistentStore.readState(store, true).value
        var value = old
        // Tasks run in list order; each one gets the previous task's output.
        for (task in bridge.third as List<*>) {
            // The cast is unchecked, so each task must be a one-argument function over String?.
            @Suppress("UNCHECKED_CAST")
            value = (task as (String?) -> String?)(value)
        }
        // An unchanged value skips the write; a null result deletes the file.
        if (value != old) {
            if (value == null) store.file.delete() else store.file.writeText(value)
        }
        return StoreState(value)
    }
}
