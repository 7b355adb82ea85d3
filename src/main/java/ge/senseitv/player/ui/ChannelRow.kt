/*
 * Draws one channel as a tappable rounded card. A tap anywhere outside the two icon buttons calls
 * onPlay, while the star and cast buttons call onFavorite and onCast on their own. The row holds
 * no state: selected and compact come from the caller and only change the colours, the border and
 * the spacing.
 */
package ge.senseitv.player.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Cast
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ge.senseitv.player.data.ChannelItem
import ge.senseitv.player.ui.theme.senseiBlue
import ge.senseitv.player.ui.theme.senseiCard
import ge.senseitv.player.ui.theme.senseiCyan
import ge.senseitv.player.ui.theme.senseiTextMuted

/**
 * One list row: name and group, opened by a click, with favourite and cast actions. The selected
 * (playing) row gets a blue border.
 */
@Composable
fun ChannelRow(
    channel: ChannelItem,
    selected: Boolean,
    compact: Boolean,
    onPlay: () -> Unit,
    onFavorite: () -> Unit,
    onCast: () -> Unit,
) {
    // One shape is shared by the background and the border, so the 2 dp outline follows the same
    // 14 dp corners as the fill.
    val shape = RoundedCornerShape(14.dp)
    // Modifier order matters here. Background and border come before clickable, so the ripple
    // covers the whole rounded card. Padding comes last, so it insets only the content and not the
    // clickable area. An unselected row still draws its border, only in transparent colour.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(if (selected) senseiBlue.copy(alpha = 0.25f) else senseiCard, shape)
            .border(2.dp, if (selected) senseiBlue else Color.Transparent, shape)
            .clickable(onClick = onPlay)
            .padding(horizontal = 12.dp, vertical = if (compact) 6.dp else 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) gives the text column whatever width the two icon buttons leave, so a long
        // name is cut with an ellipsis instead of pushing the buttons off the row.
        Column(modifier = Modifier.weight(1f)) {
            // The name stays on one line. Compact mode shrinks it from 17 to 14 sp, together with
            // the smaller 6 dp vertical padding set on the row.
            Text(channel.name, color = Color.White, fontWeight = FontWeight.Bold, fontSize = if (compact) 14.sp else 17.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text(channel.group, color = senseiTextMuted, fontSize = 11.sp, maxLines = 1)
        }
        // This content description is the same on every row. The tests find the button by it
        // together with the row's name text.
        IconButton(onClick = onFavorite) { Icon(Icons.Default.Star, "ფავორიტი", tint = senseiCyan) }
        IconButton(onClick = onCast) { Icon(Icons.Default.Cast, "TV-ზე გაგზავნა", tint = senseiTextMuted) }
    }
}
