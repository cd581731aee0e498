/*
 * A marker type with no members, used in merge callback signatures.
 */
package concurrent

interface WaiterEntry
