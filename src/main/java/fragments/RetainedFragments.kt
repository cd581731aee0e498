package fragments

/**
 * The fragments kept across configuration changes.
 */
class RetainedFragments : HashSet<HostedFragment>()
