/*
 * Maps a list index to the lazy-list key of the user at that index.
 */
package place.gn.messenger.ui.screens

import place.gn.messenger.data.UserSummaryDto

internal class NewChatItemKey(private val key: (UserSummaryDto) -> Any, private val items: List<UserSummaryDto>) :
    (Int) -> Any {
    override fun invoke(index: Int) = key(items[index])
}
