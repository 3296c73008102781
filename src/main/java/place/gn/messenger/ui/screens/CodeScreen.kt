/*
 * Lets the user enter a six-digit code sent to an email, check it through the Api, and ask for a
 * new code once a cooldown ends. The typed code and remaining seconds are kept with
 * rememberSaveable, so they survive configuration changes. The loading, resending, error and
 * notice flags are kept with plain remember. verify and resend clear the messages, launch
 * coroutines on the composition scope and write results back into this state, which the layout
 * reads to enable buttons and show banners. A successful check hands the AuthResponse to
 * onVerified.
 */
package place.gn.messenger.ui.screens

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import place.gn.messenger.data.Api
import place.gn.messenger.data.ApiException
import place.gn.messenger.data.AuthResponse
import place.gn.messenger.ui.BrandMark
import place.gn.messenger.ui.ErrorBanner
import place.gn.messenger.ui.PrimaryButton
import place.gn.messenger.ui.userMessage

/** Verify the 6-digit code with resend + cooldown countdown. */
@Composable
fun CodeScreen(
    api: Api,
    email: String,
    initialCooldown: Int,
    onVerified: (AuthResponse) -> Unit,
    onBack: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    var code by rememberSaveable { mutableStateOf("") }
    var loading by remember { mutableStateOf(false) }
    var resending by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    var notice by remember { mutableStateOf<String?>(null) }
    // Zero means a resend is allowed; any positive value is a countdown in seconds that disables
    // the resend button.
    var secondsLeft by rememberSaveable { mutableIntStateOf(initialCooldown) }

    // Tick the cooldown down once per second.
    LaunchedEffect(secondsLeft) {
        // The effect is keyed on secondsLeft, so each decrement changes the key and starts the
        // next run. Starting at 3, it goes 3, 2, 1, 0 and stops at 0. Setting the value to 60
        // elsewhere cancels the pending run and restarts the chain from 60.
        if (secondsLeft > 0) {
            delay(1000)
            secondsLeft -= 1
        }
    }

    fun verify() {
        // Blocks a second request while one is in flight and rejects partial codes. The keyboard
        // Done action reaches this function even while the button is disabled.
        if (loading || code.length != 6) return
        loading = true; error = null; notice = null
        scope.launch {
            try {
                // onVerified runs inside the try, so an exception it throws is caught by the
                // handlers below as well.
                onVerified(api.verify(email, code))
            } catch (e: ApiException) {
                error = e.message
                // For these two error codes the cooldown is cleared at once, so the resend button
                // becomes usable without waiting.
                if (e.code == "code_expired" || e.code == "too_many_attempts") secondsLeft = 0
            } catch (e: Exception) {
                // Failures other than ApiException get their error text from userMessage.
                error = e.userMessage()
            } finally {
                // Runs on success and on every failure, so the button never stays stuck in its
                // loading state.
                loading = false
            }
        }
    }

    fun resend() {
        // Ignores taps while a resend is already running.
        if (resending) return
        resending = true; error = null; notice = null
        scope.launch {
            try {
                api.resend(email)
                // Restarting the countdown at 60 relaunches the tick effect above and disables the
                // resend button for a minute.
                secondsLeft = 60
                notice = "Новый код отправлен на $email."
            } catch (e: ApiException) {
                // On a "too_soon" error the local cooldown is also set to 60 so the button
                // disables, and a fixed message replaces the server's text.
                if (e.code == "too_soon") {
                    secondsLeft = 60
                    error = "Код уже отправлен. Подождите минуту."
                } else {
                    error = e.message
                }
            } catch (e: Exception) {
                error = e.userMessage()
            } finally {
                resending = false
            }
        }
    }

    // Send a code right away when no cooldown is pending.
    LaunchedEffect(Unit) {
        // With no pending cooldown a code is requested automatically. The 60-second cooldown set
        // by resend then blocks manual resends until it runs out.
        if (initialCooldown == 0) resend()
    }

    // The system back gesture goes to the same onBack as the arrow button.
    BackHandler(onBack = onBack)

    // The column scrolls and is padded for the system bars and the keyboard, so the field and
    // buttons stay reachable while typing.
    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .systemBarsPadding()
            .imePadding()
            .padding(horizontal = 24.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Spacer(Modifier.height(8.dp))
        IconButton(onClick = onBack) {
            Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
        }
        Spacer(Modifier.height(16.dp))
        BrandMark(56.dp)
        Spacer(Modifier.height(24.dp))
        Text("Подтвердите email", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.headlineMedium)
        Spacer(Modifier.height(8.dp))
        Text(
            "Шестизначный код отправлен на $email.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium,
        )
        Spacer(Modifier.height(28.dp))

        // Input is sanitized on every change: non-digits are dropped and the rest is cut to six
        // characters, so pasting "12 34-5678" leaves "123456". Any edit also clears the error.
        OutlinedTextField(
            value = code,
            onValueChange = { v -> code = v.filter { it.isDigit() }.take(6); error = null },
            modifier = Modifier.fillMaxWidth(),
            textStyle = LocalTextStyle.current.copy(
                fontWeight = FontWeight.SemiBold,
                fontSize = 28.sp,
                letterSpacing = 10.sp,
                textAlign = TextAlign.Center,
            ),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number, imeAction = ImeAction.Done),
            keyboardActions = KeyboardActions(onDone = { verify() }),
            singleLine = true,
            shape = MaterialTheme.shapes.medium,
        )
        Spacer(Modifier.height(16.dp))
        ErrorBanner(error)
        // The success notice is drawn only when set, in a primary-container surface separate from
        // the error banner.
        notice?.let {
            Surface(
                Modifier.fillMaxWidth(),
                shape = MaterialTheme.shapes.medium,
                color = MaterialTheme.colorScheme.primaryContainer,
                contentColor = MaterialTheme.colorScheme.onPrimaryContainer,
            ) {
                Text(it, Modifier.padding(horizontal = 14.dp, vertical = 10.dp), style = MaterialTheme.typography.bodySmall)
            }
        }

        Spacer(Modifier.height(20.dp))
        // The button enables only with exactly six digits; loading is passed in so it shows
        // progress during the request.
        PrimaryButton("Подтвердить", onClick = ::verify, loading = loading, enabled = code.length == 6)

        Spacer(Modifier.height(12.dp))
        Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Center) {
                Text("Не пришёл код?", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                // Resend is allowed only when the countdown has reached zero and no resend is
                // running.
                TextButton(onClick = ::resend, enabled = secondsLeft == 0 && !resending) {
                    Text(
                        when {
                            resending -> "Отправляем…"
                            secondsLeft > 0 -> "Повтор через $secondsLeft с"
                            else -> "Отправить ещё раз"
                        },
                        fontSize = 13.sp,
                    )
                }
            }
        }

        Spacer(Modifier.height(8.dp))
        // The ten-minute validity stated here is fixed text and is not derived from any value on
        // this screen.
        Text(
            "Код действует 10 минут. Если письма нет, проверьте папку «Спам».",
            Modifier.fillMaxWidth(),
            textAlign = TextAlign.Center,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
        Spacer(Modifier.height(32.dp))
    }
}
