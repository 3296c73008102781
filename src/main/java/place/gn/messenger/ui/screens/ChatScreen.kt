package place.gn.messenger.ui.screens

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.media.MediaPlayer
import android.media.MediaRecorder
import android.net.Uri
import android.os.Build
import android.os.SystemClock
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.InsertDriveFile
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.AttachFile
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import java.io.File
import java.time.Instant
import java.util.UUID
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import place.gn.messenger.crypto.CryptoStore
import place.gn.messenger.crypto.EnvelopeCrypto
import place.gn.messenger.crypto.FileCrypto
import place.gn.messenger.crypto.LocalIdentity
import place.gn.messenger.data.Api
import place.gn.messenger.data.ApiException
import place.gn.messenger.data.AttachmentDto
import place.gn.messenger.data.ChatDto
import place.gn.messenger.data.MessageContent
import place.gn.messenger.data.MessageDto
import place.gn.messenger.data.Session
import place.gn.messenger.data.UserDto
import place.gn.messenger.media.MediaCache
import place.gn.messenger.push.AppState
import place.gn.messenger.ui.ChatAvatar
import place.gn.messenger.ui.ErrorBanner
import place.gn.messenger.ui.attachmentLabel
import place.gn.messenger.ui.formatFileSize
import place.gn.messenger.ui.formatLastSeen
import place.gn.messenger.ui.formatVoiceDuration
import place.gn.messenger.ui.membersLabel
import place.gn.messenger.ui.userMessage

/** Reads and writes the MessageContent JSON sealed inside E2EE envelopes. */
internal val messageJson = Json { ignoreUnknownKeys = true }

/** The two codes that mean the session is gone. */
internal fun ApiException.isSessionLost() = code == "unauthorized" || code == "http_401"

// Returns true when the error ends the session, after calling onSessionLost; callers then skip
// the banner, because the screen is about to leave.
internal fun handleSessionError(e: ApiException, onSessionLost: () -> Unit): Boolean =
    e.isSessionLost().also { if (it) onSessionLost() }

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ChatScreen(
    api: Api,
    token: String,
    me: UserDto?,
    chat: ChatDto,
    onBack: () -> Unit,
    onAdd: () -> Unit,
    onMembers: () -> Unit,
    onSafetyNumber: () -> Unit,
    onProfile: () -> Unit,
    onAuthExpired: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val cache = remember { MediaCache(context) }
    // Keyed on the chat, so opening another chat starts from an empty screen.
    val messages = remember(chat.id) { mutableStateListOf<MessageDto>() }
    val decrypted = remember(chat.id) { mutableStateMapOf<String, String>() }
    val attachments = remember(chat.id) { mutableStateMapOf<String, AttachmentDto>() }
    val pendingMap = remember(chat.id) { mutableStateMapOf<String, PendingSend>() }
    val failedMap = remember(chat.id) { mutableStateMapOf<String, String>() }
    val draft = remember(chat.id) { mutableStateOf("") }
    val replyingTo = remember(chat.id) { mutableStateOf<MessageDto?>(null) }
    val loading = remember(chat.id) { mutableStateOf(true) }
    val error = remember(chat.id) { mutableStateOf<String?>(null) }
    val identity = remember { mutableStateOf<LocalIdentity?>(null) }
    val identityReady = remember { mutableStateOf(false) }
    val sending = remember { mutableStateOf(false) }
    val uploading = remember { mutableStateOf(false) }
    val uploadProgress = remember { mutableStateOf<Float?>(null) }
    // Live state from the event stream, seeded from the chat as the list had it.
    val typingName = remember(chat.id) { mutableStateOf<String?>(null) }
    val typingTick = remember(chat.id) { mutableIntStateOf(0) }
    val peerOnline = remember(chat.id) { mutableStateOf<Boolean?>(chat.peerOnline) }
    val peerLastSeenAt = remember(chat.id) { mutableStateOf(chat.peerLastSeenAt) }
    val chatTitle = remember(chat.id) { mutableStateOf<String?>(chat.title) }
    val memberCount = remember(chat.id) { mutableStateOf(chat.memberCount) }
    val menuOpen = remember { mutableStateOf(false) }
    val confirmLeave = remember { mutableStateOf(false) }
    val leaving = remember { mutableStateOf(false) }
    val blockedPeer = remember(chat.id) { mutableStateOf(false) }
    val reportOpen = remember { mutableStateOf(false) }
    var reportReason by remember { mutableStateOf("") }
    var reporting by remember { mutableStateOf(false) }
    var attachOpen by remember { mutableStateOf(false) }
    var lastTypingAt by remember { mutableLongStateOf(0L) }
    val pressActive = remember { mutableStateOf(false) }
    val recording = remember { mutableStateOf(false) }
    val recorder = remember { mutableStateOf<MediaRecorder?>(null) }
    val recordFile = remember { mutableStateOf<File?>(null) }
    val recordStartedAt = remember { mutableLongStateOf(0L) }
    val recordSeconds = remember { mutableIntStateOf(0) }
    // The load and send callbacks below take these by position; the history comes whole, so the
    // paging states keep their first-page values, and no message menu, sheet or viewer opens here.
    val requestId = remember { mutableLongStateOf(0L) }
    val hasMore = remember { mutableStateOf(false) }
    val page = remember { mutableIntStateOf(0) }
    val pageCount = remember { mutableStateOf(1) }
    val selected = remember { mutableStateOf<MessageDto?>(null) }
    val mediaOpen = remember { mutableStateOf<MessageDto?>(null) }
    val messageMenu = remember { mutableStateOf<MessageDto?>(null) }
    val sheet = remember { mutableStateOf<MessageDto?>(null) }
    val listState = rememberLazyListState()

    val reload = LoadChatAction(scope, loading, error, requestId, hasMore, page, pageCount, api, token, chat, cache,
        messageJson, messages, pendingMap, failedMap, draft, replyingTo, selected, mediaOpen, messageMenu, sheet, onAuthExpired)
    val sendDraft = SendDraftAction(uploading, scope, context, sending, api, token, chat, cache, messageJson, messages,
        pendingMap, failedMap, draft, replyingTo, selected, mediaOpen, messageMenu, sheet, onAuthExpired)
    val pickImage = rememberLauncherForActivityResult(ActivityResultContracts.GetContent(), PickImageResultAction(scope, context,
        uploading, api, token, chat, cache, messageJson, messages, pendingMap, failedMap, draft, replyingTo, selected, mediaOpen, messageMenu, sheet, onAuthExpired))
    val pickVideo = rememberLauncherForActivityResult(ActivityResultContracts.GetContent(), PickVideoResultAction(scope, context,
        uploading, api, token, chat, cache, messageJson, messages, pendingMap, failedMap, draft, replyingTo, selected, mediaOpen, messageMenu, sheet, onAuthExpired))
    val pickFile = rememberLauncherForActivityResult(ActivityResultContracts.GetContent(), PickFileResultAction(scope, context,
        uploading, api, token, chat, cache, messageJson, messages, pendingMap, failedMap, draft, replyingTo, selected, mediaOpen, messageMenu, sheet, onAuthExpired))
    // A granted permission takes effect on the next press; recording does not start by itself.
    val micLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (!granted) error.value = "Без доступа к микрофону голосовое не записать."
    }

    // This device's identity opens the envelopes, so the history and the live stream wait for it.
    LaunchedEffect(me?.id) {
        identity.value = me?.let { withContext(Dispatchers.IO) { loadLocalIdentity(CryptoStore(context), it.id) } }
        identityReady.value = true
    }
    // Keyed on the request id as well, so loadChat starts it over (cancelling a load still running).
    LaunchedEffect(chat.id, identityReady.value, requestId.longValue) {
        if (identityReady.value) {
            loadMessagesAction(api, token, chat, messages, decrypted, attachments, identity, error, onAuthExpired, loading)
        }
    }
    LaunchedEffect(chat.id, identityReady.value) {
        if (!identityReady.value) return@LaunchedEffect
        try {
            api.eventStream(token, identity.value?.deviceId).collect(ChatEventCollector(chat, messages, me, this, onBack,
                attachments, decrypted, identity, typingName, typingTick, peerOnline, peerLastSeenAt, chatTitle, memberCount))
        } catch (e: CancellationException) {
            throw e
        } catch (e: ApiException) {
            if (e.isSessionLost()) onAuthExpired() else error.value = e.message
        } catch (e: Exception) {
            error.value = e.userMessage()
        }
    }
    // Whatever reaches the screen counts as read; the peer's receipts come from this.
    LaunchedEffect(chat.id, messages.lastOrNull()?.id) {
        if (messages.isNotEmpty()) runCatching { api.markRead(token, chat.id) }
    }
    LaunchedEffect(messages.size, pendingMap.size) {
        val count = messages.size + pendingMap.size
        if (count > 0) listState.scrollToItem(count - 1)
    }
    // The typing line goes away a few seconds after the last typing event.
    LaunchedEffect(typingTick.intValue) {
        delay(4_000)
        typingName.value = null
    }
    LaunchedEffect(recording.value) {
        while (recording.value) {
            recordSeconds.intValue = ((SystemClock.elapsedRealtime() - recordStartedAt.longValue) / 1000).toInt()
            delay(250)
        }
    }
    LaunchedEffect(chat.id) {
        val peerId = chat.peerId
        if (chat.type != "group" && peerId != null) {
            runCatching { blockedPeer.value = api.blockedUsers(token).any { it.id == peerId } }
        }
    }
    DisposableEffect(chat.id) {
        AppState.activeChatId = chat.id
        ActiveChatDisposer(chat)
    }
    DisposableEffect(Unit) { RecorderDisposer(this, recorder, recording, recordFile) }
    BackHandler(onBack = onBack)

    fun shownText(m: MessageDto): String? = decrypted[m.id] ?: m.body.takeIf { m.encVersion != 1 }

    fun report() {
        val peerId = chat.peerId ?: return
        reporting = true
        scope.launch {
            try {
                // The peer's latest message goes with the report as its example, when there is one.
                val example = messages.lastOrNull { it.senderId == peerId }?.id.orEmpty()
                api.report(token, peerId, chat.id, example, reportReason.trim())
                reportOpen.value = false
                reportReason = ""
                Toast.makeText(context, "Жалоба отправлена", Toast.LENGTH_SHORT).show()
            } catch (e: ApiException) {
                if (e.isSessionLost()) onAuthExpired() else error.value = e.message
            } catch (e: Exception) {
                error.value = e.userMessage()
            } finally {
                reporting = false
            }
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Column(Modifier.clickable(onClick = onProfile)) {
                        Text(chatTitle.value ?: chat.title, maxLines = 1, overflow = TextOverflow.Ellipsis)
                        Text(
                            when {
                                typingName.value != null -> "${typingName.value} печатает…"
                                chat.type == "group" -> membersLabel(memberCount.value)
                                peerOnline.value == true -> "в сети"
                                else -> formatLastSeen(peerLastSeenAt.value)
                            },
                            style = MaterialTheme.typography.labelSmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    }
                },
                navigationIcon = {
                    IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Назад") }
                },
                actions = {
                    TopBarActions(chat, chat.myRole == "admin", onAdd, onSafetyNumber, menuOpen, onMembers, confirmLeave,
                        scope, blockedPeer, api, token, error, onAuthExpired, reportOpen)
                },
            )
        },
    ) { pad ->
        Column(Modifier.fillMaxSize().padding(pad).imePadding()) {
            ErrorBanner(error.value, Modifier.padding(horizontal = 16.dp, vertical = 6.dp))
            if (error.value != null && messages.isEmpty() && !loading.value) {
                TextButton(onClick = reload, modifier = Modifier.align(Alignment.CenterHorizontally)) { Text("Повторить") }
            }
            Box(Modifier.weight(1f).fillMaxWidth()) {
                if (loading.value && messages.isEmpty()) CircularProgressIndicator(Modifier.align(Alignment.Center))
                val items = messages.toList()
                val itemContent = MessageItemContent(items, attachments, decrypted, api, token, cache, chat, me,
                    chat.readReceiptsEnabled, replyingTo, error, messages)
                val pending = pendingMap.entries.sortedBy { it.value.createdAt }
                LazyColumn(Modifier.fillMaxSize(), state = listState, contentPadding = PaddingValues(vertical = 8.dp)) {
                    items(
                        items.size,
                        key = ChatScreenItemKeyLambda({ (it as MessageDto).id }, items),
                        contentType = ChatScreenItemContentTypeLambda(ChatScreenDefaultContentType, items),
                    ) { index -> itemContent(this, index) }
                    // Messages still on their way, at the end, each with its progress or its error.
                    items(pending, key = { it.key }) { (id, p) ->
                        val preview = MessageDto(id, chat.id, me?.id.orEmpty(), me?.name.orEmpty(), p.text, p.createdAt,
                            replyToId = p.replyTo?.id, replyToSenderName = p.replyTo?.senderName)
                        Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.End) {
                            MessageBubble(preview, p.text.ifBlank { p.label }, p.attachment, p.replyTo?.let(::shownText),
                                api, token, cache, false, null, true, false, {}, SetErrorAction(error))
                            val failed = failedMap[id]
                            if (failed != null) {
                                Row(Modifier.padding(horizontal = 12.dp), verticalAlignment = Alignment.CenterVertically) {
                                    Text("Не отправлено: $failed", color = MaterialTheme.colorScheme.error,
                                        style = MaterialTheme.typography.labelSmall)
                                    TextButton(onClick = {
                                        sendPending(scope, sending, api, token, chat, cache, messageJson, messages, pendingMap,
                                            failedMap, id, onAuthExpired)
                                    }) { Text("Повторить") }
                                }
                            } else {
                                Text(p.progress?.let { "Загрузка ${(it * 100).toInt()}%" } ?: "Отправка…",
                                    Modifier.padding(horizontal = 12.dp), style = MaterialTheme.typography.labelSmall)
                            }
                        }
                    }
                }
            }
            replyingTo.value?.let { r ->
                Row(Modifier.fillMaxWidth().padding(horizontal = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                    // ReplyPreview names the quoted sender through replyToSenderName, here the target's own sender.
                    Box(Modifier.weight(1f)) { ReplyPreview(r.copy(replyToSenderName = r.senderName), shownText(r)) }
                    IconButton(onClick = { replyingTo.value = null }) { Icon(Icons.Default.Close, contentDescription = "Не отвечать") }
                }
            }
            if (uploading.value || sending.value) {
                val progress = uploadProgress.value
                if (progress != null) LinearProgressIndicator(progress = { progress }, modifier = Modifier.fillMaxWidth())
                else LinearProgressIndicator(Modifier.fillMaxWidth())
            }
            Row(Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                Box {
                    IconButton(onClick = { attachOpen = true }, enabled = !recording.value) {
                        Icon(Icons.Default.AttachFile, contentDescription = "Вложение")
                    }
                    // A new send, like a new recording, starts without the last error.
                    DropdownMenu(expanded = attachOpen, onDismissRequest = { attachOpen = false }) {
                        DropdownMenuItem(text = { Text("Фото") }, onClick = { attachOpen = false; error.value = null; pickImage.launch("image/*") })
                        DropdownMenuItem(text = { Text("Видео") }, onClick = { attachOpen = false; error.value = null; pickVideo.launch("video/*") })
                        DropdownMenuItem(text = { Text("Файл") }, onClick = { attachOpen = false; error.value = null; pickFile.launch("*/*") })
                    }
                }
                if (recording.value) {
                    Text("Запись… ${formatVoiceDuration(recordSeconds.intValue * 1000)}  отпустите, чтобы отправить",
                        Modifier.weight(1f).padding(horizontal = 12.dp), color = MaterialTheme.colorScheme.error)
                } else {
                    OutlinedTextField(
                        value = draft.value,
                        onValueChange = {
                            draft.value = it
                            // The peer's typing line lasts a few seconds, so one signal per three is enough.
                            val now = SystemClock.elapsedRealtime()
                            if (it.isNotBlank() && now - lastTypingAt > 3_000) {
                                lastTypingAt = now
                                scope.launch { runCatching { api.typing(token, chat.id) } }
                            }
                        },
                        modifier = Modifier.weight(1f),
                        placeholder = { Text("Сообщение") },
                        maxLines = 5,
                    )
                }
                if (draft.value.isBlank()) {
                    // Hold to record, release to send; a press without the permission only asks for it.
                    Box(
                        Modifier.size(48.dp).pointerInput(chat.id, token) {
                            detectPressToRecord(micLauncher, pressActive, context, recording, uploading, recorder, recordFile,
                                recordStartedAt, recordSeconds, error, scope, api, token, chat, cache, messageJson, messages,
                                attachments, decrypted, sending, uploadProgress, draft, replyingTo, identity, onAuthExpired)
                        },
                        contentAlignment = Alignment.Center,
                    ) {
                        Icon(Icons.Default.Mic, contentDescription = "Голосовое",
                            tint = if (pressActive.value) MaterialTheme.colorScheme.error else LocalContentColor.current)
                    }
                } else {
                    IconButton(onClick = { error.value = null; sendDraft(true) }) { Icon(Icons.AutoMirrored.Filled.Send, contentDescription = "Отправить") }
                }
            }
        }
    }

    if (confirmLeave.value) {
        AlertDialog(
            onDismissRequest = { if (!leaving.value) confirmLeave.value = false },
            confirmButton = { ChatScreenLeaveButtonContent(error, scope, api, token, chat, onBack, onAuthExpired, leaving, confirmLeave)() },
            dismissButton = { ChatScreenCancelButtonContent(leaving, confirmLeave)() },
            title = { Text("Выйти из группы?") },
            text = { Text("Вы перестанете получать сообщения этой группы.") },
        )
    }
    if (reportOpen.value) {
        AlertDialog(
            onDismissRequest = { reportOpen.value = false },
            confirmButton = {
                TextButton(onClick = { report() }, enabled = reportReason.isNotBlank() && !reporting) { Text("Отправить") }
            },
            dismissButton = { TextButton(onClick = { reportOpen.value = false }) { Text("Отмена") } },
            title = { Text("Пожаловаться") },
            text = {
                OutlinedTextField(reportReason, { reportReason = it }, label = { Text("Причина") }, minLines = 2)
            },
        )
    }
}

/** A picked file read for sending: its bytes, its description (no file id or key yet) and an optional thumbnail. */
internal class PendingFile(val bytes: ByteArray, val meta: AttachmentDto, val thumb: ByteArray?)

/**
 * A message on its way out. It shows at the end of the list until the server has it; a failed try
 * leaves it there, with its error in failedMap, to be sent again. [read] reads a picked file;
 * once that is uploaded, [attachment] keeps it, so a retry does not upload it again.
 */
internal class PendingSend(
    val text: String,
    val replyTo: MessageDto?,
    /** This device's id, sent with the message as its sender device. */
    val senderDeviceId: String?,
    /** What the bubble says while a file is on its way, e.g. "Фото". */
    val label: String? = null,
    val read: (suspend () -> PendingFile)? = null,
) {
    val createdAt: String = Instant.now().toString()
    var attachment by mutableStateOf<AttachmentDto?>(null)
    var progress by mutableStateOf<Float?>(null)
}

/**
 * Loads the history with this device's envelopes and opens them. The list is replaced whole, so a
 * reload drops nothing that is still pending (pending sends live apart).
 */
internal suspend fun loadMessages(
    api: Api,
    token: String,
    chat: ChatDto,
    messages: SnapshotStateList<MessageDto>,
    decrypted: SnapshotStateMap<String, String>,
    attachments: SnapshotStateMap<String, AttachmentDto>,
    identity: MutableState<LocalIdentity?>,
    error: MutableState<String?>,
    onSessionLost: () -> Unit,
    loading: MutableState<Boolean>,
) {
    loading.value = true
    try {
        val list = api.messages(token, chat.id, identity.value?.deviceId)
        messages.clear()
        messages.addAll(list)
        decryptMessages(identity, decrypted, chat, attachments, list)
        error.value = null
    } catch (e: CancellationException) {
        // A newer load took over; this one must not leave an error behind.
        throw e
    } catch (e: ApiException) {
        if (e.isSessionLost()) onSessionLost() else error.value = e.message
    } catch (e: Exception) {
        error.value = e.userMessage()
    } finally {
        loading.value = false
    }
}

/**
 * Opens this device's envelope of every E2EE message not opened yet: its text goes to [decrypted],
 * its attachment to [attachments]. A message without an envelope for this device, or one that
 * fails to open, keeps the "encrypted message" placeholder.
 */
internal fun decryptMessages(
    identity: MutableState<LocalIdentity?>,
    decrypted: SnapshotStateMap<String, String>,
    chat: ChatDto,
    attachments: SnapshotStateMap<String, AttachmentDto>,
    list: List<MessageDto>,
) {
    val me = identity.value ?: return
    for (m in list) {
        if (m.encVersion != 1 || decrypted.containsKey(m.id)) continue
        val envelope = m.envelopes.firstOrNull { it.deviceId == me.deviceId } ?: continue
        val plain = runCatching { EnvelopeCrypto.decrypt(chat.id, envelope, me) }.getOrNull() ?: continue
        val content = runCatching { messageJson.decodeFromString(MessageContent.serializer(), plain) }
            .getOrElse { MessageContent(plain) }
        content.attachment?.let { attachments[m.id] = it }
        decrypted[m.id] = content.text
    }
}

/**
 * Loads the chat again (Повторить after a failed load): the screen's history effect is keyed on the
 * request id, so a new id runs loadMessages again and cancels a load still running.
 */
internal fun loadChat(
    scope: CoroutineScope, loadingState: MutableState<Boolean>, errorState: MutableState<String?>,
    requestIdState: MutableLongState, hasMoreState: MutableState<Boolean>, pageState: MutableIntState,
    pageCountState: MutableState<Int>, api: Api, token: String, chat: ChatDto, cache: MediaCache, json: Json,
    messages: SnapshotStateList<MessageDto>, pendingMap: SnapshotStateMap<String, PendingSend>,
    failedMap: SnapshotStateMap<String, String>, draftState: MutableState<String>,
    replyState: MutableState<MessageDto?>, selectedState: MutableState<MessageDto?>,
    mediaState: MutableState<MessageDto?>, menuState: MutableState<MessageDto?>,
    sheetState: MutableState<MessageDto?>, onSessionLost: () -> Unit,
) {
    errorState.value = null
    loadingState.value = true
    requestIdState.longValue = requestIdState.longValue + 1
}

/**
 * Posts [content] as a new message: in an E2EE chat sealed for every member device (the body a
 * MessageContent JSON), otherwise in the clear. The returned copy is the sender's own view, text
 * and attachment in the clear, as it has nothing to open.
 */
internal suspend fun postContent(
    api: Api,
    token: String,
    chat: ChatDto,
    json: Json,
    content: MessageContent,
    replyToId: String?,
    senderDeviceId: String?,
): MessageDto {
    val fileId = content.attachment?.fileId
    val sent = if (chat.e2ee) {
        val body = json.encodeToString(MessageContent.serializer(), content)
        val envelopes = encryptEnvelopes(api.e2eeInfo(token, chat.id), chat, body)
        api.sendEncryptedMessage(token, chat.id, envelopes, replyToId, senderDeviceId, fileId)
    } else {
        api.sendMessage(token, chat.id, content.text, replyToId, fileId, content.attachment)
    }
    return sent.copy(body = content.text, encVersion = 0, envelopes = emptyList(), attachment = content.attachment)
}

/**
 * Encrypts [bytes] with a fresh key and uploads them, and the thumbnail sealed with the same key;
 * the plaintext goes to [cache], so the sender never downloads its own file.
 */
internal suspend fun uploadAttachment(
    api: Api,
    token: String,
    cache: MediaCache,
    bytes: ByteArray,
    meta: AttachmentDto,
    thumb: ByteArray?,
    onProgress: (Float) -> Unit,
): AttachmentDto {
    val sealed = withContext(Dispatchers.Default) { FileCrypto.encrypt(bytes) }
    val file = api.uploadFile(token, sealed.bytes, onProgress)
    cache.put(file.id, bytes)
    val sealedThumb = thumb?.let { FileCrypto.encrypt(it, sealed.key) }
    val thumbFile = sealedThumb?.let { api.uploadFile(token, it.bytes) }
    // ImageUtils.size gives -1 when the provider doesn't know the size; the bytes read tell it then.
    val size = meta.size.takeIf { it >= 0 } ?: bytes.size.toLong()
    return meta.copy(fileId = file.id, key = sealed.key, iv = sealed.iv, size = size, thumbFileId = thumbFile?.id, thumbIv = sealedThumb?.iv)
}

/** An attachment's description before upload; the file id, key and iv come with the upload. */
private fun fileMeta(kind: String, name: String, mime: String, size: Long, durationMs: Int? = null, width: Int? = null, height: Int? = null) =
    AttachmentDto(fileId = "", key = "", iv = "", name = name, mime = mime, kind = kind, size = size,
        durationMs = durationMs, width = width, height = height)

/** Turns the draft (and the reply target), both cleared, into a pending message with an optional file, and sends it. */
private fun queueSend(
    context: Context, scope: CoroutineScope, busy: MutableState<Boolean>, api: Api, token: String, chat: ChatDto, cache: MediaCache,
    json: Json, messages: SnapshotStateList<MessageDto>, pendingMap: SnapshotStateMap<String, PendingSend>,
    failedMap: SnapshotStateMap<String, String>, draftState: MutableState<String>,
    replyState: MutableState<MessageDto?>, onSessionLost: () -> Unit, label: String? = null,
    read: (suspend () -> PendingFile)? = null,
) {
    val id = "local-${UUID.randomUUID()}"
    val deviceId = Session(context).user?.id?.let { CryptoStore(context).deviceId(it) }
    pendingMap[id] = PendingSend(draftState.value.trim(), replyState.value, deviceId, label, read)
    draftState.value = ""
    replyState.value = null
    sendPending(scope, busy, api, token, chat, cache, json, messages, pendingMap, failedMap, id, onSessionLost)
}

/** Sends, or sends again, the pending message [id]: reads and uploads its file if not done yet, then posts it. */
internal fun sendPending(
    scope: CoroutineScope, busy: MutableState<Boolean>, api: Api, token: String, chat: ChatDto, cache: MediaCache,
    json: Json, messages: SnapshotStateList<MessageDto>, pendingMap: SnapshotStateMap<String, PendingSend>,
    failedMap: SnapshotStateMap<String, String>, id: String, onSessionLost: () -> Unit,
) {
    val p = pendingMap[id] ?: return
    failedMap.remove(id)
    busy.value = true
    scope.launch {
        try {
            val attachment = p.attachment ?: p.read?.let { read ->
                val file = withContext(Dispatchers.IO) { read() }
                uploadAttachment(api, token, cache, file.bytes, file.meta, file.thumb) { p.progress = it }
                    .also { p.attachment = it }
            }
            val sent = postContent(api, token, chat, json, MessageContent(p.text, attachment), p.replyTo?.id, p.senderDeviceId)
            pendingMap.remove(id)
            if (messages.none { it.id == sent.id }) messages.add(sent)
        } catch (e: ApiException) {
            if (e.isSessionLost()) onSessionLost() else failedMap[id] = e.message ?: e.code
        } catch (e: Exception) {
            failedMap[id] = e.userMessage()
        } finally {
            p.progress = null
            busy.value = false
        }
    }
}

/**
 * The send confirmation: true sends the draft, replying to the reply target; false keeps the draft
 * as it is. Like the pickers' callbacks, its callback field (onDone) is the screen's onAuthExpired.
 */
internal fun onConfirmResult(
    uploadingState: MutableState<Boolean>, scope: CoroutineScope, context: Context,
    sendingState: MutableState<Boolean>, api: Api, token: String, chat: ChatDto, cache: MediaCache, json: Json,
    messages: SnapshotStateList<MessageDto>, pendingMap: SnapshotStateMap<String, PendingSend>,
    failedMap: SnapshotStateMap<String, String>, draftState: MutableState<String>,
    replyState: MutableState<MessageDto?>, selectedState: MutableState<MessageDto?>,
    mediaState: MutableState<MessageDto?>, menuState: MutableState<MessageDto?>,
    sheetState: MutableState<MessageDto?>, onSessionLost: () -> Unit, result: Boolean,
) {
    if (!result || draftState.value.isBlank()) return
    queueSend(context, scope, sendingState, api, token, chat, cache, json, messages, pendingMap, failedMap, draftState, replyState, onSessionLost)
}

/** A picked photo goes out with its size, dimensions and a JPEG thumbnail; the draft becomes its caption. */
internal fun onPickImageResult(
    scope: CoroutineScope, context: Context, uploadingState: MutableState<Boolean>, api: Api, token: String,
    chat: ChatDto, cache: MediaCache, json: Json, messages: SnapshotStateList<MessageDto>,
    pendingMap: SnapshotStateMap<String, PendingSend>, failedMap: SnapshotStateMap<String, String>,
    draftState: MutableState<String>, replyState: MutableState<MessageDto?>, selectedState: MutableState<MessageDto?>,
    mediaState: MutableState<MessageDto?>, menuState: MutableState<MessageDto?>,
    sheetState: MutableState<MessageDto?>, onSessionLost: () -> Unit, uri: Uri?,
) {
    if (uri == null) return
    queueSend(context, scope, uploadingState, api, token, chat, cache, json, messages, pendingMap, failedMap, draftState, replyState, onSessionLost, "Фото") {
        val bytes = readMediaBytes(context, uri)
        val (width, height) = readMediaDimensions(context, uri)
        PendingFile(bytes, fileMeta("image", readMediaName(context, uri), context.contentResolver.getType(uri) ?: "image/jpeg",
            readMediaSize(context, uri), width = width, height = height), mediaThumbnail(bytes))
    }
}

/** A picked video goes out with its length and a frame as thumbnail; the draft becomes its caption. */
internal fun onPickVideoResult(
    scope: CoroutineScope, context: Context, uploadingState: MutableState<Boolean>, api: Api, token: String,
    chat: ChatDto, cache: MediaCache, json: Json, messages: SnapshotStateList<MessageDto>,
    pendingMap: SnapshotStateMap<String, PendingSend>, failedMap: SnapshotStateMap<String, String>,
    draftState: MutableState<String>, replyState: MutableState<MessageDto?>, selectedState: MutableState<MessageDto?>,
    mediaState: MutableState<MessageDto?>, menuState: MutableState<MessageDto?>,
    sheetState: MutableState<MessageDto?>, onSessionLost: () -> Unit, uri: Uri?,
) {
    if (uri == null) return
    queueSend(context, scope, uploadingState, api, token, chat, cache, json, messages, pendingMap, failedMap, draftState, replyState, onSessionLost, "Видео") {
        val bytes = readVideoBytes(context, uri)
        PendingFile(bytes, fileMeta("video", pickedVideoName(context, uri) ?: "video.mp4", context.contentResolver.getType(uri) ?: "video/mp4",
            pickedVideoSize(context, uri) ?: -1L, durationMs = readVideoDuration(context, uri)),
            pickedVideoThumbnail(context, uri))
    }
}

/** A picked file goes out as it is, with its name and size; the draft becomes its caption. */
internal fun onPickFileResult(
    scope: CoroutineScope, context: Context, uploadingState: MutableState<Boolean>, api: Api, token: String,
    chat: ChatDto, cache: MediaCache, json: Json, messages: SnapshotStateList<MessageDto>,
    pendingMap: SnapshotStateMap<String, PendingSend>, failedMap: SnapshotStateMap<String, String>,
    draftState: MutableState<String>, replyState: MutableState<MessageDto?>, selectedState: MutableState<MessageDto?>,
    mediaState: MutableState<MessageDto?>, menuState: MutableState<MessageDto?>,
    sheetState: MutableState<MessageDto?>, onSessionLost: () -> Unit, uri: Uri?,
) {
    if (uri == null) return
    queueSend(context, scope, uploadingState, api, token, chat, cache, json, messages, pendingMap, failedMap, draftState, replyState, onSessionLost, "Файл") {
        PendingFile(readFileBytes(context, uri), fileMeta("file", readFileName(context, uri),
            context.contentResolver.getType(uri) ?: "application/octet-stream", readFileSize(context, uri)), null)
    }
}

/** Leaves the group; [onLeft] takes the user back to the chat list. */
internal fun leaveGroup(
    scope: CoroutineScope,
    leavingState: MutableState<Boolean>,
    errorState: MutableState<String?>,
    api: Api,
    token: String,
    chat: ChatDto,
    onLeft: () -> Unit,
    onSessionLost: () -> Unit,
) {
    leavingState.value = true
    scope.launch {
        try {
            api.leaveChat(token, chat.id)
            onLeft()
        } catch (e: ApiException) {
            if (e.isSessionLost()) onSessionLost() else errorState.value = e.message
        } catch (e: Exception) {
            errorState.value = e.userMessage()
        } finally {
            leavingState.value = false
        }
    }
}

/** Blocks or unblocks the peer of a direct chat; [blockedPeer] flips once the server agrees. */
internal fun toggleBlock(
    chat: ChatDto,
    scope: CoroutineScope,
    api: Api,
    token: String,
    blockedPeer: MutableState<Boolean>,
    error: MutableState<String?>,
    onSessionLost: () -> Unit,
) {
    val peerId = chat.peerId ?: return
    scope.launch {
        try {
            if (blockedPeer.value) api.unblockUser(token, peerId) else api.blockUser(token, peerId)
            blockedPeer.value = !blockedPeer.value
        } catch (e: ApiException) {
            if (e.isSessionLost()) onSessionLost() else error.value = e.message
        } catch (e: Exception) {
            error.value = e.userMessage()
        }
    }
}

/**
 * One message: own ones on the right, others' on the left with the sender's avatar in groups
 * ([showAvatar]). A long press on the bubble replies to it.
 */
@Composable
internal fun MessageBubble(
    message: MessageDto,
    text: String?,
    attachment: AttachmentDto?,
    replyText: String?,
    api: Api,
    token: String,
    mediaCache: MediaCache,
    showAvatar: Boolean,
    avatarVersion: String?,
    mine: Boolean,
    showReceipts: Boolean,
    onReply: () -> Unit,
    onMediaError: (String) -> Unit,
) {
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 3.dp),
        horizontalArrangement = if (mine) Arrangement.End else Arrangement.Start,
        verticalAlignment = Alignment.Bottom,
    ) {
        if (showAvatar) {
            ChatAvatar(message.senderName, 32.dp, userId = message.senderId, avatarVersion = avatarVersion, token = token)
            Spacer(Modifier.width(6.dp))
        }
        Surface(
            modifier = Modifier.widthIn(max = 300.dp).pointerInput(message.id) { awaitReplyTap(onReply) },
            shape = RoundedCornerShape(16.dp),
            color = if (mine) MaterialTheme.colorScheme.primaryContainer else MaterialTheme.colorScheme.surfaceVariant,
        ) {
            MessageBubbleContent(mine, message, attachment, api, token, mediaCache, onMediaError, text, replyText, showReceipts)
        }
    }
}

/**
 * An attachment inside a bubble: photos and videos as their thumbnail, a tap downloads and opens
 * them; a file as its name and size, a tap downloads (with progress) and opens it; a voice message
 * as a player, a round voice note as a circle with its progress.
 */
@Composable
internal fun AttachmentView(
    api: Api,
    token: String,
    attachment: AttachmentDto,
    cache: MediaCache,
    onError: (String) -> Unit,
    mine: Boolean,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val busy = remember { mutableStateOf(false) }
    val progress = remember { mutableStateOf<Float?>(null) }
    val open = MediaBubbleTapLambda(scope, busy, cache, api, token, attachment, progress, context, onError)
    // Own bubbles are tinted already, so their icons take the bubble's colour instead of the accent.
    val accent = if (mine) LocalContentColor.current else MaterialTheme.colorScheme.primary
    when {
        attachment.kind == "image" || attachment.kind == "video" -> {
            val thumb by produceState<ImageBitmap?>(null, attachment.fileId) {
                value = runCatching {
                    cache.getThumb(api, token, attachment)?.let { f ->
                        withContext(Dispatchers.IO) { BitmapFactory.decodeFile(f.path)?.asImageBitmap() }
                    }
                }.getOrNull()
            }
            Box(modifier.clip(RoundedCornerShape(10.dp)).clickable(enabled = !busy.value, onClick = open), contentAlignment = Alignment.Center) {
                val bitmap = thumb
                if (bitmap != null) {
                    Image(bitmap, contentDescription = attachmentLabel(attachment), modifier = Modifier.fillMaxWidth().height(180.dp),
                        contentScale = ContentScale.Crop)
                } else {
                    // Apart from both bubble colours, so a video without a thumbnail still shows.
                    Box(Modifier.fillMaxWidth().height(180.dp).background(MaterialTheme.colorScheme.tertiaryContainer))
                }
                if (busy.value) DownloadProgress(progress.value)
                else if (attachment.kind == "video") Icon(Icons.Default.PlayArrow, contentDescription = "Смотреть", tint = accent)
            }
        }
        attachment.kind == "voice" && attachment.circle -> {
            val voicePlaying = remember { mutableStateOf(false) }
            val voicePlayer = remember { mutableStateOf<MediaPlayer?>(null) }
            val played = remember { mutableIntStateOf(0) }
            DisposableEffect(Unit) { CircleVoicePlayerDisposable(this, voicePlayer, voicePlaying) }
            Box(
                modifier.size(120.dp).clip(CircleShape).background(MaterialTheme.colorScheme.surfaceVariant)
                    .clickable(enabled = !busy.value, onClick = MediaBubbleLaunchLambda(scope, cache, api, token, attachment,
                        onError, busy, voicePlaying, voicePlayer, played)),
                contentAlignment = Alignment.Center,
            ) {
                CircularProgressIndicator(progress = { played.intValue / 100f }, modifier = Modifier.fillMaxSize(), color = accent)
                VoiceActionIcon(busy, voicePlaying)
            }
        }
        attachment.kind == "voice" -> Row(modifier, verticalAlignment = Alignment.CenterVertically) {
            VoiceAttachment(cache, api, token, attachment, onError)
            Text(formatVoiceDuration(attachment.durationMs ?: 0), style = MaterialTheme.typography.labelMedium)
        }
        else -> Row(modifier.clickable(enabled = !busy.value, onClick = open).padding(4.dp), verticalAlignment = Alignment.CenterVertically) {
            if (busy.value) Box(Modifier.size(36.dp), contentAlignment = Alignment.Center) { DownloadProgress(progress.value) }
            else Icon(Icons.AutoMirrored.Filled.InsertDriveFile, contentDescription = null, modifier = Modifier.size(36.dp), tint = accent)
            Spacer(Modifier.width(8.dp))
            Column {
                Text(attachment.name, maxLines = 1, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.bodyMedium)
                Text(progress.value?.let { "${it.toInt()}%" } ?: formatFileSize(attachment.size), style = MaterialTheme.typography.labelSmall)
            }
        }
    }
}

/** Download progress in percent; null (size unknown, or decrypting) spins. */
@Composable
private fun DownloadProgress(percent: Float?) {
    if (percent != null) CircularProgressIndicator(progress = { percent / 100f }, modifier = Modifier.size(28.dp), strokeWidth = 2.dp)
    else CircularProgressIndicator(Modifier.size(28.dp), strokeWidth = 2.dp)
}

/** Downloads the attachment, with progress, and opens it in another app. */
internal fun mediaBubbleTap(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    cache: MediaCache,
    api: Api,
    token: String,
    attachment: AttachmentDto,
    attachmentProgress: MutableState<Float?>,
    context: Context,
    onError: (String) -> Unit,
) {
    scope.launch { DownloadFileAttachment(busy, cache, api, token, attachment, attachmentProgress, context, onError)(this) }
}

/** Plays or pauses a round voice note; while it plays, [progress] follows its position in percent. */
internal fun mediaBubbleLaunch(
    scope: CoroutineScope,
    cache: MediaCache,
    api: Api,
    token: String,
    attachment: AttachmentDto,
    onError: (String) -> Unit,
    busy: MutableState<Boolean>,
    voicePlaying: MutableState<Boolean>,
    voicePlayer: MutableState<MediaPlayer?>,
    progress: MutableIntState,
) {
    scope.launch {
        CircleVoicePlayback(cache, api, token, attachment, onError, busy, voicePlaying, voicePlayer, progress)(this)
        while (voicePlaying.value) {
            voicePlayer.value?.let { p -> progress.intValue = (p.currentPosition * 100L / p.duration.coerceAtLeast(1)).toInt() }
            delay(200)
        }
    }
}

/**
 * Hands the decrypted file to another app: a FileProvider Uri (the media cache folder,
 * cache/gn_media) with the attachment's type and read permission.
 */
internal fun openFileAttachment(context: Context, attachment: AttachmentDto, onError: (String) -> Unit, file: File) {
    val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
    val intent = Intent(Intent.ACTION_VIEW).setDataAndType(uri, attachment.mime).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    try {
        context.startActivity(intent)
    } catch (e: ActivityNotFoundException) {
        onError("Нет приложения, чтобы открыть «${attachment.name}».")
    }
}

internal fun microphoneGranted(context: Context): Boolean =
    ContextCompat.checkSelfPermission(context, android.Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED

/** Starts recording AAC into a fresh cache file; not while a recording or a media send runs. */
internal fun startRecording(
    context: Context,
    recording: MutableState<Boolean>,
    sendingMedia: MutableState<Boolean>,
    recorder: MutableState<MediaRecorder?>,
    recordFile: MutableState<File?>,
    recordStartedAt: MutableLongState,
    recordSeconds: MutableIntState,
    error: MutableState<String?>,
) {
    if (recording.value || sendingMedia.value) return
    error.value = null
    val file = File.createTempFile("voice-", ".m4a", context.cacheDir)
    val rec = if (Build.VERSION.SDK_INT >= 31) MediaRecorder(context) else @Suppress("DEPRECATION") MediaRecorder()
    try {
        rec.setAudioSource(MediaRecorder.AudioSource.MIC)
        rec.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
        rec.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
        rec.setOutputFile(file.absolutePath)
        rec.prepare()
        rec.start()
    } catch (e: Exception) {
        rec.release()
        file.delete()
        error.value = "Не удалось начать запись."
        return
    }
    recorder.value = rec
    recordFile.value = file
    recordStartedAt.longValue = SystemClock.elapsedRealtime()
    recordSeconds.intValue = 0
    recording.value = true
}

/**
 * Ends the recording. With [send] the clip goes out as a voice message (uploaded like a file, kind
 * "voice", with its length), replying to the reply target; otherwise it is thrown away.
 * [updateState] false leaves the screen's recording state as it is.
 */
internal fun stopRecording(
    scope: CoroutineScope, recorder: MutableState<MediaRecorder?>, recordFile: MutableState<File?>,
    recordStartedAt: MutableLongState, recording: MutableState<Boolean>, recordSeconds: MutableIntState,
    error: MutableState<String?>, api: Api, token: String, chat: ChatDto, mediaCache: MediaCache,
    json: Json, messages: SnapshotStateList<MessageDto>,
    attachments: SnapshotStateMap<String, AttachmentDto>, decrypted: SnapshotStateMap<String, String>,
    sending: MutableState<Boolean>, sendingMedia: MutableState<Boolean>, uploadProgress: MutableState<Float?>,
    draft: MutableState<String>, replyingTo: MutableState<MessageDto?>, identity: MutableState<LocalIdentity?>,
    onSessionLost: () -> Unit, send: Boolean, updateState: Boolean,
) {
    val rec = recorder.value
    val file = recordFile.value
    val durationMs = (SystemClock.elapsedRealtime() - recordStartedAt.longValue).toInt()
    // stop() throws when the press was too short to record anything; such a clip is not sent.
    val stopped = runCatching { rec?.stop() }.isSuccess
    runCatching { rec?.release() }
    if (updateState) {
        recorder.value = null
        recordFile.value = null
        recording.value = false
        recordSeconds.intValue = 0
    }
    if (!send || !stopped || file == null) {
        file?.delete()
        return
    }
    val reply = replyingTo.value
    replyingTo.value = null
    sendingMedia.value = true
    scope.launch {
        try {
            val bytes = readRecordingBytes(file)
            if (bytes == null || bytes.isEmpty()) {
                error.value = "Запись не получилась."
                return@launch
            }
            val meta = fileMeta("voice", "voice.m4a", "audio/mp4", bytes.size.toLong(), durationMs = durationMs)
            val att = uploadAttachment(api, token, mediaCache, bytes, meta, null) { uploadProgress.value = it }
            val sent = postContent(api, token, chat, json, MessageContent(attachment = att), reply?.id, identity.value?.deviceId)
            if (messages.none { it.id == sent.id }) messages.add(sent)
        } catch (e: ApiException) {
            if (e.isSessionLost()) onSessionLost() else error.value = e.message
        } catch (e: Exception) {
            error.value = e.userMessage()
        } finally {
            file.delete()
            uploadProgress.value = null
            sendingMedia.value = false
        }
    }
}
