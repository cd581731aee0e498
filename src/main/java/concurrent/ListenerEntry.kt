/*
 * Declares no members and serves only as a parameter type.
 */
package concurrent

interface ListenerEntry
