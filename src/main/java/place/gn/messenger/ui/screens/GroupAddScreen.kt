/*
 * Screen for adding people to an existing group chat, either by picking users who are not yet
 * members or by sharing an invite link. When a chat is shown, load fetches the current members and
 * all users and keeps only the non-members. The search field filters that list locally by name,
 * toggle maintains a set of selected ids, and add sends the whole set in one request and hands the
 * returned chat to onAdded. shareInvite asks the server for an invite and opens the system share
 * chooser with its URL. All three network calls handle errors the same way: an unauthorized code
 * goes to onSessionLost, other API errors show their message, and any other exception goes through
 * userMessage.
 */
package place.gn.messenger.ui.screens

import android.content.Context
import android.content.Intent
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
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
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import place.gn.messenger.data.Api
import place.gn.messenger.data.ApiException
import place.gn.messenger.data.ChatDto
import place.gn.messenger.data.UserSummaryDto
import place.gn.messenger.ui.ErrorBanner
import place.gn.messenger.ui.PrimaryButton
import place.gn.messenger.ui.userMessage

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun GroupAddScreen(
    api: Api,
    token: String,
    chat: ChatDto,
    onAdded: (ChatDto) -> Unit,
    onBack: () -> Unit,
    onSessionLost: () -> Unit,
) {
    val coroutineScope = rememberCoroutineScope()
    val context: Context = LocalContext.current
    // Only the query uses rememberSaveable. The list, selection and flags use plain remember, so
    // they start over whenever this composable re-enters composition, and the LaunchedEffect below
    // then reloads the list.
    var query by rememberSaveable { mutableStateOf("") }
    var users by remember { mutableStateOf<List<UserSummaryDto>>(emptyList()) }
    var selected by remember { mutableStateOf<Set<String>>(emptySet()) }
    // Starts as true so the spinner shows before the first load() from LaunchedEffect runs,
    // instead of briefly showing the empty-state message.
    var loading by remember { mutableStateOf(true) }
    var adding by remember { mutableStateOf(false) }
    var creatingInvite by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }

    // Returns true only for the codes "unauthorized" and "http_401", after calling onSessionLost.
    // Callers then skip setting error, so no banner appears for a lost session.
    fun sessionLost(e: ApiException): Boolean {
        if (e.code != "unauthorized" && e.code != "http_401") return false
        onSessionLost()
        return true
    }

    // Loads all users that are not yet members of the chat.
    fun load() {
        loading = true
        error = null
        coroutineScope.launch {
            try {
                // Member ids are collected into a set first so each user is checked with a set
                // lookup. For example, members {a, b} and users [a, b, c] leave [c]. If either
                // call throws, users keeps its previous value.
                val existing = api.members(token, chat.id).map { it.id }.toSet()
                users = api.users(token).filter { it.id !in existing }
            } catch (e: ApiException) {
                if (!sessionLost(e)) {
                    error = e.message
                }
            } catch (e: Exception) {
                error = userMessage(e)
            } finally {
                // Runs on success, on failure and on session loss alike, so the spinner never
                // stays up after a request ends.
                loading = false
            }
        }
    }

    fun toggle(id: String) {
        // Assigns a new immutable set instead of mutating the old one, so the state change
        // triggers recomposition. For example, {a} becomes {} after toggle(a) and {a, b} after
        // toggle(b).
        selected = if (id in selected) {
            selected - id
        } else {
            selected + id
        }
    }

    fun add() {
        // The selected.isEmpty() check repeats the disabled state of the button. The adding flag
        // stops a second tap from sending the request again while the first is still in flight.
        if (selected.isEmpty() || adding) return
        adding = true
        error = null
        coroutineScope.launch {
            try {
                // The selection is copied to a list when the request starts. It is not cleared on
                // success; what happens next is up to onAdded.
                onAdded(api.addMembers(token, chat.id, selected.toList()))
            } catch (e: ApiException) {
                if (!sessionLost(e)) {
                    error = e.message
                }
            } catch (e: Exception) {
                error = userMessage(e)
            } finally {
                adding = false
            }
        }
    }

    fun shareInvite() {
        // Same re-entrancy guard as add(). The invite button is also disabled while this flag is
        // set.
        if (creatingInvite) return
        creatingInvite = true
        error = null
        coroutineScope.launch {
            try {
                val invite = api.createInvite(token, chat.id)
                // This call is inside the try, so a failure to start the chooser is reported
                // through the generic catch as an error message. The shared text combines the chat
                // title and the invite URL.
                context.startActivity(
                    Intent.createChooser(
                        Intent(Intent.ACTION_SEND).apply {
                            type = "text/plain"
                            putExtra(
                                Intent.EXTRA_TEXT,
                                "Вступай в группу «${chat.title}» в GN: ${invite.url}",
                            )
                        },
                        "Пригласить в группу",
                    ),
                )
            } catch (e: ApiException) {
                if (!sessionLost(e)) {
                    error = e.message
                }
            } catch (e: Exception) {
                error = userMessage(e)
            } finally {
                creatingInvite = false
            }
        }
    }

    // Keyed on chat.id, so the list reloads only when a different chat is passed in, not on every
    // recomposition.
    LaunchedEffect(chat.id) {
        load()
    }

    // System back does the same thing as the toolbar arrow.
    BackHandler(onBack = onBack)
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(chat.title) },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = MaterialTheme.colorScheme.background,
                ),
            )
        },
    ) { inner ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(inner)
                .imePadding(),
        ) {
            Surface(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 8.dp),
                shape = RoundedCornerShape(14.dp),
                color = MaterialTheme.colorScheme.surfaceVariant,
                contentColor = MaterialTheme.colorScheme.onSurfaceVariant,
            ) {
                TextButton(
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !creatingInvite,
                    onClick = { shareInvite() },
                ) {
                    Text(if (creatingInvite) "Создание ссылки..." else "Пригласить по ссылке")
                }
            }
            OutlinedTextField(
                value = query,
                onValueChange = { query = it },
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 8.dp),
                placeholder = { Text("Поиск участника") },
                leadingIcon = { Icon(Icons.Filled.Search, contentDescription = null) },
                singleLine = true,
                shape = MaterialTheme.shapes.large,
            )
            Spacer(Modifier.height(4.dp))
            // The banner is hidden while loading. The ?: "" is needed because a delegated var
            // cannot be smart-cast to non-null.
            if (error != null && !loading) {
                ErrorBanner(error ?: "", Modifier.padding(horizontal = 16.dp, vertical = 4.dp))
            }
            Box(Modifier.weight(1f).fillMaxWidth()) {
                when {
                    loading -> CircularProgressIndicator(Modifier.align(Alignment.Center))
                    // Retry replaces the list only when there is nothing to show. An error from
                    // add() or shareInvite() with users still loaded keeps the list and shows only
                    // the banner above it.
                    error != null && users.isEmpty() -> {
                        TextButton(
                            modifier = Modifier.align(Alignment.Center),
                            onClick = { load() },
                        ) {
                            Text("Повторить")
                        }
                    }

                    else -> {
                        // Recomputed on every recomposition from the trimmed query. A blank query
                        // matches every name, because any string contains "". For example, " an "
                        // matches "Anna".
                        val filtered = users.filter {
                            it.name.contains(query.trim(), ignoreCase = true)
                        }
                        // A blank query means there are no non-members at all, while a non-blank
                        // one means the search matched nothing. The title and subtitle are chosen
                        // to match each case.
                        if (filtered.isEmpty()) {
                            EmptyGroupUsers(
                                if (query.isBlank()) "Некого приглашать" else "Никого не нашли",
                                if (query.isBlank()) {
                                    "Все подтверждённые участники уже в группе."
                                } else {
                                    "Попробуйте другое имя."
                                },
                            )
                        } else {
                            LazyColumn(
                                modifier = Modifier.fillMaxSize(),
                                contentPadding = PaddingValues(vertical = 4.dp),
                            ) {
                                // Rows are keyed by user id, so each row's identity follows its
                                // user when filtering changes the positions.
                                items(filtered.size, key = { i -> filtered[i].id }) { index ->
                                    val user = filtered[index]
                                    SelectableUserRow(
                                        user = user,
                                        checked = user.id in selected,
                                        token = token,
                                        onToggle = { toggle(user.id) },
                                    )
                                }
                            }
                        }
                    }
                }
            }
            // The label gets the selection count in parentheses, for example (3) for three
            // selected users. The button stays disabled until at least one user is selected.
            PrimaryButton(
                text = if (selected.isEmpty()) "Добавить" else "Добавить (${selected.size})",
                loading = adding,
                enabled = selected.isNotEmpty(),
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp),
                onClick = { add() },
            )
        }
    }
}
