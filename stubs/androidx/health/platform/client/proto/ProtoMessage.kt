// Stand-in for the Health Connect client's protocol buffer runtime: a message and its builder.
package androidx.health.platform.client.proto

abstract class ProtoMessage : Cloneable {
    /**
     * Fields are copied shallowly, so copies share lists.
     */
    public override fun clone(): ProtoMessage = super.clone() as ProtoMessage
}

/**
 * Builds [instance] in place; [copyOnWrite] copies it first, so a message that [build] returned
 * never changes later.
 */
class ProtoBuilder<M : ProtoMessage>(@JvmField var instance: M) {
    fun copyOnWrite() {
        @Suppress("UNCHECKED_CAST")
        instance = instance.clone() as M
    }

    fun build(): M = instance
}
