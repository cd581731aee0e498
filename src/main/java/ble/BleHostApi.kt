package ble

import codec.BleMessageCodec

/**
 * Created on first use, then the same instance on every call.
 */
object BleHostApi {
    /**
     * The one codec that every BLE channel shares.
     */
    @JvmField
    val codec: Lazy<BleMessageCodec<Any?>> = lazy { BleMessageCodec() }
}
