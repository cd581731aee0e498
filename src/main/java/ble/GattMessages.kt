/*
 * Serializable GATT tree. A service nests its included services and characteristics, each
 * characteristic nests descriptors, and every node carries a numeric id and a UUID string.
 */
package ble

import java.io.Serializable

data class ServiceMessage(
    val id: Long,
    val uuid: String,
    val primary: Boolean,
    val includedServices: List<ServiceMessage>,
    val characteristics: List<CharacteristicMessage>
) : Serializable

/**
 * [properties] holds codes 0..4: read, write, write without response, notify, indicate.
 */
data class CharacteristicMessage(
    val id: Long,
    val uuid: String,
    val properties: List<Long>,
    val descriptors: List<DescriptorMessage>
) : Serializable

data class DescriptorMessage(val id: Long, val uuid: String) : Serializable
