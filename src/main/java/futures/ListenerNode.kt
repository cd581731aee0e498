/*
 * A marker type with no members, returned by session lookups and compared when merging.
 */
package futures

interface ListenerNode
