/*
 * Builds a proto metric spec from nothing but the metric's key string.
 */
package conversion

import aggregate.AggregationMetric
import androidx.health.platform.client.proto.MetricSpec

object ProtoConversions {
    @JvmStatic
    fun metricToProto(metric: AggregationMetric<*>): MetricSpec = MetricSpec(metric.metricKey())
}
