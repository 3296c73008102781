package place.gn.messenger.ui.screens

import androidx.compose.runtime.Composer
import place.gn.messenger.data.Api
import place.gn.messenger.data.AttachmentDto
import place.gn.messenger.data.MessageDto
import place.gn.messenger.media.MediaCache

/**
 * Composable content for one attachment item. It stores the item's values so attachmentItemContent
 * can run later with the composer.
 */
internal class ChatScreenLambda6(
    val message: MessageDto,
    val localPath: String?,
    val attachment: AttachmentDto?,
    val mediaPath: String?,
    val api: Api,
    val token: String,
    val cache: MediaCache,
    val isMine: Boolean,
    val caption: String?,
    val isSelected: Boolean,
    val isPending: Boolean,
    val onRetry: () -> Unit,
    val onOpen: (MessageDto) -> Unit,
    val changed1: Int,
    val changed2: Int
) : Function2<Composer?, Int, Unit> {
  /**
   * changed1 and changed2 are fixed when this is built, while composer and changed come with each
   * call.
   */
  override fun invoke(composer: Composer?, changed: Int): Unit = attachmentItemContent(message, localPath, attachment, mediaPath, api, token, cache, isMine, caption, isSelected, isPending, onRetry, onOpen, changed1, changed2, composer, changed)
}
