package place.gn.messenger.ui.screens

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import place.gn.messenger.data.Api
import place.gn.messenger.data.AttachmentDto
import place.gn.messenger.media.MediaCache

/**
 * Captures every argument so the content call can be replayed; only the composer and the force int
 * change per call, changed and defaults stay fixed.
 */
class MediaBubbleContentLambda(
    private val api: Api,
    private val token: String,
    private val attachment: AttachmentDto,
    private val cache: MediaCache,
    private val onError: (String) -> Unit,
    private val flag: Boolean,
    private val modifier: Modifier,
    private val changed: Int,
    private val defaults: Int
) : (Composer, Int) -> Unit {
    override fun invoke(composer: Composer, force: Int) {
        mediaBubbleContent(api, token, attachment, cache, onError, flag, modifier, changed, defaults, composer, force)
    }
}
