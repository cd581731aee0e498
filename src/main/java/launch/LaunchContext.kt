/*
 * A marker type with no members, passed when building intents or immediate results.
 */
package launch

interface LaunchContext
