// Stand-in for the Health Connect client's protocol buffer messages that requests are built from.
package androidx.health.platform.client.proto

data class TimeSpec(
    val startTimeEpochMs: Long? = null,
    val endTimeEpochMs: Long? = null,
    val startLocalDateTime: String? = null,
    val endLocalDateTime: String? = null
)

data class DataType(val name: String)

data class MetricSpec(val metricKey: String)

/**
 * A data origin.
 */
class r_2 : ProtoMessage() {
    var packageName: String? = null
        private set

    companion object {
        @JvmStatic
        fun s() = ProtoBuilder(r_2())

        @JvmStatic
        fun p(message: r_2, packageName: String) {
            message.packageName = packageName
        }
    }
}

/**
 * An aggregate request.
 */
class F0_2 : ProtoMessage() {
    var timeSpec: TimeSpec? = null
        private set
    var dataOrigins: List<r_2> = emptyList()
        private set
    var metricSpecs: List<MetricSpec> = emptyList()
        private set
    var sliceDurationMillis: Long? = null
        private set

    companion object {
        @JvmStatic
        fun t() = ProtoBuilder(F0_2())

        @JvmStatic
        fun p(message: F0_2, timeSpec: TimeSpec) {
            message.timeSpec = timeSpec
        }

        @JvmStatic
        fun r(message: F0_2, dataOrigins: List<r_2>) {
            message.dataOrigins = dataOrigins
        }

        @JvmStatic
        fun q(message: F0_2, metricSpecs: List<MetricSpec>) {
            message.metricSpecs = metricSpecs
        }

        @JvmStatic
        fun s(message: F0_2, sliceDurationMillis: Long) {
            message.sliceDurationMillis = sliceDurationMillis
        }
    }
}

/**
 * A read request.
 */
class T0 : ProtoMessage() {
    var timeSpec: TimeSpec? = null
        private set
    var dataType: DataType? = null
        private set
    var dataOrigins: List<r_2> = emptyList()
        private set
    var ascending = false
        private set
    var pageSize = 0
        private set
    var pageToken: String? = null
        private set

    companion object {
        @JvmStatic
        fun v() = ProtoBuilder(T0())

        @JvmStatic
        fun p(message: T0, timeSpec: TimeSpec) {
            message.timeSpec = timeSpec
        }

        @JvmStatic
        fun q(message: T0, dataType: DataType) {
            message.dataType = dataType
        }

        @JvmStatic
        fun r(message: T0, dataOrigins: List<r_2>) {
            message.dataOrigins = dataOrigins
        }

        @JvmStatic
        fun s(message: T0, ascending: Boolean) {
            message.ascending = ascending
        }

        @JvmStatic
        fun t(message: T0, pageSize: Int) {
            message.pageSize = pageSize
        }

        @JvmStatic
        fun u(message: T0, pageToken: String) {
            message.pageToken = pageToken
        }
    }
}
