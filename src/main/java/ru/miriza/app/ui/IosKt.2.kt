@file:JvmName("IosKt")

package ru.miriza.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

// The two button composables: a plain button and a tinted button. Both place a centred
// headline inside a clickable, clipped, filled box.
@Composable
fun IosButton(
    text: String,
    modifier: Modifier = Modifier,
    color: Color = Ios.colors.accent,
    enabled: Boolean = true,
    onClick: () -> Unit
) {
    // The clip comes before the background so the fill takes the button shape; with the order
    // swapped the fill would keep square corners. Height is fixed at 50 dp and the label is kept
    // to one line.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .height(50.dp)
            .clip(Ios.buttonShape)
            .background(color)
            .iosClickable(enabled, onClick),
        contentAlignment = Alignment.Center
    ) { IosText(text, Ios.headline, Color.White, maxLines = 1) }
}

@Composable
fun IosTintedButton(
    text: String,
    modifier: Modifier = Modifier,
    color: Color = Ios.colors.accent,
    enabled: Boolean = true,
    onClick: () -> Unit
) {
    // The fill is the given colour at 15% opacity while the label uses it at full strength, so one
    // colour sets both.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .height(50.dp)
            .clip(Ios.buttonShape)
            .background(color.copy(alpha = 0.15f))
            .iosClickable(enabled, onClick),
        contentAlignment = Alignment.Center
    ) { IosText(text, Ios.headline, color, maxLines = 1) }
}
