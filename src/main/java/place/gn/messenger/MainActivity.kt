package place.gn.messenger

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import place.gn.messenger.data.InviteLink
import place.gn.messenger.data.PendingChat
import place.gn.messenger.push.AppState
import place.gn.messenger.ui.App

/** Единственная активность: показывает App() и передаёт ему ссылки и тапы по уведомлениям. */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        handle(intent)
        // From API 33 the push service may post only with this runtime grant.
        if (Build.VERSION.SDK_INT >= 33 &&
            checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 1)
        setContent { App() }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        handle(intent)
    }

    override fun onResume() {
        super.onResume()
        AppState.foreground = true
    }

    override fun onPause() {
        AppState.foreground = false
        super.onPause()
    }

    /** A notification tap carries extra "chatId"; an invite link is .../invite/<token>. */
    private fun handle(intent: Intent?) {
        intent ?: return
        PendingChat.publish(intent.getStringExtra("chatId"))
        val segments = intent.data?.pathSegments.orEmpty()
        if (intent.action == Intent.ACTION_VIEW && segments.size == 2 && segments[0] == "invite") {
            InviteLink.publish(segments[1])
        }
    }
}
