package place.gn.messenger.ui.screens

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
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
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import place.gn.messenger.data.Api
import place.gn.messenger.data.ApiException
import place.gn.messenger.data.ChatDto
import place.gn.messenger.data.UserSummaryDto
import place.gn.messenger.ui.Avatar
import place.gn.messenger.ui.ErrorBanner
import place.gn.messenger.ui.membersLabel
import place.gn.messenger.ui.userMessage

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun GroupMembersScreen(
    api: Api,
    token: String,
    chat: ChatDto,
    meId: String?,
    onBack: (ChatDto) -> Unit,
    onSessionLost: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    // Keyed on the fields the parent may change, so a fresh chat from outside replaces the local
    // copy, while a rename or removal here survives recomposition.
    var currentChat by remember(chat.id, chat.title, chat.memberCount, chat.myRole) { mutableStateOf(chat) }
    var members by remember(chat.id) { mutableStateOf(emptyList<UserSummaryDto>()) }
    var loading by remember(chat.id) { mutableStateOf(true) }
    var error by remember(chat.id) { mutableStateOf<String?>(null) }
    // Saveable so an unsaved draft survives configuration changes; keyed by chat id so switching
    // chats starts from the new title.
    var titleDraft by rememberSaveable(chat.id) { mutableStateOf(chat.title) }
    // These busy and dialog flags are not keyed, so they carry over if the chat id changes.
    var renaming by remember { mutableStateOf(false) }
    var roleBusyUserId by remember { mutableStateOf<String?>(null) }
    var confirmRemove by remember { mutableStateOf<UserSummaryDto?>(null) }
    var removing by remember { mutableStateOf(false) }

    val isAdmin = currentChat.myRole == "admin"

    // Returns true when the error ends the session; callers then skip the banner, because the
    // screen is about to leave.
    fun handleSessionError(e: ApiException): Boolean {
        if (e.code == "unauthorized" || e.code == "http_401") {
            onSessionLost()
            return true
        }
        return false
    }

    // Runs on the screen's scope, so a key change does not cancel a load already in flight.
    fun loadMembers() {
        // Set before launching so the spinner condition below holds from the first frame after the
        // call.
        loading = true
        scope.launch {
            try {
                members = api.members(token, currentChat.id)
                error = null
            } catch (e: ApiException) {
                if (!handleSessionError(e)) error = e.message
            } catch (e: Exception) {
                error = userMessage(e)
            } finally {
                loading = false
            }
        }
    }

    // Rename and removal replace currentChat but keep its id, so they do not trigger a reload
    // here.
    LaunchedEffect(currentChat.id) {
        loadMembers()
    }

    // Passes the local copy back so the caller sees a new title or member count.
    BackHandler { onBack(currentChat) }

    fun rename() {
        val next = titleDraft.trim()
        // Ignores double taps, blank input and unchanged titles. For example, "  Team  " trims to
        // "Team" and sends nothing if the title is already "Team".
        if (renaming || next.isEmpty() || next == currentChat.title) return
        renaming = true
        error = null
        scope.launch {
            try {
                val dto = api.renameChat(token, currentChat.id, next)
                currentChat = dto
                // The draft takes the title the server returned, which may differ from what was
                // typed.
                titleDraft = dto.title
            } catch (e: ApiException) {
                if (!handleSessionError(e)) error = e.message
            } catch (e: Exception) {
                error = userMessage(e)
            } finally {
                renaming = false
            }
        }
    }

    fun toggleRole(member: UserSummaryDto) {
        // Only one role change may run at a time across all rows, matching the disabled buttons
        // below.
        if (roleBusyUserId != null) return
        roleBusyUserId = member.id
        error = null
        // The target role comes from the row as it was when tapped, not from a later reload.
        val nextRole = if (member.role == "admin") "member" else "admin"
        scope.launch {
            try {
                api.setMemberRole(token, currentChat.id, member.id, nextRole)
                // The list is fetched again so the badges and buttons reflect the server's result.
                members = api.members(token, currentChat.id)
            } catch (e: ApiException) {
                if (!handleSessionError(e)) error = e.message
            } catch (e: Exception) {
                error = userMessage(e)
            } finally {
                roleBusyUserId = null
            }
        }
    }

    fun removeMember(member: UserSummaryDto) {
        if (removing) return
        removing = true
        error = null
        scope.launch {
            try {
                // The response replaces currentChat, so memberCount and the title shown come from
                // the server.
                val dto = api.removeMember(token, currentChat.id, member.id)
                currentChat = dto
                members = api.members(token, currentChat.id)
                // Cleared only on success, so a failed removal leaves the dialog open for another
                // try.
                confirmRemove = null
            } catch (e: ApiException) {
                if (!handleSessionError(e)) error = e.message
            } catch (e: Exception) {
                error = userMessage(e)
            } finally {
                removing = false
            }
        }
    }

    // Copied to a local val so the null check can smart-cast the delegated state.
    val memberToRemove = confirmRemove
    if (memberToRemove != null) {
        AlertDialog(
            onDismissRequest = { if (!removing) confirmRemove = null },
            title = { Text("Убрать участника?") },
            text = { Text("${memberToRemove.name} больше не будет видеть сообщения группы.") },
            confirmButton = {
                TextButton(
                    onClick = { removeMember(memberToRemove) },
                    enabled = !removing,
                ) { Text("Убрать", color = MaterialTheme.colorScheme.error) }
            },
            dismissButton = {
                TextButton(
                    onClick = { confirmRemove = null },
                    enabled = !removing,
                ) { Text("Отмена") }
            },
        )
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Column {
                        Text("Участники", style = MaterialTheme.typography.titleMedium)
                        Text(
                            currentChat.title,
                            style = MaterialTheme.typography.labelSmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    }
                },
                navigationIcon = {
                    IconButton(onClick = { onBack(currentChat) }) {
                        Text(
                            "←",
                            style = MaterialTheme.typography.titleLarge,
                            modifier = Modifier.semantics { contentDescription = "Назад" },
                        )
                    }
                },
            )
        },
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .imePadding(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            error?.let { ErrorBanner(it, Modifier.padding(horizontal = 16.dp, vertical = 6.dp)) }

            // Renaming is offered only when the server reports this user's role as admin.
            if (isAdmin) {
                Surface(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 16.dp, vertical = 6.dp),
                    shape = RoundedCornerShape(14.dp),
                    color = MaterialTheme.colorScheme.surfaceVariant,
                    contentColor = MaterialTheme.colorScheme.onSurfaceVariant,
                ) {
                    Row(
                        modifier = Modifier.padding(horizontal = 10.dp, vertical = 6.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        OutlinedTextField(
                            value = titleDraft,
                            onValueChange = { titleDraft = it },
                            modifier = Modifier.weight(1f),
                            placeholder = { Text("Название группы") },
                            singleLine = true,
                        )
                        TextButton(
                            onClick = { rename() },
                            enabled = titleDraft.trim().isNotEmpty() &&
                                titleDraft.trim() != currentChat.title && !renaming,
                        ) {
                            if (renaming) {
                                CircularProgressIndicator(
                                    modifier = Modifier.size(18.dp),
                                    strokeWidth = 2.dp,
                                )
                            } else {
                                Text("Сохранить")
                            }
                        }
                    }
                }
            }

            // Shows the larger of the loaded list size and the server count. Before the first
            // load, 0 members and a count of 5 shows 5. With 6 loaded and a count of 5, it shows
            // 6.
            Text(
                membersLabel(members.size.coerceAtLeast(currentChat.memberCount)),
                modifier = Modifier.padding(horizontal = 18.dp, vertical = 8.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelMedium,
            )

            // The full-screen spinner appears only when nothing is loaded yet. Later reloads keep
            // the current list visible.
            if (loading && members.isEmpty()) {
                Box(
                    modifier = Modifier.fillMaxSize(),
                    contentAlignment = Alignment.Center,
                ) { CircularProgressIndicator() }
            } else {
                LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(bottom = 24.dp),
                ) {
                    // Rows are keyed by user id, so a reload that reorders members keeps each
                    // row's state with its user.
                    items(members, key = { it.id }) { member ->
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(horizontal = 12.dp, vertical = 8.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Avatar(
                                name = member.name,
                                size = 44.dp,
                                imageUrl = member.avatarUrl,
                                authToken = token,
                            )
                            Spacer(Modifier.width(10.dp))
                            Column(modifier = Modifier.weight(1f)) {
                                Text(
                                    member.name,
                                    style = MaterialTheme.typography.titleSmall,
                                )
                                member.username?.let {
                                    Text(
                                        "@$it",
                                        style = MaterialTheme.typography.labelSmall,
                                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                                    )
                                }
                            }
                            if (member.role == "admin") {
                                Surface(
                                    shape = CircleShape,
                                    color = MaterialTheme.colorScheme.primary,
                                    contentColor = MaterialTheme.colorScheme.onPrimary,
                                ) {
                                    Text(
                                        "админ",
                                        modifier = Modifier.padding(horizontal = 8.dp, vertical = 3.dp),
                                        style = MaterialTheme.typography.labelSmall,
                                    )
                                }
                            }
                            // The current user gets no controls on their own row. If meId is null,
                            // every row gets them.
                            if (isAdmin && member.id != meId) {
                                Spacer(Modifier.width(4.dp))
                                TextButton(
                                    onClick = { toggleRole(member) },
                                    enabled = roleBusyUserId == null,
                                ) {
                                    Text(if (member.role == "admin") "Снять" else "Админ")
                                }
                                TextButton(
                                    onClick = { confirmRemove = member },
                                    enabled = !removing,
                                ) { Text("Убрать", color = MaterialTheme.colorScheme.error) }
                            }
                        }
                    }
                }
            }
        }
    }
}
