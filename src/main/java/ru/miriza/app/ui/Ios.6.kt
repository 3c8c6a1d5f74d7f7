package ru.miriza.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun IosBadge(text: String, color: Color) {
    // Clip comes before background so the tint fills only the pill, and padding comes after so the
    // tinted area surrounds the text. The fill reuses the text color at 14% alpha.
    IosText(
        text,
        Ios.footnote,
        color,
        Modifier
            .clip(CircleShape)
            .background(color.copy(alpha = .14f))
            .padding(horizontal = 9.dp, vertical = 3.dp),
        1,
        FontWeight.SemiBold,
    )
}

/**
 * Empty pieces from repeated spaces are filtered out so first() never throws, and a blank name
 * draws a plain circle.
 */
@Composable
fun IosAvatar(name: String, size: Dp = 40.dp) {
    // Up to two upper-cased initials from the space-separated words of the name
    val initials = name
        .split(' ')
        .filter { it.isNotBlank() }
        .take(2)
        .joinToString("") { it.first().uppercase() }
    Box(
        Modifier
            .size(size)
            .clip(CircleShape)
            .background(Color(0xFF9FB3B1)),
        contentAlignment = Alignment.Center,
    ) {
        // Glyph size is 40% of the diameter, so the default 40.dp gives 16.sp.
        IosText(
            initials,
            TextStyle(fontSize = (size.value * .4f).sp, fontWeight = FontWeight.SemiBold),
            Color.White,
        )
    }
}

@Composable
fun IosFootnote(
    text: String,
    color: Color = Ios.colors.secondaryLabel,
    padding: PaddingValues = PaddingValues(32.dp, 6.dp),
) {
    IosText(
        text,
        Ios.footnote,
        color,
        modifier = Modifier.padding(padding),
    )
}

@Composable
fun VSpace(h: Int = 8) = Spacer(Modifier.height(h.dp))
