/*
 * Asks for metrics aggregated over one time range, limited to the given origins.
 */
package requests

import aggregate.AggregationMetric
import health.TimeRange
import model.OriginInfo

class AggregateQuery(
    @JvmField val metrics: Set<AggregationMetric<*>>,
    @JvmField val timeRange: TimeRange,
    @JvmField val dataOrigins: Set<OriginInfo>
)
