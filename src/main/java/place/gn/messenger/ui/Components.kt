package place.gn.messenger.ui

import android.graphics.BitmapFactory
import android.util.LruCache
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import place.gn.messenger.data.Api

/** Цвета аватара на выбор в профиле (сервер хранит их как "#RRGGBB"). */
val avatarHexPalette = listOf(
    "#E57373", "#F06292", "#BA68C8", "#7986CB", "#4FC3F7", "#4DB6AC", "#81C784", "#FFB74D", "#A1887F", "#90A4AE",
)

/** "#RRGGBB" (the '#' optional) to a colour; null for anything else. */
fun parseAvatarColor(hex: String?): Color? {
    val digits = hex?.trim()?.removePrefix("#") ?: return null
    if (digits.length != 6 || !digits.all { it in "0123456789abcdefABCDEF" }) return null
    return Color(0xFF000000 or digits.toLong(16))
}

/** Логотип: буквы GN на квадрате основного цвета. */
@Composable
fun BrandMark(sizeDp: Dp) {
    Box(
        Modifier.size(sizeDp).clip(RoundedCornerShape(sizeDp / 4)).background(MaterialTheme.colorScheme.primary),
        contentAlignment = Alignment.Center,
    ) {
        Text("GN", color = MaterialTheme.colorScheme.onPrimary, fontWeight = FontWeight.Bold, fontSize = (sizeDp.value * 0.4f).sp)
    }
}

/** Сообщение об ошибке; для null не рисует ничего. */
@Composable
fun ErrorBanner(text: String?, modifier: Modifier = Modifier) {
    if (text == null) return
    Surface(
        modifier = modifier.fillMaxWidth(),
        shape = MaterialTheme.shapes.medium,
        color = MaterialTheme.colorScheme.errorContainer,
        contentColor = MaterialTheme.colorScheme.onErrorContainer,
    ) {
        Text(text, modifier = Modifier.padding(horizontal = 12.dp, vertical = 10.dp), style = MaterialTheme.typography.bodyMedium)
    }
}

/** Основная кнопка во всю ширину; пока идёт запрос, показывает индикатор и не нажимается. */
@Composable
fun PrimaryButton(
    text: String,
    loading: Boolean = false,
    enabled: Boolean = true,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    Button(
        onClick = onClick,
        modifier = modifier.fillMaxWidth().height(52.dp),
        enabled = enabled && !loading,
        shape = MaterialTheme.shapes.medium,
    ) {
        if (loading) CircularProgressIndicator(Modifier.size(22.dp), strokeWidth = 2.dp)
        else Text(text, fontWeight = FontWeight.SemiBold)
    }
}

// One client for every avatar on screen; decoded pictures are kept per user and avatar version,
// so scrolling a list back does not download them again.
private val avatarApi by lazy { Api() }
private val avatarBitmaps = LruCache<String, ImageBitmap>(64)

/**
 * Круглый аватар: инициалы на цвете пользователя, а если он загрузил фото (есть avatarVersion) —
 * само фото. Пока фото грузится или если загрузить не удалось, видны инициалы.
 */
@Composable
fun ChatAvatar(
    name: String,
    size: Dp,
    avatarColor: String? = null,
    userId: String? = null,
    avatarVersion: String? = null,
    token: String? = null,
) {
    val cacheKey = "$userId:$avatarVersion"
    val picture by produceState(avatarBitmaps.get(cacheKey), cacheKey, token) {
        // The state outlives a key change, so it is reset to what the cache holds for the new key.
        value = avatarBitmaps.get(cacheKey)
        if (value != null || userId == null || avatarVersion == null || token == null) return@produceState
        value = runCatching {
            withContext(Dispatchers.IO) {
                val bytes = avatarApi.avatar(token, userId)
                BitmapFactory.decodeByteArray(bytes, 0, bytes.size)?.asImageBitmap()
            }
        }.getOrNull()?.also { avatarBitmaps.put(cacheKey, it) }
    }
    Box(
        Modifier.size(size).clip(CircleShape).background(parseAvatarColor(avatarColor) ?: MaterialTheme.colorScheme.primary),
        contentAlignment = Alignment.Center,
    ) {
        val bitmap = picture
        if (bitmap != null) {
            Image(bitmap, contentDescription = name, modifier = Modifier.size(size), contentScale = ContentScale.Crop)
        } else {
            val initials = name.trim().split(Regex("\\s+")).filter { it.isNotEmpty() }.take(2)
                .joinToString("") { it.take(1).uppercase() }
            Text(initials, color = Color.White, fontWeight = FontWeight.SemiBold, fontSize = (size.value * 0.38f).sp)
        }
    }
}
