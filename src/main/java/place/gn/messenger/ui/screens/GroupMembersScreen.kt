/*
 * Shows the members of a group chat and lets an admin rename the group, switch members between
 * admin and member, and remove a member after a confirmation dialog. The screen keeps its state in
 * MutableState holders. It passes those holders to the top-level rename and toggleRole functions,
 * which launch API calls on the screen's coroutine scope and write the results back into the same
 * holders. Each action sets a busy flag (renaming, roleBusy, removing) before launching and clears
 * it in finally; the flag disables that action's buttons and makes repeated calls return early.
 * ApiExceptions go to handleSessionError first, and only when it returns false does their message
 * reach the error banner. Leaving the screen hands the latest chat copy to onBack.
 */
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
import androidx.compose.runtime.MutableState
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
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import place.gn.messenger.data.Api
import place.gn.messenger.data.ApiException
import place.gn.messenger.data.ChatDto
import place.gn.messenger.data.UserSummaryDto
import place.gn.messenger.ui.ChatAvatar
import place.gn.messenger.ui.ErrorBanner
import place.gn.messenger.ui.membersLabel
import place.gn.messenger.ui.userMessage

/** Переименовывает группу; общий для экрана и его заголовка. */
internal fun rename(
    scope: CoroutineScope,
    titleDraft: MutableState<String>,
    renaming: MutableState<Boolean>,
    currentChat: MutableState<ChatDto>,
    error: MutableState<String?>,
    api: Api,
    token: String,
    onSessionLost: () -> Unit,
) {
    // Trimming makes " Team " and "Team" compare equal, so a draft that differs from the title
    // only by spaces sends nothing.
    val next = titleDraft.value.trim()
    // These are the same checks as the Save button's enabled condition, so a call that slips past
    // the button still cannot start a second or pointless request.
    if (renaming.value || next.isEmpty() || next == currentChat.value.title) return
    // The flag is set before launching, so a second call in the same frame already sees true and
    // returns.
    renaming.value = true
    // Clears the banner from an earlier failure before the new attempt.
    error.value = null
    scope.launch {
        try {
            val dto = api.renameChat(token, currentChat.value.id, next)
            // The chat returned by the server replaces the local copy, so the screen shows the
            // stored title.
            currentChat.value = dto
            // Resetting the draft to the stored title makes it equal to currentChat.title again,
            // which disables the Save button until the user edits it.
            titleDraft.value = dto.title
        } catch (e: ApiException) {
            // When handleSessionError consumes the exception, the banner stays empty.
            if (!handleSessionError(e, onSessionLost)) error.value = e.message
        } catch (e: Exception) {
            error.value = userMessage(e)
        } finally {
            // Running in finally, this stops the spinner after success, failure or cancellation of
            // the coroutine.
            renaming.value = false
        }
    }
}

/** Назначает участника админом или снимает с него эту роль. */
internal fun toggleRole(
    scope: CoroutineScope,
    roleBusy: MutableState<String?>,
    error: MutableState<String?>,
    api: Api,
    token: String,
    currentChat: MutableState<ChatDto>,
    members: MutableState<List<UserSummaryDto>>,
    onSessionLost: () -> Unit,
    member: UserSummaryDto,
) {
    // Only one role change may run at a time across all rows, matching the screen's disabled
    // role buttons.
    if (roleBusy.value != null) return
    // The screen only checks whether this is null, but storing the id records which member's
    // change is running.
    roleBusy.value = member.id
    error.value = null
    // "admin" becomes "member", and any other role, including an unknown string, becomes "admin".
    val nextRole = if (member.role == "admin") "member" else "admin"
    scope.launch {
        try {
            api.setMemberRole(token, currentChat.value.id, member.id, nextRole)
            // The whole list is fetched again rather than patching one row, so badges come from
            // the server. If the role call succeeds but this fetch fails, the error is shown and
            // the list keeps the old role.
            members.value = api.members(token, currentChat.value.id)
        } catch (e: ApiException) {
            if (!handleSessionError(e, onSessionLost)) error.value = e.message
        } catch (e: Exception) {
            error.value = userMessage(e)
        } finally {
            // Cleared in finally so the role buttons are enabled again after any outcome.
            roleBusy.value = null
        }
    }
}

/** Подпись кнопки «Сохранить» названия: спиннер, пока идёт переименование. */
@Composable
internal fun GroupMembersRenameLabel(renaming: MutableState<Boolean>) {
    // Reading renaming.value here subscribes this label, so it switches between spinner and text
    // when the flag changes.
    if (renaming.value) {
        CircularProgressIndicator(
            modifier = Modifier.size(18.dp),
            strokeWidth = 2.dp,
        )
    } else {
        Text("Сохранить")
    }
}

/**
 * Takes meId to hide the role and remove controls on the user's own row, and passes the possibly
 * updated chat back through onBack.
 */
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
    // Coroutines launched here are cancelled when the screen leaves composition.
    val scope = rememberCoroutineScope()
    // Keyed on the fields the parent may change, so a fresh chat from outside replaces the local
    // copy, while a rename or removal here survives recomposition.
    // The holders themselves go to rename/toggleRole below.
    val currentChatState = remember(chat.id, chat.title, chat.memberCount, chat.myRole) { mutableStateOf(chat) }
    var currentChat by currentChatState
    // The member list, loading flag and error are keyed on chat.id, so opening another group
    // starts them over.
    val membersState = remember(chat.id) { mutableStateOf(emptyList<UserSummaryDto>()) }
    var members by membersState
    // Starts true, so the first frame shows the spinner instead of an empty list.
    var loading by remember(chat.id) { mutableStateOf(true) }
    val errorState = remember(chat.id) { mutableStateOf<String?>(null) }
    var error by errorState
    // rememberSaveable keeps the typed draft across configuration changes; keying on chat.id
    // discards it for another group.
    val titleDraftState = rememberSaveable(chat.id) { mutableStateOf(chat.title) }
    var titleDraft by titleDraftState
    // The busy flags and the pending removal are not keyed, so they carry over when chat.id
    // changes.
    val renamingState = remember { mutableStateOf(false) }
    val renaming by renamingState
    val roleBusyState = remember { mutableStateOf<String?>(null) }
    val roleBusyUserId by roleBusyState
    var confirmRemove by remember { mutableStateOf<UserSummaryDto?>(null) }
    var removing by remember { mutableStateOf(false) }

    // Derived from currentChat, so a chat returned by removeMember with a different myRole updates
    // the controls.
    val isAdmin = currentChat.myRole == "admin"

    // Binds onSessionLost so the catch blocks below can pass only the exception.
    fun handleSessionError(e: ApiException): Boolean = handleSessionError(e, onSessionLost)

    // Runs on the screen's scope, so a key change does not cancel a load already in flight.
    fun loadMembers() {
        // The current list stays visible during a reload, because the spinner below appears only
        // when the list is empty.
        loading = true
        scope.launch {
            try {
                members = api.members(token, currentChat.id)
                // The error is cleared only after a successful fetch; a failure keeps the previous
                // list.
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

    // Keyed on the id alone, so a rename, which keeps the id, does not reload the members.
    LaunchedEffect(currentChat.id) {
        loadMembers()
    }

    // System back returns the same up-to-date chat as the arrow button.
    BackHandler { onBack(currentChat) }

    // Local wrappers bind the screen's holders, so the UI callbacks can pass a member or nothing
    // at all.
    fun rename() = rename(scope, titleDraftState, renamingState, currentChatState, errorState, api, token, onSessionLost)

    fun toggleRole(member: UserSummaryDto) = toggleRole(
        scope, roleBusyState, errorState, api, token, currentChatState, membersState, onSessionLost, member,
    )

    fun removeMember(member: UserSummaryDto) {
        // Only one removal may run at a time; the dialog buttons and the row remove buttons are
        // also disabled while it does.
        if (removing) return
        removing = true
        error = null
        scope.launch {
            try {
                // The server's chat replaces the local one, which also updates memberCount for the
                // label below.
                currentChat = api.removeMember(token, currentChat.id, member.id)
                // The dialog closes only on success. On failure it stays open so the user can
                // retry, and the banner shows the error.
                confirmRemove = null
                members = api.members(token, currentChat.id)
            } catch (e: ApiException) {
                if (!handleSessionError(e)) error = e.message
            } catch (e: Exception) {
                error = userMessage(e)
            } finally {
                removing = false
            }
        }
    }

    // A local val lets the compiler smart-cast and gives the dialog's lambdas a fixed member even
    // if confirmRemove changes.
    val memberToRemove = confirmRemove
    if (memberToRemove != null) {
        // Stays on screen while confirmRemove is non-null, and is removed when a button or a
        // dismiss clears it.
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
            // API errors from every action share this one banner.
            error?.let { ErrorBanner(it, Modifier.padding(horizontal = 16.dp, vertical = 6.dp)) }

            // The rename row is shown to admins only, judged by currentChat.myRole.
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
                        // Mirrors the guards in rename: a blank draft, an unchanged title, or a
                        // rename in progress each disable the button.
                        TextButton(
                            onClick = { rename() },
                            enabled = titleDraft.trim().isNotEmpty() &&
                                titleDraft.trim() != currentChat.title && !renaming,
                        ) {
                            GroupMembersRenameLabel(renamingState)
                        }
                    }
                }
            }

            // Uses the larger of the loaded size and memberCount. Before loading, 0 versus 5 shows
            // 5; after a removal both drop, for example to 4.
            Text(
                membersLabel(members.size.coerceAtLeast(currentChat.memberCount)),
                modifier = Modifier.padding(horizontal = 18.dp, vertical = 8.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelMedium,
            )

            // The spinner fills the screen only when nothing is loaded yet; a refresh with members
            // present keeps the list.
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
                    // Keying rows by member id keeps each row's identity when the list is replaced
                    // after a role change or removal.
                    items(members, key = { it.id }) { member ->
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(horizontal = 12.dp, vertical = 8.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            ChatAvatar(
                                name = member.name,
                                size = 44.dp,
                                avatarColor = member.avatarColor, userId = member.id,
                                avatarVersion = member.avatarVersion, token = token,
                            )
                            Spacer(Modifier.width(10.dp))
                            Column(modifier = Modifier.weight(1f)) {
                                Text(
                                    member.name,
                                    style = MaterialTheme.typography.titleSmall,
                                )
                                // Members without a username show only the name.
                                member.username?.let {
                                    Text(
                                        "@$it",
                                        style = MaterialTheme.typography.labelSmall,
                                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                                    )
                                }
                            }
                            // The badge follows the role in the loaded list, so it changes only
                            // after the list is fetched again.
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
                            // The user's own row gets no controls. When meId is null, no row
                            // matches, so every row shows them.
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
