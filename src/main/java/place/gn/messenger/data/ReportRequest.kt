/*
 * Serializable report body: user, chat and message ids default to null, while reason is required.
 */
package place.gn.messenger.data

import kotlinx.serialization.Serializable

@Serializable
data class ReportRequest(
    val targetUserId: String? = null,
    val chatId: String? = null,
    val messageId: String? = null,
    val reason: String,
)
