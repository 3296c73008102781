/*
 * Turns a per-item key lambda into an index lookup over items.
 */
package place.gn.messenger.ui.screens

private class GroupMembersItemKey<T>(
    private val key: (T) -> Any,
    private val items: List<T>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
