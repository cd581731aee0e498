package datatypes

import androidx.health.platform.client.proto.DataType
import kotlin.reflect.KClass
import records.HealthRecord

/**
 * Uses the Java simple name, so renaming a record class changes the wire name.
 */
object RecordTypes {
    /**
     * Named after the record class without "Record", so StepsRecord gives "Steps".
     */
    @JvmStatic
    fun toDataTypeProto(recordType: KClass<out HealthRecord>): DataType =
        DataType(recordType.java.simpleName.removeSuffix("Record"))
}
