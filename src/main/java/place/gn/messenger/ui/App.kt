/*
 * Root Compose UI that keeps the access token and signed-in user in state seeded from Session,
 * showing AuthFlow while there is no token and ChatFlow once there is one. Effects keyed on the
 * token register the push token and this device's key-agreement identity with the Api. Invite-link
 * and pending-chat state flows are collected here and passed down; ChatFlow turns them into
 * navigation and then clears them. Each flow navigates by swapping one remembered sealed-state
 * value, and logout nulls the token, which recomposes back into AuthFlow.
 */
package place.gn.messenger.ui

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.FirebaseMessaging
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import place.gn.messenger.crypto.CryptoStore
import place.gn.messenger.data.Api
import place.gn.messenger.data.ApiException
import place.gn.messenger.data.AuthResponse
import place.gn.messenger.data.E2EE_MEDIA_CAP
import place.gn.messenger.data.InviteLink
import place.gn.messenger.data.PendingChat
import place.gn.messenger.data.Session
import place.gn.messenger.data.UserDto
import place.gn.messenger.media.MediaCache
import place.gn.messenger.ui.screens.ChatScreen
import place.gn.messenger.ui.screens.ChatsScreen
import place.gn.messenger.ui.screens.CodeScreen
import place.gn.messenger.ui.screens.GroupAddScreen
import place.gn.messenger.ui.screens.GroupCreateScreen
import place.gn.messenger.ui.screens.GroupMembersScreen
import place.gn.messenger.ui.screens.JoinInviteScreen
import place.gn.messenger.ui.screens.LoginScreen
import place.gn.messenger.ui.screens.MyDevicesScreen
import place.gn.messenger.ui.screens.NewChatScreen
import place.gn.messenger.ui.screens.ProfileScreen
import place.gn.messenger.ui.screens.RegisterScreen
import place.gn.messenger.ui.screens.SafetyNumberScreen
import place.gn.messenger.ui.theme.GnTheme

@Composable
fun App() {
    val context = LocalContext.current
    // Session and Api are remembered so recomposition reuses one instance; token and user are read
    // from Session only on first composition.
    val session = remember { Session(context) }
    val api = remember { Api() }
    val scope = rememberCoroutineScope()
    var token by remember { mutableStateOf(session.token) }
    var user by remember { mutableStateOf(session.user) }
    // A plain val copy of the delegated token lets the null check below smart-cast, so ChatFlow
    // receives a non-null String.
    val activeToken = token

    // Keep the current FCM token registered for push notifications (skipped while
    // Firebase isn't available).
    LaunchedEffect(activeToken) {
        activeToken?.let { auth ->
            val ready = runCatching {
                // initializeApp returns null when no Firebase options can be loaded, and getApps
                // covers an already initialised app; any exception counts as not ready.
                FirebaseApp.initializeApp(context) != null || FirebaseApp.getApps(context).isNotEmpty()
            }.getOrDefault(false)
            if (ready) {
                // The completion listener runs outside this effect, so the registration is
                // launched in the composition scope with the auth token captured at launch time.
                FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
                    // A failed fetch (no network, no push services) has no result to read.
                    if (task.isSuccessful) task.result?.let { fcmToken -> scope.launch {
                        // Registration failures are swallowed; a later token change reruns this
                        // effect and retries.
                        runCatching { api.registerDevice(auth, fcmToken) }
                    } }
                }
            }
        }
    }

    // Register this device's key-agreement identity whenever we become signed-in.
    LaunchedEffect(activeToken, user?.id) {
        // Keyed on the user id too, so switching accounts under the same token still registers the
        // new user's identity.
        val userId = user?.id
        if (activeToken != null && userId != null) {
            // The identity is loaded on the IO dispatcher, off the main thread; any failure yields
            // null and skips registration.
            val ident = withContext(Dispatchers.IO) { runCatching { CryptoStore(context).identity(userId) }.getOrNull() }
            if (ident != null) {
                // The capability list advertises support for end-to-end encrypted media alongside
                // the device's public key.
                runCatching { api.registerDeviceKey(activeToken, ident.deviceId, ident.publicKey, ident.name, listOf(E2EE_MEDIA_CAP)) }
            }
        }
    }

    // Pending group-invite token from an invite link; opens the join screen.
    val inviteToken by InviteLink.events.collectAsState()

    // A chat id waiting to be opened, for example from a notification, is passed to ChatFlow,
    // which clears it after handling.
    val pendingChatId by PendingChat.events.collectAsState()

    GnTheme {
        if (activeToken == null) {
            // The session is saved before state changes, so the stored and in-memory token agree
            // when the non-null token swaps the UI to ChatFlow.
            AuthFlow(api, onAuth = { auth ->
                session.save(auth)
                token = auth.accessToken
                user = auth.user
            })
        } else {
            // Invite and pending-chat values flow down with clear callbacks; user updates are
            // persisted to Session before replacing in-memory state.
            ChatFlow(api, activeToken, user, inviteToken, onInviteConsumed = { InviteLink.clear() }, pendingChatId = pendingChatId, onPendingChatConsumed = { PendingChat.clear() }, onUserUpdated = { updated ->
                session.updateUser(updated)
                user = updated
            }, onLogout = {
                // Unregister the device's push token, then drop the local session.
                if (activeToken != null) {
                    // Same readiness check as at registration, so logout still works on devices
                    // without Firebase.
                    val ready = runCatching {
                        FirebaseApp.initializeApp(context) != null ||
                            FirebaseApp.getApps(context).isNotEmpty()
                    }.getOrDefault(false)
                    if (ready) {
                        // The token fetch completes after the session is cleared below; the
                        // captured activeToken keeps the unregister call authenticated with the
                        // old token.
                        FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
                            if (task.isSuccessful) task.result?.let { fcmToken ->
                                scope.launch {
                                    // Unregister errors are ignored so that logout never waits for
                                    // or depends on the network.
                                    runCatching { api.unregisterDevice(activeToken, fcmToken) }
                                }
                            }
                        }
                    }
                }
                session.clear()
                // Sign-out: wipe this device's media cache too.
                runCatching { MediaCache(context).clear() }
                token = null; user = null
            })
        }
    }
}

@Composable
private fun AuthFlow(api: Api, onAuth: (AuthResponse) -> Unit) {
    // Starts at Login each time AuthFlow enters composition, including after a logout.
    var screen by remember { mutableStateOf<AuthScreen>(AuthScreen.Login) }
    when (val s = screen) {
        AuthScreen.Login -> LoginScreen(api, onAuth,
            onRegister = { screen = AuthScreen.Register },
            onNeedCode = { email -> screen = AuthScreen.Code(email, 0) })
        // The cooldown doubles as the Back target: registering gives Code(email, 60), so Back
        // returns to Register, while Login's need-code path gives Code(email, 0), so Back returns
        // to Login.
        AuthScreen.Register -> RegisterScreen(api,
            onCodeSent = { email -> screen = AuthScreen.Code(email, 60) },
            onLogin = { screen = AuthScreen.Login })
        is AuthScreen.Code -> CodeScreen(api, s.email, s.cooldown, onAuth,
            onBack = { screen = if (s.cooldown == 0) AuthScreen.Login else AuthScreen.Register })
    }
}

@Composable
private fun ChatFlow(
    api: Api, token: String, me: UserDto?, inviteToken: String?, onInviteConsumed: () -> Unit,
    pendingChatId: String?, onPendingChatConsumed: () -> Unit,
    onUserUpdated: (UserDto) -> Unit, onLogout: () -> Unit,
) {
    // Navigation restarts at the chat list whenever ChatFlow is newly composed after sign-in.
    var nav by remember { mutableStateOf<ChatNav>(ChatNav.Chats) }
    var notice by remember { mutableStateOf<String?>(null) }

    // An invite link arrived — open the join-with-invite screen, pre-filled.
    LaunchedEffect(inviteToken) {
        // Clearing the source makes inviteToken null, which relaunches this effect as a no-op, so
        // one link opens the join screen only once.
        if (inviteToken != null) {
            nav = ChatNav.JoinInvite(inviteToken)
            onInviteConsumed()
        }
    }

    // A pending chat id arrived — fetch that chat and open it.
    LaunchedEffect(pendingChatId) {
        // A null id, including the one produced by clearing, returns without fetching.
        val id = pendingChatId ?: return@LaunchedEffect
        try {
            nav = ChatNav.Room(api.chat(token, id))
        } catch (e: ApiException) {
            // Both unauthorized codes mean the session is gone, so they log out instead of showing
            // a dialog; other API errors show their message.
            if (e.code == "unauthorized" || e.code == "http_401") onLogout() else notice = e.message
        } catch (e: Exception) {
            notice = userMessage(e)
        }
        // The id is cleared after success and after handled failures alike, so a failing chat is
        // not refetched in a loop.
        onPendingChatConsumed()
    }

    // The error dialog is drawn alongside whichever screen nav selects and closes by setting
    // notice back to null.
    notice?.let {
        AlertDialog(
            onDismissRequest = { notice = null },
            confirmButton = { TextButton(onClick = { notice = null }) { Text("OK") } },
            title = { Text("Error") },
            text = { Text(it) },
        )
    }

    // Back actions form a fixed tree: Devices returns to Profile, GroupCreate to Users, GroupAdd
    // and SafetyNumber to the room they came from, and most others to Chats.
    when (val n = nav) {
        ChatNav.Chats -> ChatsScreen(api, token, me,
            onOpen = { nav = ChatNav.Room(it) },
            onProfile = { nav = ChatNav.Profile },
            onNewChat = { nav = ChatNav.Users },
            onLogout = onLogout, onAuthExpired = onLogout)
        // The positional callback applies the update and returns to Chats, while the plain
        // onUserUpdated only updates the user and leaves the profile open.
        ChatNav.Profile -> ProfileScreen(api, token, me, { onUserUpdated(it); nav = ChatNav.Chats },
            onUserUpdated,
            onDevices = { nav = ChatNav.Devices },
            onBack = { nav = ChatNav.Chats },
            onSessionLost = onLogout)
        // The user id may be null when no user is stored, and it is passed through unchanged.
        ChatNav.Devices -> MyDevicesScreen(api, token, me?.id,
            onBack = { nav = ChatNav.Profile },
            onSessionLost = onLogout)
        ChatNav.Users -> NewChatScreen(api, token,
            onOpen = { nav = ChatNav.Room(it) },
            onNewGroup = { nav = ChatNav.GroupCreate },
            onBack = { nav = ChatNav.Chats },
            onAuthExpired = onLogout)
        ChatNav.GroupCreate -> GroupCreateScreen(api, token,
            onCreated = { nav = ChatNav.Room(it) },
            onBack = { nav = ChatNav.Users },
            onAuthExpired = onLogout)
        is ChatNav.JoinInvite -> JoinInviteScreen(api, token, n.token,
            onJoined = { nav = ChatNav.Room(it) },
            onBack = { nav = ChatNav.Chats },
            onSessionLost = onLogout)
        is ChatNav.GroupAdd -> GroupAddScreen(api, token, n.chat,
            onAdded = { nav = ChatNav.Room(it) },
            onBack = { nav = ChatNav.Room(n.chat) },
            onSessionLost = onLogout)
        is ChatNav.Room -> ChatScreen(api, token, me, n.chat,
            onBack = { nav = ChatNav.Chats },
            onAdd = { nav = ChatNav.GroupAdd(n.chat) },
            onMembers = { nav = ChatNav.GroupMembers(n.chat) },
            onSafetyNumber = { nav = ChatNav.SafetyNumber(n.chat) },
            onProfile = { nav = ChatNav.Chats },
            onAuthExpired = onLogout)
        is ChatNav.SafetyNumber -> SafetyNumberScreen(api, token, n.chat, me?.id,
            onBack = { nav = ChatNav.Room(n.chat) },
            onSessionLost = onLogout)
        is ChatNav.GroupMembers -> GroupMembersScreen(api, token, n.chat, me?.id,
            onBack = { nav = ChatNav.Room(it) },
            onSessionLost = onLogout)
    }
}
