/*
 * Has no members and acts purely as a marker type.
 */
package concurrent

interface ResolvableBase
