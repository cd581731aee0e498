/*
 * Serializable BLE advertisement content: flags to include the name and power level, service UUID
 * strings, service data by UUID and manufacturer data entries.
 */
package ble

import java.io.Serializable

class AdvertiseDataMessage(
    @JvmField val localName: Boolean?,
    @JvmField val txPowerLevel: Boolean?,
    @JvmField val containsServices: List<String>,
    @JvmField val containsServiceData: Map<String, ByteArray>,
    @JvmField val containsManufacturerData: List<ManufacturerDataMessage>
) : Serializable

class ManufacturerDataMessage(@JvmField val id: Long, @JvmField val data: ByteArray) : Serializable
