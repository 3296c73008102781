/*
 * Content-type function that returns null for every item.
 */
package place.gn.messenger.ui.screens

internal object NewChatNoContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?) = null
}
