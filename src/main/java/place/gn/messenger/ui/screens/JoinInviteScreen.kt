/*
 * Shows what an invite link points to and lets the user join that group. On entry, and again
 * whenever inviteToken changes, load fetches the preview with api.invitePreview. The screen then
 * shows a spinner, an error card with a retry button when no preview arrived, or a group card with
 * a join button. join calls api.joinInvite and hands the returned chat to onJoined. Both requests
 * share the error state, and both send the "unauthorized" and "http_401" codes to onSessionLost
 * instead of showing a message.
 */
package place.gn.messenger.ui.screens

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import kotlinx.coroutines.launch

import place.gn.messenger.data.Api
import place.gn.messenger.data.ApiException
import place.gn.messenger.data.ChatDto
import place.gn.messenger.data.InvitePreviewDto
import place.gn.messenger.ui.ChatAvatar
import place.gn.messenger.ui.ErrorBanner
import place.gn.messenger.ui.PrimaryButton
import place.gn.messenger.ui.membersLabel
import place.gn.messenger.ui.userMessage

/**
 * Превью по инвайт-ссылке и вступление; после вступления группа передаётся в [onJoined].
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun JoinInviteScreen(
    api: Api,
    token: String,
    inviteToken: String,
    onJoined: (ChatDto) -> Unit,
    onBack: () -> Unit,
    onSessionLost: () -> Unit,
) {
    val scope = androidx.compose.runtime.rememberCoroutineScope()
    // All four values are keyed on inviteToken, so they reset when a different invite is shown.
    // loading starts as true, so the first frame shows the spinner before the effect has run.
    var preview by remember(inviteToken) { mutableStateOf<InvitePreviewDto?>(null) }
    var loading by remember(inviteToken) { mutableStateOf(true) }
    var joining by remember(inviteToken) { mutableStateOf(false) }
    var error by remember(inviteToken) { mutableStateOf<String?>(null) }

    // Истёкшая сессия уходит наверх вместо показа ошибки.
    fun sessionLost(e: ApiException): Boolean {
        // Returning true tells the caller to leave error unset, so no banner appears while the
        // session-lost callback runs.
        if (e.code == "unauthorized" || e.code == "http_401") { onSessionLost(); return true }
        return false
    }

    fun load() {
        // preview is not cleared here. If a reload fails, an already loaded preview stays on
        // screen and the message appears in its banner.
        loading = true
        error = null
        scope.launch {
            try {
                preview = api.invitePreview(token, inviteToken)
            } catch (e: ApiException) {
                // On the session-lost path error stays null. If preview is also null, the fallback
                // text below is shown.
                if (!sessionLost(e)) error = e.message
            } catch (e: Exception) {
                error = userMessage(e)
            } finally {
                // This runs on success and on failure alike, so the screen always leaves the
                // spinner once the request ends.
                loading = false
            }
        }
    }

    // The effect only starts load. The request itself runs in the screen's remembered coroutine
    // scope.
    LaunchedEffect(inviteToken) { load() }

    fun join() {
        // This guard drops repeated taps, so only one join request runs at a time.
        if (joining) return
        joining = true
        error = null
        scope.launch {
            try {
                // onJoined is called only after joinInvite returns a chat. An exception skips it
                // and is shown as an error on the group card.
                onJoined(api.joinInvite(token, inviteToken))
            } catch (e: ApiException) {
                if (!sessionLost(e)) error = e.message
            } catch (e: Exception) {
                error = userMessage(e)
            } finally {
                // The flag resets after both success and failure, so the button becomes active
                // again after an error.
                joining = false
            }
        }
    }

    // The system back gesture does the same thing as the toolbar arrow.
    BackHandler(onBack = onBack)

    Scaffold(
        topBar = {
            TopAppBar(
                title = { },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Назад")
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = MaterialTheme.colorScheme.background),
            )
        },
    ) { padding ->
        Box(
            modifier = Modifier.fillMaxSize().padding(padding),
            contentAlignment = Alignment.Center,
        ) {
            // Branch order matters: loading is checked first, so a reload shows the spinner even
            // when an old preview exists.
            when {
                loading -> CircularProgressIndicator()

                preview == null -> Column(
                    modifier = Modifier.padding(24.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // When error is null, for example after the session-lost path, this generic
                    // invalid-link text is shown.
                    ErrorBanner(error ?: "Ссылка недействительна или отозвана.")
                    Spacer(Modifier.height(16.dp))
                    // Retry calls load again, which turns loading back on and replaces this card
                    // with the spinner.
                    PrimaryButton(text = "Повторить", loading = false, onClick = ::load)
                    TextButton(onClick = onBack) { Text("Назад") }
                }

                else -> preview?.let { p ->
                    Column(
                        modifier = Modifier.padding(horizontal = 28.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        ChatAvatar(name = p.title, size = 80.dp)
                        Spacer(Modifier.height(18.dp))
                        Text(
                            text = p.title,
                            style = MaterialTheme.typography.headlineSmall,
                            fontWeight = FontWeight.Bold,
                            textAlign = TextAlign.Center,
                        )
                        Spacer(Modifier.height(6.dp))
                        Text(
                            text = membersLabel(p.memberCount),
                            style = MaterialTheme.typography.bodyMedium,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                        Spacer(Modifier.height(6.dp))
                        Text(
                            text = if (p.isMember) "Вы уже участник этой группы."
                                   else "Вас приглашают в группу GN.",
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            textAlign = TextAlign.Center,
                        )
                        Spacer(Modifier.height(22.dp))
                        // A failed join shows its message here while the group details stay
                        // visible.
                        ErrorBanner(error)
                        Spacer(Modifier.height(12.dp))
                        PrimaryButton(
                            text = if (p.isMember) "Открыть группу" else "Вступить",
                            loading = joining,
                            onClick = ::join,
                        )
                        TextButton(onClick = onBack) { Text("Назад") }
                    }
                }
            }
        }
    }
}
