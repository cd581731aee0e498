// Stand-in for the Flutter engine's task-queue token, which a binary messenger takes to run a
// handler on its own queue. It carries nothing here.
package io.flutter.plugin.common

class TaskQueue
