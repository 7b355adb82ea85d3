/*
 * Declares the app's five brand colours and a Material 3 dark scheme built from them. Screens get
 * the scheme through MaterialTheme, and several composables also import the colours directly.
 */
package ge.senseitv.player.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

val senseiBlue = Color(0xFF1E6FE8)
val senseiCyan = Color(0xFF22D3EE)
val senseiNavy = Color(0xFF0B1426)
val senseiTextMuted = Color(0xFF8A97AD)
val senseiCard = Color(0xFF17233A)

/**
 * The app is dark only: navy background, blue primary and cyan accent.
 */
@Composable
fun SenseiPlayerTheme(content: @Composable () -> Unit) {
    // Only a dark scheme is built, with no check of the system mode, so the app looks the same
    // either way. Colour roles not set here keep the darkColorScheme defaults.
    MaterialTheme(
        colorScheme = darkColorScheme(
            primary = senseiBlue,
            onPrimary = Color.White,
            secondary = senseiCyan,
            onSecondary = senseiNavy,
            background = senseiNavy,
            onBackground = Color.White,
            surface = senseiCard,
            onSurface = Color.White,
            onSurfaceVariant = senseiTextMuted,
        ),
        content = content,
    )
}
