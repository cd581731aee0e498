/*
 * Aggregation results as long values, double values and the data origins that contributed.
 */
package aggregate

import model.OriginInfo

class AggregationValues(
    @JvmField val longValues: Map<String, Long>,
    @JvmField val doubleValues: Map<String, Double>,
    @JvmField val dataOrigins: Set<OriginInfo>
)
