/*
 * Receives Firebase push events: on a token refresh it registers the device with the server if a
 * session exists, and on each incoming message it decides whether to show a notification. Message
 * handling reads AppState to suppress alerts for the chat already on screen. It then checks the
 * permission and notification settings before building a notification whose tap reopens
 * MainActivity on that chat.
 */
package place.gn.messenger.push

import android.Manifest
import android.app.PendingIntent
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import place.gn.messenger.GnApp
import place.gn.messenger.MainActivity
import place.gn.messenger.R
import place.gn.messenger.data.Api
import place.gn.messenger.data.Session

/**
 * Приём FCM: регистрация нового токена на сервере и показ уведомлений о сообщениях.
 */
class GnMessagingService : FirebaseMessagingService() {

    /**
     * SupervisorJob keeps one failed launch from cancelling the scope, and Dispatchers.IO keeps
     * the network call off the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    override fun onNewToken(token: String) {
        val session = Session(applicationContext)
        val auth = session.token ?: return // не залогинен
        scope.launch {
            // runCatching swallows any failure, so a failed registration is not retried here.
            runCatching { Api().registerDevice(auth, token) }
        }
    }

    override fun onMessageReceived(message: RemoteMessage) {
        val data = message.data
        val chatId = data["chatId"]

        // Чат уже на экране и приложение в фокусе — уведомление не нужно.
        if (AppState.foreground && chatId != null && AppState.activeChatId == chatId) return

        // Notification payload fields win over data fields; with data {"body":"hi"} alone, the
        // title falls back to "GN Messenger".
        val title = message.notification?.title ?: data["title"] ?: "GN Messenger"
        val body = message.notification?.body ?: data["body"] ?: return // нет тела — нечего показать

        // On API 33+ posting needs the runtime POST_NOTIFICATIONS grant; without it the message is
        // dropped silently.
        if (Build.VERSION.SDK_INT >= 33 &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) !=
            PackageManager.PERMISSION_GRANTED
        ) return

        val nm = NotificationManagerCompat.from(this)
        if (!nm.areNotificationsEnabled()) return
        GnApp.createChannel(this)

        // Тап по уведомлению → в приложение, на тот самый чат (chatId в extras).
        val launch = Intent(this, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            if (!chatId.isNullOrBlank()) putExtra("chatId", chatId)
        }
        // The request code comes from the chatId hash, so each chat gets its own PendingIntent,
        // and FLAG_UPDATE_CURRENT refreshes its extras; messages without a chatId share request
        // code 0.
        val pi = PendingIntent.getActivity(
            this,
            chatId?.hashCode() ?: 0,
            launch,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )

        val notification = NotificationCompat.Builder(this, "messages")
            .setSmallIcon(R.drawable.ic_launcher_foreground)
            .setColor(ContextCompat.getColor(this, R.color.ic_launcher_background))
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
            .setAutoCancel(true)
            .setContentIntent(pi)
            .build()

        // Id уведомления — по messageId, без него — по текущему времени.
        val id = data["messageId"]?.hashCode() ?: System.currentTimeMillis().toInt()
        // The same messageId gives the same id, so a repeated message replaces its notification
        // instead of stacking; runCatching absorbs any error from notify.
        runCatching { NotificationManagerCompat.from(this).notify(id, notification) }
    }
}
