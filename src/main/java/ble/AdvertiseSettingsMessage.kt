/*
 * Serializable advertising settings with every field nullable, plus enums for the advertising mode
 * and the transmit power level.
 */
package ble

import java.io.Serializable

class AdvertiseSettingsMessage(
    @JvmField val advertiseMode: AdvertiseModeMessage?,
    @JvmField val connectable: Boolean?,
    @JvmField val timeout: Long?,
    @JvmField val txPowerLevel: TxPowerLevelMessage?
) : Serializable

enum class AdvertiseModeMessage {
    LOW_POWER,
    BALANCED,
    LOW_LATENCY
}

enum class TxPowerLevelMessage {
    ULTRA_LOW,
    LOW,
    MEDIUM,
    HIGH
}
