/*
 * Asks for one page of a single record kind, with range, origins, sort order, page size and an
 * optional continuation token.
 */
package requests

import health.TimeRange
import kotlin.reflect.KClass
import model.OriginInfo
import records.HealthRecord

class ReadQuery(
    @JvmField val recordType: KClass<out HealthRecord>,
    @JvmField val timeRange: TimeRange,
    @JvmField val dataOrigins: Set<OriginInfo>,
    @JvmField val ascending: Boolean,
    @JvmField val pageSize: Int,
    @JvmField val pageToken: String?
)
