/*
 * Like an aggregate request, but split into buckets of sliceDuration, which the proto form carries
 * in milliseconds.
 */
package requests

import aggregate.AggregationMetric
import health.TimeRange
import java.time.Duration
import model.OriginInfo

class DurationAggregateQuery(
    @JvmField val metrics: Set<AggregationMetric<*>>,
    @JvmField val timeRange: TimeRange,
    @JvmField val sliceDuration: Duration,
    @JvmField val dataOrigins: Set<OriginInfo>
)
