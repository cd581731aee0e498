/*
 * A query time span, given either as absolute instants or as zone-less local date-times, depending
 * on the subclass.
 */
package health

import java.time.Instant
import java.time.LocalDateTime

sealed class TimeRange

class InstantRange(@JvmField val startTime: Instant, @JvmField val endTime: Instant) : TimeRange()

class LocalRange(@JvmField val startTime: LocalDateTime, @JvmField val endTime: LocalDateTime) : TimeRange()
