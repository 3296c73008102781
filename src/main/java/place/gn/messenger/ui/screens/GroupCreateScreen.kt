/*
 * Builds a new group chat: the screen loads the user list once, lets the user type a title and
 * pick members, then calls createGroup and hands the returned chat to onCreated. load() and
 * create() both run in the composition scope and write to the shared error state, sending session
 * loss to onAuthExpired through handleSessionError. The selected set is shared with
 * GroupAddItemContent, which draws the rows and toggles membership. canCreate is derived on each
 * recomposition from title and selection, and it gates both the button and create().
 */
package place.gn.messenger.ui.screens

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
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
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import place.gn.messenger.data.Api
import place.gn.messenger.data.ApiException
import place.gn.messenger.data.ChatDto
import place.gn.messenger.data.UserSummaryDto
import place.gn.messenger.ui.ErrorBanner
import place.gn.messenger.ui.PrimaryButton
import place.gn.messenger.ui.userMessage

/** Новая группа: название и участники; созданный чат уходит в [onCreated]. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun GroupCreateScreen(
    api: Api,
    token: String,
    onCreated: (ChatDto) -> Unit,
    onBack: () -> Unit,
    onAuthExpired: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    // Only the title is saveable, so it survives recreation; the selection and user list start
    // over and the users are fetched again.
    var title by rememberSaveable { mutableStateOf("") }
    var users by remember { mutableStateOf<List<UserSummaryDto>>(emptyList()) }
    // A plain MutableState, because GroupAddItemContent toggles it itself.
    val selected = remember { mutableStateOf<Set<String>>(emptySet()) }
    // Starts true so the first frame shows the spinner rather than the empty state.
    var loading by remember { mutableStateOf(true) }
    var creating by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    // Example: a title of "  " with 2 users picked gives false, because the title is blank.
    val canCreate = title.isNotBlank() && selected.value.isNotEmpty()

    // On failure users keeps its previous value; finally clears the spinner whatever the outcome.
    fun load() {
        loading = true
        error = null
        scope.launch {
            try {
                users = api.users(token)
            } catch (e: ApiException) {
                // The message is shown only when handleSessionError returns false.
                if (!handleSessionError(e, onAuthExpired)) error = e.message
            } catch (e: Exception) {
                error = userMessage(e)
            } finally {
                loading = false
            }
        }
    }

    // Sends the trimmed title and the selected ids as a list, in the set's iteration order.
    fun create() {
        // The button is disabled in the same cases; this also covers a tap that lands before the
        // recomposition and a second tap during the request.
        if (!canCreate || creating) return
        creating = true
        error = null
        scope.launch {
            try {
                // onCreated is reached only when createGroup returns; " Team " goes out as "Team".
                onCreated(api.createGroup(token, title.trim(), selected.value.toList()))
            } catch (e: ApiException) {
                if (!handleSessionError(e, onAuthExpired)) error = e.message
            } catch (e: Exception) {
                error = userMessage(e)
            } finally {
                // Runs after failure too, so the button is enabled again for another try.
                creating = false
            }
        }
    }

    // Runs once per entry into composition.
    LaunchedEffect(Unit) { load() }
    // The system back gesture goes to onBack, just like the toolbar arrow.
    BackHandler(onBack = onBack)

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Новая группа") },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Назад")
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = MaterialTheme.colorScheme.background,
                ),
            )
        },
    ) { inner ->
        Column(modifier = Modifier.fillMaxSize().padding(inner).imePadding()) {
            OutlinedTextField(
                value = title,
                onValueChange = { title = it },
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 8.dp),
                label = { Text("Название группы") },
                singleLine = true,
                shape = MaterialTheme.shapes.large,
            )
            error?.let { ErrorBanner(it, Modifier.padding(horizontal = 16.dp, vertical = 4.dp)) }
            Box(Modifier.weight(1f).fillMaxWidth()) {
                when {
                    // The spinner shows whenever loading is set, so a retry hides any list that is
                    // on screen.
                    loading -> CircularProgressIndicator(Modifier.align(Alignment.Center))
                    // Retry appears only when nothing loaded; with users already present the
                    // banner alone reports the error.
                    error != null && users.isEmpty() -> TextButton(
                        modifier = Modifier.align(Alignment.Center),
                        onClick = { load() },
                    ) { Text("Повторить") }
                    users.isEmpty() -> EmptyGroupUsers("Некого добавить", "Здесь появятся подтверждённые пользователи.")
                    else -> {
                        // One local reference, so the key, content type and row content all index
                        // the same list.
                        val list = users
                        // Rebuilt when load replaces users or the token changes; selected is the
                        // same holder each time, so picks survive a reload.
                        val content = remember(list, token) { GroupAddItemContent(list, token, selected) }
                        LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(vertical = 4.dp)) {
                            // Items are addressed by index; the key casts each item to
                            // UserSummaryDto and uses its id, and GroupAddNoContentType gives
                            // every row a null content type.
                            items(
                                count = list.size,
                                key = GroupAddItemKey({ (it as UserSummaryDto).id }, list),
                                contentType = GroupAddItemContentType(GroupAddNoContentType, list),
                            ) { i -> content(this, i) }
                        }
                    }
                }
            }
            // The label counts the picks, so 3 selected users read "Создать (3)"; the spinner
            // follows creating.
            PrimaryButton(
                text = if (selected.value.isEmpty()) "Создать" else "Создать (${selected.value.size})",
                onClick = { create() },
                loading = creating,
                enabled = canCreate,
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp),
            )
        }
    }
}
