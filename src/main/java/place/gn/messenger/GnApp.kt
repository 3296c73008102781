package place.gn.messenger

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build

/** Приложение: заводит канал уведомлений о сообщениях. */
class GnApp : Application() {
    override fun onCreate() {
        super.onCreate()
        createChannel(this)
    }

    companion object {
        /** Creates the "messages" channel; creating an existing channel again changes nothing. */
        fun createChannel(context: Context) {
            // Channels exist from Android 8; older versions post without one.
            if (Build.VERSION.SDK_INT < 26) return
            val channel = NotificationChannel("messages", "Сообщения", NotificationManager.IMPORTANCE_HIGH)
            context.getSystemService(NotificationManager::class.java)?.createNotificationChannel(channel)
        }
    }
}
