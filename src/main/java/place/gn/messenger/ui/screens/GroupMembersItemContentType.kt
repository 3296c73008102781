/*
 * Turns a per-item contentType lambda into an index lookup over items.
 */
package place.gn.messenger.ui.screens

private class GroupMembersItemContentType<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
