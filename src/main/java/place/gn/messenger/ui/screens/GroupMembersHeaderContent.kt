/*
 * Renders the group-title editor: a text field bound to titleDraft and a button that passes the
 * screen's shared state holders to rename. The field writes straight into titleDraft, so the draft
 * survives recomposition and is the same holder rename receives. The button's enabled flag
 * compares that draft against currentChat's title and checks the renaming flag. The label inside
 * the button is drawn by GroupMembersRenameLabel from the same renaming holder.
 */
package place.gn.messenger.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import place.gn.messenger.data.Api
import place.gn.messenger.data.ChatDto

private class GroupMembersHeaderContent(
    private val titleDraft: MutableState<String>,
    private val currentChat: MutableState<ChatDto>,
    private val error: MutableState<String?>,
    private val scope: CoroutineScope,
    private val api: Api,
    private val token: String,
    private val onSessionLost: () -> Unit,
    private val renaming: MutableState<Boolean>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Text("Название группы", style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.SemiBold)
            Spacer(Modifier.height(8.dp))
            // Read once per composition so the field and the enabled check below both use the same
            // value.
            val title = titleDraft.value
            // Every edit is cut to the first 80 characters, so pasting 100 characters keeps only
            // the first 80 and shows no message.
            OutlinedTextField(
                value = title,
                onValueChange = { titleDraft.value = it.take(80) },
                modifier = Modifier.fillMaxWidth(),
                singleLine = true,
                shape = MaterialTheme.shapes.medium,
            )
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.End,
                verticalAlignment = Alignment.Top,
            ) {
                // Enabled only when no rename is in flight, the trimmed draft is not blank, and it
                // differs from the current title, which is not trimmed. For example, a draft of "
                // Team " against the title "Team" stays disabled because trimming makes the two
                // equal. A draft of "Team" against a stored title of " Team" stays enabled.
                TextButton(
                    onClick = {
                        rename(
                            scope = scope,
                            titleDraft = titleDraft,
                            renaming = renaming,
                            currentChat = currentChat,
                            error = error,
                            api = api,
                            token = token,
                            onSessionLost = onSessionLost,
                        )
                    },
                    enabled = !renaming.value &&
                        title.trim().isNotEmpty() &&
                        title.trim() != currentChat.value.title,
                ) {
                    // Receives the renaming holder itself rather than its value, so the label
                    // reads the flag on its own.
                    GroupMembersRenameLabel(renaming)
                }
            }
        }
    }
}
