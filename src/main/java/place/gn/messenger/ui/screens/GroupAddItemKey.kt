/*
 * Turns an index into the key that the supplied function returns for that list item.
 */
package place.gn.messenger.ui.screens

class GroupAddItemKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
