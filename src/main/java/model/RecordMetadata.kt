/*
 * Plain record metadata: the origin package, an optional device, integer codes for the recording
 * method and device type, and the client's ids.
 */
package model

import java.time.Instant

data class OriginInfo(val packageName: String)

data class DeviceInfo(val manufacturer: String?, val type: Int, val model: String?)

data class RecordMetadata(
    val recordingMethod: Int,
    val id: String,
    val dataOrigin: OriginInfo,
    val lastModifiedTime: Instant,
    val clientRecordId: String?,
    val clientRecordVersion: Long,
    val device: DeviceInfo?
)
