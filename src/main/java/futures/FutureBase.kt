/*
 * A marker type with no members, used as an id in merge callbacks.
 */
package futures

interface FutureBase
