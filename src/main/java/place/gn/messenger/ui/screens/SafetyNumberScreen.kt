/*
 * Shows one chat's safety number, lets the user mark it as checked or clear that mark, and lists
 * the chat's registered devices with their fingerprints. SafetyNumberScreen keeps three state
 * holders, keyed on chat.id: the loaded SafetyNumberDto, an error text and a saving flag. It fills
 * them through load, both on entry and on refresh. The top-level toggleVerified receives those
 * same holders, calls verify or unverify, then fetches again, so the server's answer replaces what
 * is shown. The screen shows a spinner, then an unavailable message, or else the full list;
 * SafetyDigits, SafetyDeviceCard and copyNumber draw or copy parts of the loaded data.
 */
package place.gn.messenger.ui.screens

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.PhoneAndroid
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Verified
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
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
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import place.gn.messenger.crypto.CryptoStore
import place.gn.messenger.data.Api
import place.gn.messenger.data.ApiException
import place.gn.messenger.data.ChatDto
import place.gn.messenger.data.SafetyDeviceDto
import place.gn.messenger.data.SafetyNumberDto
import place.gn.messenger.ui.ErrorBanner
import place.gn.messenger.ui.userMessage

/**
 * Flips the server-side verified mark for chat and then reloads the safety number into info. busy
 * doubles as the saving flag the button reads, and error feeds the banner, so callers must pass
 * the same holders their UI observes.
 */
internal fun toggleVerified(
    scope: CoroutineScope,
    info: MutableState<SafetyNumberDto?>,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    api: Api,
    token: String,
    chat: ChatDto,
    onSessionLost: () -> Unit,
) {
    // Nothing has loaded yet, so there is no current state to flip.
    val s = info.value ?: return
    // busy is checked and set on the calling thread before launch, so a second tap that arrives
    // before the coroutine starts returns here instead of sending a second request.
    if (busy.value) return
    busy.value = true
    error.value = null
    scope.launch {
        try {
            // The direction comes from the snapshot s taken at call time: a verified number is
            // unverified, and any other is verified.
            if (s.verified) {
                api.unverifySafetyNumber(token, chat.id)
            } else {
                api.verifySafetyNumber(token, chat.id)
            }
            // The state is fetched again rather than verified being flipped locally, so the screen
            // shows what the server stored. If this fetch throws after the verify call succeeded,
            // info keeps its previous value.
            info.value = api.safetyNumber(token, chat.id)
        } catch (e: ApiException) {
            // handleSessionError returning true means the failure was dealt with through
            // onSessionLost, and no banner text is set.
            if (!handleSessionError(e, onSessionLost)) error.value = e.message
        } catch (e: Exception) {
            // This catches failures other than ApiException, and userMessage turns them into
            // banner text.
            error.value = userMessage(e)
        } finally {
            // This runs on every path, so the button is enabled again after success or failure.
            busy.value = false
        }
    }
}

/** Содержимое кнопки копирования кода. */
@Composable
internal fun CopyLabel() {
    Icon(Icons.Default.ContentCopy, null, modifier = Modifier.size(18.dp))
    Spacer(Modifier.width(8.dp))
    Text("Скопировать код")
}

/** Подпись кнопки проверки по состоянию [current]. */
@Composable
internal fun ToggleLabel(current: SafetyNumberDto) {
    // The label names the action that a press would take, not the current state.
    Text(if (current.verified) "Сбросить проверку" else "Отметить как проверенное")
}

/**
 * The opt-in is needed for TopAppBar and TopAppBarDefaults, which Material3 marks experimental.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SafetyNumberScreen(
    api: Api,
    token: String,
    chat: ChatDto,
    meId: String?,
    onBack: () -> Unit,
    onSessionLost: () -> Unit,
) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // meId is the account; the card marks this device, whose id CryptoStore keeps for it.
    val myDeviceId = remember(meId) { meId?.let { CryptoStore(ctx).deviceId(it) } }
    // These are keyed on chat.id, so opening another chat starts again from an empty, loading
    // state.
    // The holders themselves go to toggleVerified below, which SafetyNumberItemContent shares.
    val safetyState = remember(chat.id) { mutableStateOf<SafetyNumberDto?>(null) }
    // Delegating through safetyState means a value written by toggleVerified into the shared
    // holder recomposes this screen just as a local write would.
    var safety by safetyState
    var loading by remember(chat.id) { mutableStateOf(true) }
    val errorState = remember(chat.id) { mutableStateOf<String?>(null) }
    var error by errorState
    val savingState = remember(chat.id) { mutableStateOf(false) }
    // This is a read-only view; only toggleVerified writes the flag, through savingState.
    val saving by savingState

    fun isSessionLost(e: ApiException): Boolean = handleSessionError(e, onSessionLost)

    // Nothing here stops two loads from overlapping; the refresh button is hidden while loading is
    // true, which keeps taps from stacking.
    fun load() {
        loading = true
        scope.launch {
            try {
                safety = api.safetyNumber(token, chat.id)
                // The error is cleared only on success. A failed refresh leaves the previous
                // safety value in place, so the banner then sits above the old data.
                error = null
            } catch (e: ApiException) {
                if (!isSessionLost(e)) error = e.message
            } catch (e: Exception) {
                error = userMessage(e)
            } finally {
                // This runs in finally, so the spinner stops and the refresh button returns
                // whether or not the call succeeded.
                loading = false
            }
        }
    }

    // This runs on first composition and again whenever chat.id changes, at the same moment the
    // remember(chat.id) holders reset to their empty, loading values.
    LaunchedEffect(chat.id) { load() }

    // System back goes to the same onBack as the arrow in the top bar.
    BackHandler(onBack = onBack)

    // This local function takes no parameters, so the eight-argument call inside it resolves to
    // the top-level toggleVerified rather than recursing.
    fun toggleVerified() = toggleVerified(scope, safetyState, savingState, errorState, api, token, chat, onSessionLost)

    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Column {
                        Text(
                            chat.title,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                            style = MaterialTheme.typography.titleMedium.copy(fontWeight = FontWeight.Bold),
                        )
                        Text(
                            "код безопасности",
                            style = MaterialTheme.typography.labelSmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    }
                },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(
                            Icons.AutoMirrored.Filled.ArrowBack,
                            contentDescription = "Назад",
                        )
                    }
                },
                actions = {
                    if (loading) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(20.dp).padding(end = 6.dp),
                            strokeWidth = 2.dp,
                        )
                    } else {
                        // The refresh icon replaces the small spinner only once loading is false.
                        IconButton(onClick = { load() }) {
                            Icon(
                                Icons.Default.Refresh,
                                contentDescription = "Обновить",
                            )
                        }
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = MaterialTheme.colorScheme.background,
                ),
            )
        },
    ) { pad ->
        Column(Modifier.fillMaxSize().padding(pad)) {
            // The banner is drawn above every branch below, including the spinner and the
            // unavailable message.
            error?.let {
                ErrorBanner(
                    it,
                    Modifier.padding(horizontal = 16.dp, vertical = 6.dp),
                )
            }

            // The full-screen spinner appears only on the first load. A refresh with data already
            // shown keeps the list and uses the top-bar spinner instead.
            if (loading && safety == null) {
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator()
                }
                // Returning from the Column lambda skips the rest of the content for this
                // composition.
                return@Column
            }

            val s = safety
            // This is reached when loading has finished with nothing stored, as after a failed
            // first load. The banner carries the reason unless the session handler took the error.
            if (s == null) {
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    Text(
                        "Код безопасности недоступен",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
                return@Column
            }

            LazyColumn(
                Modifier.fillMaxSize(),
                contentPadding = PaddingValues(horizontal = 16.dp, vertical = 8.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                item {
                    Text(
                        "Сравните код безопасности с кодом собеседника. " +
                            "Совпадение подтверждает, что вы переписываетесь без посредника. " +
                            "Kestrel не получает ключи шифрования — проверка только у вас.",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }

                // The warning item is added only for chats without end-to-end encryption; the
                // verify button below is disabled in the same case.
                if (!s.e2ee) {
                    item {
                        Surface(
                            shape = RoundedCornerShape(14.dp),
                            color = MaterialTheme.colorScheme.errorContainer,
                            contentColor = MaterialTheme.colorScheme.onErrorContainer,
                        ) {
                            Row(Modifier.padding(12.dp), verticalAlignment = Alignment.Top) {
                                Icon(Icons.Default.Warning, null)
                                Spacer(Modifier.width(10.dp))
                                Text(
                                    "Эта переписка не зашифрована end-to-end. Код безопасности " +
                                        "нельзя проверить — сообщения могут быть доступны серверу.",
                                    style = MaterialTheme.typography.bodySmall,
                                )
                            }
                        }
                    }
                }

                item {
                    Surface(
                        shape = RoundedCornerShape(16.dp),
                        color = MaterialTheme.colorScheme.surfaceVariant,
                        contentColor = MaterialTheme.colorScheme.onSurfaceVariant,
                    ) {
                        Column(
                            Modifier.padding(16.dp),
                            horizontalAlignment = Alignment.CenterHorizontally,
                        ) {
                            // formatted is optional. When it is null, the raw number is shown as
                            // plain body text instead of the large grouped digits.
                            val formatted = s.formatted
                            if (formatted != null) {
                                SafetyDigits(formatted)
                            } else {
                                Text(s.number, style = MaterialTheme.typography.bodyMedium)
                            }
                            Spacer(Modifier.height(14.dp))
                            // The copy action puts s.number on the clipboard, not the formatted
                            // grouping shown above it.
                            OutlinedButton(
                                onClick = { copyNumber(ctx, s.number) },
                                shape = RoundedCornerShape(12.dp),
                                modifier = Modifier.fillMaxWidth(),
                            ) {
                                CopyLabel()
                            }
                        }
                    }

                    Spacer(Modifier.height(8.dp))

                    // The button is enabled only for end-to-end encrypted chats with no save in
                    // progress. A verified number switches it to the tertiary colors, which match
                    // the badge below.
                    Button(
                        onClick = { toggleVerified() },
                        enabled = s.e2ee && !saving,
                        shape = RoundedCornerShape(12.dp),
                        modifier = Modifier.fillMaxWidth(),
                        colors = if (s.verified) {
                            ButtonDefaults.buttonColors(
                                containerColor = MaterialTheme.colorScheme.tertiary,
                                contentColor = MaterialTheme.colorScheme.onTertiary,
                            )
                        } else {
                            ButtonDefaults.buttonColors()
                        },
                    ) {
                        // While saving, the label changes so the disabled button shows that a
                        // request is in flight.
                        if (saving) Text("Сохраняем…") else ToggleLabel(s)
                    }
                }

                // This badge reflects s.verified as last returned by the server, because
                // toggleVerified reloads rather than flipping locally.
                if (s.verified) {
                    item {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Icon(
                                Icons.Default.Verified,
                                contentDescription = null,
                                tint = MaterialTheme.colorScheme.tertiary,
                            )
                            Spacer(Modifier.width(8.dp))
                            Text(
                                "Проверено вами",
                                color = MaterialTheme.colorScheme.tertiary,
                                style = MaterialTheme.typography.labelLarge,
                            )
                        }
                    }
                }

                item {
                    Text(
                        "Устройства собеседника",
                        style = MaterialTheme.typography.labelSmall,
                        color = MaterialTheme.colorScheme.outline,
                    )
                }

                // The message is shown only for an empty list; items below then adds no rows.
                if (s.devices.isEmpty()) {
                    item {
                        Text(
                            "Нет зарегистрированных устройств с ключом E2EE.",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                }

                // Lazy list keys must be unique, so two devices sharing a deviceId would make the
                // list throw. mine is true for this device's own id.
                items(s.devices, key = { it.deviceId }) { device ->
                    SafetyDeviceCard(device, mine = device.deviceId == myDeviceId)
                }
            }
        }
    }
}

@Composable
internal fun SafetyDigits(formatted: String) {
    // The string is split on single spaces, blank pieces left by repeated spaces are dropped, and
    // what remains goes into rows of three. For example, 12 groups give 4 rows of 3, 7 groups give
    // rows of 3, 3 and 1, and an empty string draws nothing.
    val groups = formatted.split(" ").filter { it.isNotBlank() }.chunked(3)
    Column(
        Modifier.fillMaxWidth(),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        groups.forEach { row ->
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.Top,
            ) {
                row.forEach { group ->
                    Text(
                        group,
                        fontFamily = FontFamily.Monospace,
                        fontSize = 26.sp,
                        fontWeight = FontWeight.Medium,
                        letterSpacing = 2.sp,
                        textAlign = TextAlign.Center,
                    )
                    // The spacer follows every group, the last one included, so each centered row
                    // carries 10dp of trailing space.
                    Spacer(Modifier.width(10.dp))
                }
            }
            // This gap is added after every row, including the last.
            Spacer(Modifier.height(6.dp))
        }
    }
}

/**
 * Draws one device row: its name, its owner's userName, this device's marker when mine is true,
 * and the fingerprint as received.
 */
@Composable
private fun SafetyDeviceCard(device: SafetyDeviceDto, mine: Boolean) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(14.dp),
        color = MaterialTheme.colorScheme.surfaceVariant,
        contentColor = MaterialTheme.colorScheme.onSurfaceVariant,
    ) {
        Row(
            Modifier.padding(start = 14.dp, end = 14.dp, top = 12.dp, bottom = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(Icons.Default.PhoneAndroid, null, modifier = Modifier.size(22.dp))
            Spacer(Modifier.width(12.dp))
            // weight(1f) gives the text column all the width left after the icon and spacer.
            Column(Modifier.weight(1f)) {
                // A null or blank name falls back to the same placeholder text.
                Text(
                    device.name?.takeIf { it.isNotBlank() } ?: "Устройство без имени",
                    fontWeight = FontWeight.SemiBold,
                    style = MaterialTheme.typography.titleSmall,
                )
                Text(
                    buildString {
                        append(device.userName)
                        // mine comes from comparing deviceId with this install's id; a null meId
                        // leaves that id null.
                        if (mine) append(" — это устройство")
                    },
                    style = MaterialTheme.typography.labelSmall,
                )
                // The fingerprint is printed exactly as the server sent it, with no formatting
                // applied.
                Text(
                    "отпечаток: ${device.fingerprint}",
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
    }
}

/**
 * Copies number as plain text to the system clipboard and confirms with a short toast.
 */
internal fun copyNumber(context: Context, number: String) {
    // The safe cast yields null if the service is missing or is not a ClipboardManager, and the
    // safe call then skips setting the clip.
    val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager
    clipboard?.setPrimaryClip(ClipData.newPlainText("Kestrel код безопасности", number))
    // The toast is shown whether or not a clipboard was obtained above.
    Toast.makeText(context, "Код скопирован", Toast.LENGTH_SHORT).show()
}
