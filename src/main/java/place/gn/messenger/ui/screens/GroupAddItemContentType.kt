/*
 * Turns an index into the content type that the supplied function gives that list item.
 */
package place.gn.messenger.ui.screens

class GroupAddItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
