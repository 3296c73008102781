package place.gn.messenger.ui.screens

// Maps every item to null.
private object NullItemKey : (Any) -> Any? {
    /**
     * Every item gets the same null key, so keys never tell items apart.
     */
    override fun invoke(item: Any): Any? = null
}
