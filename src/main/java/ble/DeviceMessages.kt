/*
 * Serializable Bluetooth messages that name devices by address string, and enums for adapter and
 * connection state.
 */
package ble

import java.io.Serializable

data class DeviceModelMessage(val address: String) : Serializable

data class DeviceRefMessage(val address: String) : Serializable

enum class AdapterStateMessage {
    UNKNOWN,
    OFF,
    TURNING_ON,
    ON,
    TURNING_OFF
}

enum class ConnectionStateMessage {
    DISCONNECTED,
    CONNECTING,
    CONNECTED,
    DISCONNECTING
}
