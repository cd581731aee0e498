// Stand-in for the Health Connect client's protocol buffer runtime: a message and its builder.
package androidx.health.platform.client.proto

abstract class ProtoMessage : Cloneable {
    public override fun clone(): ProtoMessage = super.clone() as ProtoMessage
}

/**
 * Builds [h] in place; [c] copies it first, so a message that [a] returned never changes later.
 */
class ProtoBuilder(@JvmField var h: ProtoMessage) {
    fun c() {
        h = h.clone()
    }

    fun a(): ProtoMessage = h
}
