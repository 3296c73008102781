package place.gn.messenger.ui.screens

import androidx.compose.material3.Text

/**
 * Label of the avatar-change TextButton; shows progress while the avatar uploads.
 */
private class ProfileAvatarButtonLabel(private val uploadingAvatar: androidx.compose.runtime.MutableState<Boolean>) {
    @androidx.compose.runtime.Composable
    operator fun androidx.compose.foundation.layout.RowScope.invoke() {
        // Reading the state here makes the label recompose whenever the upload flag changes.
        Text(if (uploadingAvatar.value) "Загрузка фото…" else "Изменить фото")
    }
}
