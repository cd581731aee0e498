/*
 * A marker type with no members, passed to merge and error callbacks.
 */
package futures

interface WaiterNode
