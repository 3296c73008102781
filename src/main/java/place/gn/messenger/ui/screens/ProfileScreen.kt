/*
 * Builds the profile editing screen: the name, the avatar colour, the avatar picture and the
 * blocked-users list, with each change sent to the server through Api using the session token.
 * Picture uploads go through pickAvatar, which writes into MutableState holders that the screen
 * owns, so the button label and the error banner follow the upload without further callbacks.
 * Saving, uploading and unblocking each set their own busy flag before the request and clear it in
 * finally, so a second tap cannot start a duplicate request. A reply that means the session is
 * gone hands control to onSessionLost, and any other failure lands in the shared error text shown
 * by ErrorBanner.
 */
package place.gn.messenger.ui.screens

import android.content.Context
import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import place.gn.messenger.data.Api
import place.gn.messenger.data.ApiException
import place.gn.messenger.data.BlockedUserDto
import place.gn.messenger.data.UserDto
import place.gn.messenger.ui.ChatAvatar
import place.gn.messenger.ui.ErrorBanner
import place.gn.messenger.ui.PrimaryButton
import place.gn.messenger.ui.avatarHexPalette
import place.gn.messenger.ui.parseAvatarColor
import place.gn.messenger.ui.userMessage

/**
 * Uploads the picked picture as the avatar; a null uri (the picker cancelled) uploads nothing and
 * a tap during an upload is dropped. The new avatar version goes to avatarState and onAvatarChanged.
 */
internal fun pickAvatar(
    scope: CoroutineScope,
    uploading: MutableState<Boolean>,
    error: MutableState<String?>,
    api: Api,
    token: String,
    onAvatarChanged: (String?) -> Unit,
    onSessionLost: () -> Unit,
    context: Context,
    avatarState: MutableState<String?>,
    uri: Uri?,
) {
    // The flag is checked and set before launch, not inside the coroutine, so a second call that
    // arrives before the coroutine starts already sees true.
    if (uri == null || uploading.value) return
    uploading.value = true
    // Clears any earlier message, so a stale error is not shown while the new upload runs.
    error.value = null
    scope.launch {
        try {
            // The picture is read and re-encoded on the IO dispatcher, off the main thread.
            val body = withContext(Dispatchers.IO) { profileAvatarBytes(context, uri) }
            val updated = api.uploadAvatar(token, body)
            // The local state is written first, so this screen's avatar changes even when
            // onAvatarChanged does nothing, for example when the screen has no user.
            avatarState.value = updated.avatarVersion
            onAvatarChanged(updated.avatarVersion)
        } catch (e: ApiException) {
            // An expired or rejected token ends the session instead of showing an error
            if (e.isSessionLost()) onSessionLost() else error.value = e.message
        } catch (e: Exception) {
            // Any other failure, including one while reading the picture, becomes a message from
            // userMessage. The finally block clears uploading after both success and failure, so
            // the picture button is enabled again.
            error.value = userMessage(e)
        } finally { uploading.value = false }
    }
}

/**
 * Shows the profile for user, which may be null: the fields then start empty and the email line is
 * blank. The name, colour and avatar version use rememberSaveable, so they survive configuration
 * changes. The busy flags, the error and the blocked list use remember, so they start over. The
 * initial values come from user only on first composition, because the remember calls have no key,
 * and a later change to the user parameter does not reset fields that are being edited.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ProfileScreen(
    api: Api,
    token: String,
    user: UserDto?,
    onSaved: (UserDto) -> Unit,
    onAvatarUpdated: (UserDto) -> Unit,
    onDevices: () -> Unit,
    onBack: () -> Unit,
    onSessionLost: () -> Unit
) {
    val scope = rememberCoroutineScope()
    var name by rememberSaveable { mutableStateOf(user?.name ?: "") }
    var chosenColor by rememberSaveable { mutableStateOf<String?>(user?.avatarColor) }
    // The MutableState object itself is kept, not only a delegate, because pickAvatar writes to it
    // directly. The uploading and error holders below are kept for the same reason.
    val avatarVersionState = rememberSaveable { mutableStateOf<String?>(user?.avatarVersion) }
    val avatarVersion by avatarVersionState
    var saving by remember { mutableStateOf(false) }
    val uploadingAvatarState = remember { mutableStateOf(false) }
    val uploadingAvatar by uploadingAvatarState
    val errorState = remember { mutableStateOf<String?>(null) }
    var error by errorState
    var blockedUsers by remember { mutableStateOf<List<BlockedUserDto>>(emptyList()) }
    var unblockBusy by remember { mutableStateOf(false) }
    val context = LocalContext.current

    // Keyed on token, so the list reloads if the token changes. Any failure, even a non-Exception
    // Throwable, becomes error text, and the list stays empty.
    LaunchedEffect(token) {
        scope.launch {
            try { blockedUsers = api.blockedUsers(token) } catch (t: Throwable) { error = userMessage(t) }
        }
    }

    // Binds the screen's state once, so the picker callback only has to pass a uri. When user is
    // null the avatar still updates locally, but onAvatarUpdated is not called.
    val uploadAvatar: (Uri) -> Unit = { uri ->
        pickAvatar(
            scope, uploadingAvatarState, errorState, api, token,
            // The saved user takes the new version, so other screens show the new picture too.
            { version -> user?.let { onAvatarUpdated(it.copy(avatarVersion = version)) } },
            onSessionLost, context, avatarVersionState, uri,
        )
    }

    // The picker returns null when the user cancels, so nothing is uploaded then.
    val photoPicker = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        if (uri != null) uploadAvatar(uri)
    }

    // System back does the same as the toolbar arrow and does not wait for a save or upload that
    // is still running.
    BackHandler(onBack = onBack)

    // Sends the trimmed name with chosenColor, where null means no colour is chosen. For example,
    // "  abc  " is sent as "abc". A blank name, or a tap while a save is running, does nothing.
    // Only the codes "unauthorized" and "http_401" count as a lost session here.
    fun doSave() {
        val trimmed = name.trim()
        if (trimmed.isEmpty() || saving) return
        saving = true
        error = null
        scope.launch {
            try {
                // onSaved receives the UserDto returned by the server, not the local fields, so
                // whatever the server stored is what the caller gets.
                onSaved(api.updateProfile(token, trimmed, chosenColor))
            } catch (e: ApiException) {
                if (e.code == "unauthorized" || e.code == "http_401") onSessionLost() else error = e.message
            } catch (e: Exception) {
                error = userMessage(e)
            } finally {
                saving = false
            }
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Профиль") },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = MaterialTheme.colorScheme.background)
            )
        }
    ) { inner ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(inner)
                .verticalScroll(rememberScrollState())
                .imePadding()
                .padding(horizontal = 24.dp)
        ) {
            Spacer(Modifier.height(24.dp))
            Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                // A blank name field falls back to the saved name, then to "GN". The unsaved
                // chosenColor is passed, so the preview changes as soon as a swatch is tapped,
                // before saving.
                ChatAvatar(
                    name.ifBlank { user?.name ?: "GN" },
                    88.dp,
                    chosenColor,
                    user?.id,
                    avatarVersion,
                    token
                )
            }
            // Disabled while an upload runs, and its label switches to the loading text, so no
            // second picker can be opened.
            TextButton(
                onClick = { photoPicker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)) },
                enabled = !uploadingAvatar
            ) { Text(if (uploadingAvatar) "Загрузка..." else "Фото") }
            Spacer(Modifier.height(16.dp))
            // take(80) caps the name, so pasting 100 characters keeps the first 80. Any edit also
            // clears the error.
            OutlinedTextField(
                value = name,
                onValueChange = { name = it.take(80); error = null },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Имя") },
                singleLine = true,
                shape = MaterialTheme.shapes.medium
            )
            Spacer(Modifier.height(4.dp))
            // The email is shown read-only and is never sent by doSave.
            Text(
                text = user?.email ?: "",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
            Spacer(Modifier.height(24.dp))
            Text("Цвет аватара", style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.SemiBold)
            Spacer(Modifier.height(10.dp))
            Row(
                modifier = Modifier.horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.Top
            ) {
                // A swatch counts as selected only when its hex string equals chosenColor exactly.
                // If parseAvatarColor returns null, the swatch is drawn in the theme primary
                // colour. The selected swatch gets a 3dp primary border and a white check, and the
                // others get a 1dp outline.
                avatarHexPalette.forEach { hex ->
                    val selected = chosenColor == hex
                    val tint = parseAvatarColor(hex) ?: MaterialTheme.colorScheme.primary
                    Box(
                        modifier = Modifier
                            .size(38.dp)
                            .clip(CircleShape)
                            .background(tint)
                            .border(
                                if (selected) 3.dp else 1.dp,
                                if (selected) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.outline,
                                CircleShape
                            )
                            .clickable { chosenColor = hex; error = null },
                        contentAlignment = Alignment.Center
                    ) {
                        if (selected) {
                            Icon(Icons.Default.Check, contentDescription = null, modifier = Modifier.size(18.dp), tint = Color.White)
                        }
                    }
                }
            }
            // Setting the colour to null is only local until Save sends it to updateProfile.
            TextButton(onClick = { chosenColor = null; error = null }) { Text("Сбросить цвет") }
            Spacer(Modifier.height(12.dp))
            ErrorBanner(error)
            Spacer(Modifier.height(16.dp))
            // Enabled only for a non-blank trimmed name, the same rule doSave checks again.
            PrimaryButton("Сохранить", loading = saving, enabled = name.trim().isNotEmpty()) { doSave() }
            Spacer(Modifier.height(8.dp))
            TextButton(onClick = onDevices) { Text("Устройства") }
            Spacer(Modifier.height(20.dp))
            Text("Заблокированные", style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.SemiBold)
            Text(
                "Заблокированный пользователь не может писать вам, а его чат скрыт.",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
            Spacer(Modifier.height(8.dp))
            // The empty text also shows while the list is still loading or after loading failed.
            if (blockedUsers.isEmpty()) {
                Text("Список пуст", style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
            } else {
                blockedUsers.forEach { blocked ->
                    Row(Modifier.fillMaxWidth().padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                        Text(blocked.name, modifier = Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium)
                        // One shared unblockBusy flag disables every row's button while any
                        // unblock is running. The inner check also stops a second tap that arrives
                        // before the recomposition disables the button.
                        TextButton(
                            enabled = !unblockBusy,
                            onClick = {
                                if (!unblockBusy) {
                                    unblockBusy = true
                                    error = null
                                    scope.launch {
                                        try {
                                            api.unblockUser(token, blocked.id)
                                            // The row is removed locally only after the server
                                            // call succeeds, and filterNot drops every entry with
                                            // that id.
                                            blockedUsers = blockedUsers.filterNot { it.id == blocked.id }
                                        } catch (e: ApiException) {
                                            if (e.code == "unauthorized" || e.code == "http_401") onSessionLost() else error = e.message
                                        } catch (e: Exception) {
                                            error = userMessage(e)
                                        } finally {
                                            unblockBusy = false
                                        }
                                    }
                                }
                            }
                        ) { Text("Разблокировать") }
                    }
                }
            }
            Spacer(Modifier.height(24.dp))
        }
    }
}
