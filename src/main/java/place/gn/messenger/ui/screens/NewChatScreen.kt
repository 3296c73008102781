/*
 * Shows the users a one-to-one chat can be started with, and creates that chat when a row is
 * tapped. NewChatScreen fetches the list once on entry through load(), which the retry button
 * calls again; a lost session goes to onAuthExpired and other failures go to the shared error
 * state. NewChatItemContent is handed creatingId and error, the same two MutableStates that
 * startChat reads and writes, so one screen-wide error banner and one in-flight creation are
 * shared by all rows. UserRow only draws a row and reports taps; it keeps no state of its own.
 */
package place.gn.messenger.ui.screens

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import place.gn.messenger.data.Api
import place.gn.messenger.data.ApiException
import place.gn.messenger.data.ChatDto
import place.gn.messenger.data.UserSummaryDto
import place.gn.messenger.ui.ChatAvatar
import place.gn.messenger.ui.ErrorBanner
import place.gn.messenger.ui.userMessage

/** Выбор собеседника для личного чата; отсюда же — создание группы. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun NewChatScreen(
    api: Api,
    token: String,
    onOpen: (ChatDto) -> Unit,
    onNewGroup: () -> Unit,
    onBack: () -> Unit,
    onAuthExpired: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    // Starts empty. The "nobody yet" placeholder below is only reached once loading is false, so
    // this initial empty list is never shown as a real result.
    var users by remember { mutableStateOf<List<UserSummaryDto>>(emptyList()) }
    // Starts true so the first frame shows the spinner instead of the empty placeholder before the
    // LaunchedEffect has run.
    var loading by remember { mutableStateOf(true) }
    // Plain MutableStates: the row parts read and write them directly.
    val creatingId = remember { mutableStateOf<String?>(null) }
    val error = remember { mutableStateOf<String?>(null) }

    // Clears the old error before each attempt, so a retry hides the previous banner. On failure
    // users keeps its last value, so a list that was already shown stays on screen with the banner
    // above it.
    fun load() {
        loading = true
        error.value = null
        scope.launch {
            try {
                users = api.users(token)
            } catch (e: ApiException) {
                // A lost session hands control to onAuthExpired and leaves error unset. Any other
                // API error shows the server's own message.
                if (e.isSessionLost()) onAuthExpired() else error.value = e.message
            } catch (e: Exception) {
                // Any other exception is turned into display text by userMessage.
                error.value = e.userMessage()
            } finally {
                // Runs on success, on failure and on cancellation, so the spinner never stays on
                // after the request ends.
                loading = false
            }
        }
    }

    // The Unit key runs this once each time the screen enters composition, not on every
    // recomposition. Later reloads come only from the retry button.
    LaunchedEffect(Unit) { load() }
    // System back calls the same onBack callback that the screen receives.
    BackHandler(onBack = onBack)

    // Keyed by the callback, so the wrapper is rebuilt only when the caller passes a new lambda
    // instance. Otherwise one instance is reused across recompositions; the same holds for
    // trailing.
    val backIcon = remember(onBack) { NewChatBackIcon(onBack) }
    val trailing = remember(onNewGroup) { NewChatTrailingButton(onNewGroup) }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Новый чат") },
                navigationIcon = { backIcon() },
                actions = { with(trailing) { invoke() } },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = MaterialTheme.colorScheme.background,
                ),
            )
        },
    ) { padding ->
        Column(modifier = Modifier.fillMaxSize().padding(padding)) {
            // The banner sits above the list whenever error is set. This includes a failed chat
            // creation, where the list stays visible underneath.
            error.value?.let { ErrorBanner(it, Modifier.padding(horizontal = 16.dp, vertical = 6.dp)) }
            Box(Modifier.weight(1f).fillMaxWidth()) {
                // Branch order decides what is shown. loading wins over everything. With loading
                // false, error "x" and users [] the retry button appears; with error "x" and users
                // [a] the banner shows over the list; with no error and users [] the placeholder
                // appears.
                when {
                    loading -> CircularProgressIndicator(Modifier.align(Alignment.Center))
                    error.value != null && users.isEmpty() -> TextButton(
                        modifier = Modifier.align(Alignment.Center),
                        onClick = { load() },
                    ) { Text("Повторить") }
                    users.isEmpty() -> EmptyGroupUsers("Пока никого нет", "Здесь появятся подтверждённые пользователи.")
                    else -> {
                        // One local reference feeds count, key, contentType and content, so all
                        // four see the same list during this composition.
                        val list = users
                        // creatingId and error are not keys because they are the same MutableState
                        // objects for the screen's whole life. The content object is rebuilt only
                        // when the list, token, scope or a callback changes.
                        val content = remember(list, token, scope, onOpen, api, onAuthExpired) {
                            NewChatItemContent(list, token, scope, onOpen, api, onAuthExpired, creatingId, error)
                        }
                        LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(vertical = 4.dp)) {
                            // The key and contentType wrappers are given the same list.
                            // contentType is built on NewChatNoContentType, which returns null for
                            // every item.
                            items(
                                count = list.size,
                                key = NewChatItemKey({ it.id }, list),
                                contentType = NewChatContentType(NewChatNoContentType, list),
                            ) { i -> with(content) { invoke(i) } }
                        }
                    }
                }
            }
        }
    }
}

/** Строка пользователя: аватар, имя и индикатор, пока с ним создаётся чат. */
@Composable
internal fun UserRow(
    user: UserSummaryDto,
    token: String,
    busy: Boolean,
    enabled: Boolean,
    onClick: () -> Unit,
) {
    // The whole row is the tap target, and taps are ignored while enabled is false.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(enabled = enabled, onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        ChatAvatar(user.name, 44.dp, user.avatarColor, user.id, user.avatarVersion, token)
        Spacer(Modifier.width(12.dp))
        Text(
            user.name, modifier = Modifier.weight(1f), fontWeight = FontWeight.SemiBold,
            maxLines = 1, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.titleMedium,
        )
        // Text takes weight(1f), so a long name is cut with an ellipsis instead of pushing the
        // spinner off the row.
        if (busy) CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp)
    }
}

/** Создаёт личный чат с [user] и открывает его. */
internal fun startChat(
    scope: CoroutineScope,
    creatingId: MutableState<String?>,
    error: MutableState<String?>,
    onOpenChat: (ChatDto) -> Unit,
    api: Api,
    token: String,
    onSessionLost: () -> Unit,
    user: UserSummaryDto,
) {
    // Rows are disabled while a chat is being created; this also stops a second tap that lands
    // before they recompose.
    if (creatingId.value != null) return
    // Set before the coroutine starts, so the guard above stops a second call at once, even before
    // the launched block has run.
    creatingId.value = user.id
    error.value = null
    scope.launch {
        try {
            // onOpenChat is called inside the try block, so an exception it throws is caught and
            // shown as an error like a failed request.
            onOpenChat(api.createChat(token, user.id))
        } catch (e: ApiException) {
            if (e.isSessionLost()) onSessionLost() else error.value = e.message
        } catch (e: Exception) {
            error.value = e.userMessage()
        } finally {
            // Cleared on every outcome, cancellation included, so a later tap can start a new
            // creation.
            creatingId.value = null
        }
    }
}
