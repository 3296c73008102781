/*
 * Turns a per-user content-type function into the index-based form that lazy lists call.
 */
package place.gn.messenger.ui.screens

import place.gn.messenger.data.UserSummaryDto

internal class NewChatContentType(private val contentType: (UserSummaryDto) -> Any?, private val items: List<UserSummaryDto>) :
    (Int) -> Any? {
    override fun invoke(index: Int) = contentType(items[index])
}
