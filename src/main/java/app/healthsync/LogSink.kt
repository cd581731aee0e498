package app.healthsync

/**
 * Marks a bridge whose log messages go to the engine's log.
 */
interface LogSink
