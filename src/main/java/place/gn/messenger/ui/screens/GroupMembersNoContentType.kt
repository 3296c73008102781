/*
 * Content-type function that returns null for every item it receives.
 */
package place.gn.messenger.ui.screens

private object GroupMembersNoContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
