/*
 * Converts query parts into pieces of the platform client request. A time range becomes a
 * TimeSpec, chosen by its subclass, and a metric gives back the aggregation type it already
 * carries.
 */
package app.platform

import aggregate.AggregationMetric
import android.health.connect.datatypes.AggregationType
import androidx.health.platform.client.proto.TimeSpec
import health.InstantRange
import health.LocalRange
import health.TimeRange

object QueryMappers {
    /**
     * Instants go as epoch milliseconds, local times as ISO text.
     */
    @JvmStatic
    fun toTimeSpec(range: TimeRange): TimeSpec = when (range) {
        is InstantRange -> TimeSpec(startTimeEpochMs = range.startTime.toEpochMilli(), endTimeEpochMs = range.endTime.toEpochMilli())
        is LocalRange -> TimeSpec(startLocalDateTime = range.startTime.toString(), endLocalDateTime = range.endTime.toString())
    }

    /**
     * Returns the type stored in the metric as is, with no lookup by key.
     */
    @JvmStatic
    fun <T> toAggregationType(metric: AggregationMetric<T>): AggregationType<T> = metric.type
}
