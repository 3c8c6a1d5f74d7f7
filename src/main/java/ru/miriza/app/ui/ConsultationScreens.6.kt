package ru.miriza.app.ui

import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp

@Composable
fun RecordButton(recording: Boolean, enabled: Boolean, onClick: () -> Unit) {
    // The ring uses a translucent label colour in dark mode and the tertiary label colour otherwise.
    val colors = Ios.colors
    // When recording, the 62dp disc shrinks to a 30dp square with 7dp corners. At rest the corner
    // is 31dp, half the size, so the shape is a full circle.
    val size by animateDpAsState(
        targetValue = if (recording) 30.dp else 62.dp,
        animationSpec = tween(220),
        label = "rec-size",
    )
    val corner by animateDpAsState(
        targetValue = if (recording) 7.dp else 31.dp,
        animationSpec = tween(220),
        label = "rec-corner",
    )
    // A 78dp box with a 4dp border drawn inside its edge leaves (78 − 62) / 2 − 4 = 4dp of gap
    // around the resting disc.
    Box(
        modifier = Modifier
            .size(78.dp)
            .border(
                width = 4.dp,
                color = if (colors.isDark) colors.label.copy(alpha = 0.85f) else colors.tertiaryLabel,
                shape = CircleShape,
            )
            .clip(CircleShape)
            .iosClickable(enabled, onClick),
        contentAlignment = Alignment.Center,
    ) {
        Box(
            modifier = Modifier
                .size(size)
                .clip(RoundedCornerShape(corner))
                .background(colors.red),
        )
    }
}

@Composable
fun IosProgressBar(progress: Float) {
    // UIProgressView: a 4pt hairline track with the percentage in footnote type.
    // A negative progress shows a fixed 15% bar without a percentage label.
    val colors = Ios.colors
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(4.dp)
                .clip(RoundedCornerShape(2.dp))
                .background(colors.fill),
            contentAlignment = Alignment.TopStart,
        ) {
            Box(
                modifier = Modifier
                    .fillMaxWidth(if (progress < 0) 0.15f else progress.coerceIn(0f, 1f))
                    .height(4.dp)
                    .clip(RoundedCornerShape(2.dp))
                    .background(colors.accent),
            )
        }
        if (progress >= 0) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 6.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // The weighted spacer pushes the label to the trailing edge.
                Spacer(Modifier.weight(1f))
                // toInt truncates, so 0.427 reads "42 %".
                IosText("${(progress * 100).toInt()} %", Ios.footnote, colors.secondaryLabel)
                Spacer(Modifier.width(2.dp))
            }
        }
    }
}
