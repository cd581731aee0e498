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
class DataOrigin : ProtoMessage() {
    /**
     * An unset package name reads as null in this stub, whereas a generated protobuf getter for a
     * string field never returns null and gives the field's default value instead.
     */
    var packageName: String? = null
        private set

    companion object {
        @JvmStatic
        fun newBuilder() = ProtoBuilder(DataOrigin())

        @JvmStatic
        fun setPackageName(message: DataOrigin, packageName: String) {
            message.packageName = packageName
        }
    }
}

/**
 * An aggregate request.
 */
class AggregateDataRequest : ProtoMessage() {
    /**
     * An unset time spec reads as null here, whereas a generated protobuf getter for a message
     * field returns that type's default instance.
     */
    var timeSpec: TimeSpec? = null
        private set
    var dataOrigins: List<DataOrigin> = emptyList()
        private set
    var metricSpecs: List<MetricSpec> = emptyList()
        private set
    var sliceDurationMillis: Long? = null
        private set

    companion object {
        @JvmStatic
        fun newBuilder() = ProtoBuilder(AggregateDataRequest())

        @JvmStatic
        fun setTimeSpec(message: AggregateDataRequest, timeSpec: TimeSpec) {
            message.timeSpec = timeSpec
        }

        @JvmStatic
        fun setDataOrigins(message: AggregateDataRequest, dataOrigins: List<DataOrigin>) {
            message.dataOrigins = dataOrigins
        }

        @JvmStatic
        fun setMetricSpecs(message: AggregateDataRequest, metricSpecs: List<MetricSpec>) {
            message.metricSpecs = metricSpecs
        }

        @JvmStatic
        fun setSliceDurationMillis(message: AggregateDataRequest, sliceDurationMillis: Long) {
            message.sliceDurationMillis = sliceDurationMillis
        }
    }
}

/**
 * A read request.
 */
class ReadDataRangeRequest : ProtoMessage() {
    var timeSpec: TimeSpec? = null
        private set
    var dataType: DataType? = null
        private set
    var dataOrigins: List<DataOrigin> = emptyList()
        private set
    var ascending = false
        private set
    var pageSize = 0
        private set
    var pageToken: String? = null
        private set

    companion object {
        @JvmStatic
        fun newBuilder() = ProtoBuilder(ReadDataRangeRequest())

        @JvmStatic
        fun setTimeSpec(message: ReadDataRangeRequest, timeSpec: TimeSpec) {
            message.timeSpec = timeSpec
        }

        @JvmStatic
        fun setDataType(message: ReadDataRangeRequest, dataType: DataType) {
            message.dataType = dataType
        }

        @JvmStatic
        fun setDataOrigins(message: ReadDataRangeRequest, dataOrigins: List<DataOrigin>) {
            message.dataOrigins = dataOrigins
        }

        @JvmStatic
        fun setAscending(message: ReadDataRangeRequest, ascending: Boolean) {
            message.ascending = ascending
        }

        @JvmStatic
        fun setPageSize(message: ReadDataRangeRequest, pageSize: Int) {
            message.pageSize = pageSize
        }

        @JvmStatic
        fun setPageToken(message: ReadDataRangeRequest, pageToken: String) {
            message.pageToken = pageToken
        }
    }
}
