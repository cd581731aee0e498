package aggregate

import android.health.connect.datatypes.AggregationType

/**
 * A metric key and the platform aggregation it reads.
 */
class AggregationMetric<T>(private val key: String, @JvmField val type: AggregationType<T>) {
    /**
     * The key names the metric in requests and results, e.g. STEPS_COUNT_TOTAL.
     */
    fun metricKey(): String = key
}
