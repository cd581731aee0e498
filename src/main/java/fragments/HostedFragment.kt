package fragments

/**
 * who is the key for findActiveFragment and findByWho.
 */
class HostedFragment(@JvmField val who: String) {
    @JvmField
    var added = false

    /**
     * makeInactive drops a retained fragment from RetainedFragments.
     */
    @JvmField
    var retained = false

    /**
     * The fragment's own child manager, whose store holds its child fragments.
     */
    @JvmField
    val childManager = FragmentHost()
}
