/*
 * A no-op DisposableEffect result; disposing it changes no state.
 */
package place.gn.messenger.ui.screens

import androidx.compose.runtime.DisposableEffectResult

class VideoPlayerDisposable : DisposableEffectResult {
    // Nothing to release.
    override fun dispose() {}
}
