/*
 * A content-type function that returns null for every item, whatever the item is.
 */
package place.gn.messenger.ui.screens

object GroupAddNoContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
