/*
 * Lists the account's registered device keys and lets the user revoke any device except the
 * current one. The screen keeps five remembered state holders and passes the holders themselves to
 * the top-level load and revoke functions. Those functions launch coroutines on the screen's
 * scope, call Api, and write the results, errors and busy flags back into the holders, which
 * drives recomposition. load runs once on entry and again from the refresh button. revoke runs
 * only from the confirmation dialog, which opens when a card's button sets confirmRevoke.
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
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PhoneAndroid
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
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
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import place.gn.messenger.crypto.CryptoStore
import place.gn.messenger.data.Api
import place.gn.messenger.data.ApiException
import place.gn.messenger.data.DeviceDto
import place.gn.messenger.data.E2EE_MEDIA_CAP
import place.gn.messenger.ui.ErrorBanner
import place.gn.messenger.ui.userMessage

/**
 * One shared formatter with a numeric day.month.year and 24-hour pattern; DateTimeFormatter is
 * immutable, so a single top-level instance can serve every card.
 */
private val deviceDateFormat: DateTimeFormatter =
    DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm", Locale("ru", "RU"))

/** Человекочитаемое время по ISO-строке; при сбое парсинга отдаёт пустую строку. */
private fun formatDeviceDate(iso: String): String = runCatching {
    // Instant.parse accepts only an ISO-8601 instant with a zone designator. Anything else throws,
    // runCatching turns that into an empty string, and the card then shows its label with nothing
    // after it. The zone is the device's default, read at call time.
    deviceDateFormat.format(Instant.parse(iso).atZone(ZoneId.systemDefault()))
}.getOrDefault("")

/** Загружает список устройств; им пользуются и экран, и кнопка «Обновить». */
internal fun load(
    scope: CoroutineScope,
    loading: MutableState<Boolean>,
    api: Api,
    token: String,
    devices: MutableState<List<DeviceDto>>,
    error: MutableState<String?>,
    onSessionLost: () -> Unit,
) {
    // The flag is set before launch, so it is already true when this call returns. That lets the
    // refresh button's !loading guard reject a second tap before the coroutine starts.
    loading.value = true
    scope.launch {
        try {
            // On success the whole list is replaced and any earlier error is cleared. On failure
            // the previous list stays on screen under the error banner.
            devices.value = api.myDevices(token)
            error.value = null
        } catch (e: ApiException) {
            // An ApiException goes to handleSessionError first. Its message is shown only when
            // that call returns false; otherwise no error is set.
            if (!handleSessionError(e, onSessionLost)) error.value = e.message
        } catch (e: Exception) {
            error.value = e.userMessage()
        } finally {
            // Runs on success, on failure and on cancellation, so the spinner and the refresh
            // guard are always released.
            loading.value = false
        }
    }
}

/** Отзывает ключ устройства и перечитывает список с сервера. */
internal fun revoke(
    scope: CoroutineScope,
    revoking: MutableState<String?>,
    error: MutableState<String?>,
    api: Api,
    token: String,
    confirmRevoke: MutableState<DeviceDto?>,
    devices: MutableState<List<DeviceDto>>,
    onSessionLost: () -> Unit,
    device: DeviceDto,
) {
    // The revoking holder stores the id of the device being revoked and is null when idle. This
    // check allows one revoke at a time, even if a second tap arrives before recomposition
    // disables the buttons.
    if (revoking.value != null) return
    revoking.value = device.id
    error.value = null
    scope.launch {
        try {
            // The order matters. The dialog closes only after the server accepts the revoke, so a
            // failure leaves it open with the error for a retry or a cancel. If the revoke
            // succeeds but the reload fails, the dialog is already closed and the list stays stale
            // until a refresh. The loading flag is not touched here, so no spinner appears.
            api.revokeDevice(token, device.id)
            confirmRevoke.value = null
            devices.value = api.myDevices(token)
        } catch (e: ApiException) {
            if (!handleSessionError(e, onSessionLost)) error.value = e.message
        } catch (e: Exception) {
            error.value = e.userMessage()
        } finally {
            // Clearing the id re-enables the dialog buttons and the card's button.
            revoking.value = null
        }
    }
}

/**
 * Раздел «Мои устройства»: список зарегистрированных ключей устройств аккаунта и
 * их отзыв. У текущего устройства кнопки отзыва нет.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MyDevicesScreen(
    api: Api,
    token: String,
    userId: String?,
    onBack: () -> Unit,
    onSessionLost: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // id текущего устройства — по нему в списке убираем кнопку «отозвать» у самого себя.
    val currentDeviceId = remember(userId) {
        // Keyed on userId, so the id is looked up again when the user changes. A null userId gives
        // null, and then no card is marked as current.
        userId?.let { CryptoStore(context).deviceId(it) }
    }
    // The holders themselves are handed to load/revoke below.
    val devicesState = remember { mutableStateOf(emptyList<DeviceDto>()) }
    val devices by devicesState
    val loadingState = remember { mutableStateOf(true) }
    val loading by loadingState
    val revokingState = remember { mutableStateOf<String?>(null) }
    val revoking by revokingState
    val confirmRevokeState = remember { mutableStateOf<DeviceDto?>(null) }
    var confirmRevoke by confirmRevokeState
    val errorState = remember { mutableStateOf<String?>(null) }
    val error by errorState

    // The inner call passes seven arguments, so it resolves to the top-level load rather than to
    // this local wrapper.
    fun load() = load(scope, loadingState, api, token, devicesState, errorState, onSessionLost)
    // The Unit key makes the load run once when the screen enters composition; recompositions and
    // later token changes do not repeat it.
    LaunchedEffect(Unit) { load() }
    BackHandler(onBack = onBack)

    fun revoke(device: DeviceDto) = revoke(
        scope, revokingState, errorState, api, token, confirmRevokeState, devicesState, onSessionLost, device,
    )

    // The dialog is shown while a device is pending confirmation. A successful revoke sets the
    // pending device to null, which closes it.
    confirmRevoke?.let { device ->
        AlertDialog(
            onDismissRequest = { if (revoking == null) confirmRevoke = null },
            title = { Text("Отозвать устройство") },
            text = {
                Text(
                    "Ключ устройства «${device.name ?: "без имени"}» будет удалён. Сообщения, " +
                        "отправленные ему раньше, останутся зашифрованными, а новые до этого " +
                        "устройства дойдут без конверта.",
                )
            },
            confirmButton = {
                TextButton(
                    onClick = { revoke(device) },
                    enabled = revoking == null,
                    colors = androidx.compose.material3.ButtonDefaults.textButtonColors(
                        contentColor = MaterialTheme.colorScheme.error,
                    ),
                ) { Text(if (revoking == device.id) "Отзываем…" else "Отозвать") }
            },
            dismissButton = {
                TextButton(onClick = { confirmRevoke = null }, enabled = revoking == null) {
                    Text("Отмена")
                }
            },
        )
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Мои устройства") },
                navigationIcon = {
                    TextButton(onClick = onBack) { Text("Назад") }
                },
                actions = {
                    TextButton(onClick = { if (!loading) load() }) { Text("Обновить") }
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = MaterialTheme.colorScheme.background,
                ),
            )
        },
    ) { padding ->
        Column(modifier = Modifier.fillMaxSize().padding(padding)) {
            error?.let { ErrorBanner(it, Modifier.padding(horizontal = 16.dp, vertical = 6.dp)) }
            // The full-screen spinner appears only while loading with an empty list, so a refresh
            // keeps the current cards visible. A finished load that returns no devices shows an
            // empty list.
            if (loading && devices.isEmpty()) {
                Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator()
                }
            } else {
                LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(horizontal = 16.dp, vertical = 8.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    // Device ids serve as LazyColumn keys, so they must be unique within the list;
                    // they also keep each card's identity across reloads.
                    items(devices, key = { it.id }) { device ->
                        DeviceCard(
                            device = device,
                            current = currentDeviceId != null && device.id == currentDeviceId,
                            busy = revoking == device.id,
                            onRevoke = { confirmRevoke = device },
                        )
                    }
                }
            }
        }
    }
}

/**
 * Renders one device. A null or blank name falls back to a placeholder, while the dialog replaces
 * only a null name. The current device gets a label and no revoke button. While busy, the button
 * shows an ellipsis and is disabled. Each date line appears only when its field is non-null.
 */
@Composable
internal fun DeviceCard(
    device: DeviceDto,
    current: Boolean,
    busy: Boolean,
    onRevoke: () -> Unit,
) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(14.dp),
        color = MaterialTheme.colorScheme.surfaceVariant,
        contentColor = MaterialTheme.colorScheme.onSurfaceVariant,
    ) {
        Row(
            modifier = Modifier.padding(start = 14.dp, top = 12.dp, end = 8.dp, bottom = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(Icons.Default.PhoneAndroid, contentDescription = null, modifier = Modifier.size(24.dp))
            Spacer(Modifier.width(12.dp))
            // weight(1f) gives the text column the width that is left over, which keeps the revoke
            // button at the end of the row.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = device.name?.takeIf { it.isNotBlank() } ?: "Устройство без имени",
                    fontWeight = FontWeight.SemiBold,
                    style = MaterialTheme.typography.titleSmall,
                )
                if (current) {
                    Text(
                        "это устройство",
                        color = MaterialTheme.colorScheme.primary,
                        style = MaterialTheme.typography.labelSmall,
                    )
                }
                // The capability line appears only when the device's caps list contains
                // E2EE_MEDIA_CAP.
                if (device.caps.contains(E2EE_MEDIA_CAP)) {
                    Text(
                        "поддерживает медиа (0.6.0+)",
                        style = MaterialTheme.typography.labelSmall,
                    )
                }
                Text("отпечаток: ${device.fingerprint}", style = MaterialTheme.typography.bodySmall)
                device.lastSeenAt?.let {
                    Text("активно: ${formatDeviceDate(it)}", style = MaterialTheme.typography.labelSmall)
                }
                device.createdAt?.let {
                    Text("добавлено: ${formatDeviceDate(it)}", style = MaterialTheme.typography.labelSmall)
                }
            }
            if (!current) {
                TextButton(onClick = onRevoke, enabled = !busy) {
                    Text(
                        if (busy) "…" else "Отозвать",
                        color = MaterialTheme.colorScheme.error,
                    )
                }
            }
        }
    }
}
