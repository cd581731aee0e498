// Stand-in for the Flutter engine's task-queue token, which a binary messenger takes to run a
// handler on its own queue. It carries nothing here.
package androidx.lifecycle

class M_2
