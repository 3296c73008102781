package place.gn.messenger.ui.screens

// Resolves the key of the item at a list position.
private class ItemKeyMapper(
    private val keyOf: (Any) -> Any?,
    private val items: List<Any>
) : (Int) -> Any? {
    /**
     * position must be a valid index into items, or this throws IndexOutOfBoundsException.
     */
    override fun invoke(position: Int): Any? =
        keyOf(items[position])
}
