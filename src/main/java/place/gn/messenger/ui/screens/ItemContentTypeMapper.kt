package place.gn.messenger.ui.screens

// Resolves the content type of the item at a list position.
private class ItemContentTypeMapper(
    private val typeOf: (Any) -> Any?,
    private val items: List<Any>
) : (Int) -> Any? {
    /**
     * position must be a valid index into items, or this throws IndexOutOfBoundsException.
     */
    override fun invoke(position: Int): Any? =
        typeOf(items[position])
}
