/*
 * Shows the signed-in user's chat list: the list is fetched once when the screen enters
 * composition, and again in full on every non-typing socket event for as long as the screen stays
 * composed. refresh() does the fetch and sends failures either to onAuthExpired or to the error
 * text, and load() wraps it with the loading flag. The chats, loading and error states are written
 * by those fetches and read by the body, whose when picks a spinner, a retry button, an empty
 * state or the list. ChatRow draws one chat from its DTO fields alone.
 */
package place.gn.messenger.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Badge
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import place.gn.messenger.crypto.CryptoStore
import place.gn.messenger.data.Api
import place.gn.messenger.data.ApiException
import place.gn.messenger.data.ChatDto
import place.gn.messenger.data.UserDto
import place.gn.messenger.data.WsEvent
import place.gn.messenger.ui.ChatAvatar
import place.gn.messenger.ui.ErrorBanner
import place.gn.messenger.ui.formatChatTime
import place.gn.messenger.ui.formatLastSeen
import place.gn.messenger.ui.userMessage

/** Список чатов; пока он на экране, события сокета перечитывают его с сервера. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ChatsScreen(
    api: Api,
    token: String,
    me: UserDto?,
    onOpen: (ChatDto) -> Unit,
    onProfile: () -> Unit,
    onNewChat: () -> Unit,
    onLogout: () -> Unit,
    onAuthExpired: () -> Unit,
) {
    val context = LocalContext.current
    // Coroutines launched here belong to the composition, so a load still running is cancelled
    // when the screen leaves.
    val scope = rememberCoroutineScope()
    // With no user there is no device id, and the socket is opened without one.
    val deviceId = remember(me?.id) { me?.id?.let { CryptoStore(context).deviceId(it) } }
    // Always replaced whole by refresh, never edited row by row; it starts empty until the first
    // fetch returns.
    var chats by remember { mutableStateOf<List<ChatDto>>(emptyList()) }
    // Starts true so the first frame shows the spinner, not the empty state.
    var loading by remember { mutableStateOf(true) }
    // Banner text; null means nothing to show.
    var error by remember { mutableStateOf<String?>(null) }

    // The server already sorts by last message and counts unread ones, so every change is a
    // refetch rather than a local edit of the rows.
    suspend fun refresh() {
        // On failure the previous list is kept, so after a failed refetch the old rows stay
        // visible under the banner.
        try {
            chats = api.chats(token)
            error = null
        } catch (e: ApiException) {
            // A lost session goes to onAuthExpired and sets no banner text; any other API error
            // shows the server's message.
            if (e.isSessionLost()) onAuthExpired() else error = e.message
        } catch (e: Exception) {
            error = e.userMessage()
        }
    }

    // The flag is raised and the error cleared before launching, so a retry tap swaps the retry
    // button for the spinner at once.
    fun load() {
        loading = true
        error = null
        scope.launch {
            refresh()
            // refresh catches every Exception itself, so this runs after both success and failure.
            loading = false
        }
    }

    // Keyed on Unit, so it runs once per entry into composition, not on each recomposition.
    LaunchedEffect(Unit) { load() }

    // Events are handled one at a time, so refetches never overlap. Typing changes no row.
    // A dropped socket only stops the live updates; the list stays as last loaded.
    LaunchedEffect(token, deviceId) {
        // Keyed on token and deviceId: when me arrives and deviceId goes from null to an id, this
        // collection is cancelled and a new stream opens with the id.
        runCatching {
            api.eventStream(token, deviceId).collect { event ->
                if (event !is WsEvent.Typing) refresh()
            }
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Чаты") },
                actions = {
                    TextButton(onClick = onProfile) { Text("Профиль") }
                    TextButton(onClick = onLogout) { Text("Выйти") }
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = MaterialTheme.colorScheme.background,
                ),
            )
        },
        floatingActionButton = {
            FloatingActionButton(onClick = onNewChat) {
                Icon(Icons.Filled.Add, contentDescription = "Новый чат")
            }
        },
    ) { padding ->
        Column(modifier = Modifier.fillMaxSize().padding(padding)) {
            // The banner shows whenever error is set, even above rows that loaded earlier.
            error?.let { ErrorBanner(it, Modifier.padding(horizontal = 16.dp, vertical = 6.dp)) }
            // weight(1f) gives this box the height left below the banner.
            Box(Modifier.weight(1f).fillMaxWidth()) {
                // Order decides the case: loading with no rows gives the spinner even if error is
                // set; a failed first load (loading false, error set, empty) gives retry; a
                // successful load of zero chats gives the empty state.
                when {
                    // A refetch keeps the rows on screen; the spinner is only for an empty list.
                    loading && chats.isEmpty() -> CircularProgressIndicator(Modifier.align(Alignment.Center))
                    error != null && chats.isEmpty() -> TextButton(
                        modifier = Modifier.align(Alignment.Center),
                        onClick = { load() },
                    ) { Text("Повторить") }
                    chats.isEmpty() -> EmptyGroupUsers("Чатов пока нет", "Начните новый чат кнопкой «+».")
                    else -> LazyColumn(Modifier.fillMaxSize()) {
                        // Keying by id keeps each row's item state with its chat when a refetch
                        // reorders the list.
                        items(chats, key = { it.id }) { chat ->
                            ChatRow(chat, token, onClick = { onOpen(chat) })
                        }
                    }
                }
            }
        }
    }
}

/**
 * One clickable row: avatar, then a column with title and time, presence for direct chats, and the
 * last message with an unread badge.
 */
@Composable
private fun ChatRow(chat: ChatDto, token: String, onClick: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        ChatAvatar(chat.title, 48.dp, chat.peerAvatarColor, chat.peerId, chat.peerAvatarVersion, token)
        Spacer(Modifier.width(12.dp))
        // weight(1f) lets the text column take all width left after the 48dp avatar and 12dp
        // spacer.
        Column(Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The title takes the leftover width, so a long title is ellipsized while the time
                // keeps its full width.
                Text(
                    chat.title, Modifier.weight(1f), fontWeight = FontWeight.SemiBold,
                    maxLines = 1, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.titleMedium,
                )
                Text(
                    formatChatTime(chat.lastMessageAt),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
            // Presence only means something for a direct chat's single peer.
            if (chat.type == "direct") {
                // Online peers get the primary color; otherwise the formatted last-seen time is
                // shown in the muted color.
                Text(
                    if (chat.peerOnline) "в сети" else formatLastSeen(chat.peerLastSeenAt),
                    color = if (chat.peerOnline) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                // A null lastMessage on an unencrypted chat shows the placeholder text.
                Text(
                    when {
                        // The list can't decrypt, so an encrypted last message shows as a label.
                        chat.lastMessageEncrypted -> "Зашифрованное сообщение"
                        else -> chat.lastMessage ?: "Нет сообщений"
                    },
                    Modifier.weight(1f),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    maxLines = 1, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.bodyMedium,
                )
                // The badge is hidden at zero, so only chats with unread messages show a count.
                if (chat.unreadCount > 0) {
                    Badge { Text(chat.unreadCount.toString()) }
                }
            }
        }
    }
}
