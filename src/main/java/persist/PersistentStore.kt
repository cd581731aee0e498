package persist

import java.io.File
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * A value kept in [file], read and migrated under the coordinator's lock.
 */
class PersistentStore(@JvmField val file: File) {
    private val coordinator = Coordinator()

    @JvmField
    val cache = Cache()

    fun coordinator(): Coordinator = coordinator

    class Coordinator {
        @JvmField
        val mutex = Mutex()

        /**
         * Kotlin's Mutex is not reentrant, so block must not lock again.
         */
        suspend fun <T> lock(block: () -> T): T = mutex.withLock { block() }
    }

    /**
     * Keeps the newest state where a reader can get it.
     */
    class Cache {
        /**
         * Volatile, so readers on other threads see the newest state.
         */
        @Volatile
        var state: StoreState? = null
            private set

        fun update(state: StoreState) {
            this.state = state
        }
    }

    companion object {
        /**
         * A missing file reads as a null value, not as an error.
         */
        @JvmStatic
        fun readState(store: PersistentStore, hasLock: Boolean): StoreState =
            StoreState(if (store.file.exists()) store.file.readText() else null)
    }
}
