/*
 * Wraps one hosted fragment so that a store can make it active.
 */
package fragments

class FragmentStateHolder(@JvmField val fragment: HostedFragment)
