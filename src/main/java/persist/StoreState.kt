package persist

/**
 * The stored value, null when nothing is stored.
 */
data class StoreState(@JvmField val value: String?)
