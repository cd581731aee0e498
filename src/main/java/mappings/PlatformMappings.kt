/*
 * Maps this code's small integer codes for device type and recording method to platform constants.
 * The reverse maps are built by swapping each pair, so both directions stay in step with one
 * table.
 */
package mappings

import android.health.connect.datatypes.Device
import android.health.connect.datatypes.Metadata

object PlatformMappings {
    @JvmField
    val DEVICE_TYPE_TO_PLATFORM = mapOf(
        0 to Device.DEVICE_TYPE_UNKNOWN,
        1 to Device.DEVICE_TYPE_WATCH,
        2 to Device.DEVICE_TYPE_PHONE,
        3 to Device.DEVICE_TYPE_SCALE,
        4 to Device.DEVICE_TYPE_RING,
        5 to Device.DEVICE_TYPE_HEAD_MOUNTED,
        6 to Device.DEVICE_TYPE_FITNESS_BAND,
        7 to Device.DEVICE_TYPE_CHEST_STRAP,
        8 to Device.DEVICE_TYPE_SMART_DISPLAY
    )

    /**
     * Maps each platform constant back to its code. If two codes ever shared a constant, associate
     * would keep only the last pair.
     */
    @JvmField
    val DEVICE_TYPE_FROM_PLATFORM = DEVICE_TYPE_TO_PLATFORM.entries.associate { (code, type) -> type to code }

    @JvmField
    val RECORDING_METHOD_TO_PLATFORM = mapOf(
        0 to Metadata.RECORDING_METHOD_UNKNOWN,
        1 to Metadata.RECORDING_METHOD_ACTIVELY_RECORDED,
        2 to Metadata.RECORDING_METHOD_AUTOMATICALLY_RECORDED,
        3 to Metadata.RECORDING_METHOD_MANUAL_ENTRY
    )

    /**
     * Does the same inversion for recording methods, so lookups work in both directions.
     */
    @JvmField
    val RECORDING_METHOD_FROM_PLATFORM = RECORDING_METHOD_TO_PLATFORM.entries.associate { (code, method) -> method to code }
}
