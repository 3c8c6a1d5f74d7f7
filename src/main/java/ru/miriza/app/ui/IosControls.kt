/*
 * Draws iOS-style building blocks with Jetpack Compose: a stroked chevron, text and filled
 * buttons, grouped-list sections and hairline dividers. The clickable pieces pass their enabled
 * flag and onClick to iosClickable. Colours, text styles and shapes are read from Ios and
 * Ios.colors. IosSection runs its ColumnScope content inside a clipped card, so rows and
 * IosDivider calls placed there stack vertically on the cell background.
 */
package ru.miriza.app.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

@Composable
fun IosChevron(color: Color, flipped: Boolean, modifier: Modifier) {
    Canvas(modifier) {
        // Stroke width is 24% of the canvas width, and half of it is inset from the edges so the
        // round caps stay inside the bounds. For example, a 10px-wide canvas gives sw 2.4 and padX
        // 1.2.
        val sw = size.width * 0.24f
        val padX = sw / 2f
        // Unflipped, the tip sits at the right edge and the chevron points right. Flipped swaps
        // tip and base so it points left. With width 10, the tip is at 8.8 and the base at 1.2.
        val tipX = if (flipped) padX else size.width - padX
        val baseX = if (flipped) size.width - padX else padX
        // Two segments run from the top base corner to the tip at mid-height and back to the
        // bottom base corner.
        val path = Path().apply {
            moveTo(baseX, padX)
            lineTo(tipX, size.height / 2f)
            lineTo(baseX, size.height - padX)
        }
        drawPath(
            path, color,
            style = Stroke(width = sw, cap = StrokeCap.Round, join = StrokeJoin.Round)
        )
    }
}

/** Text button styled like iOS nav-bar / toolbar actions. */
@Composable
fun IosBarButton(
    text: String,
    enabled: Boolean = true,
    prominent: Boolean = false,
    color: Color = Ios.colors.accent,
    onClick: () -> Unit,
) {
    Text(
        text = text,
        style = if (prominent) Ios.headline else Ios.body,
        color = color,
        softWrap = false,
        maxLines = 1,
        modifier = Modifier
            .iosClickable(enabled, onClick)
            .padding(horizontal = 8.dp, vertical = 10.dp),
    )
}

/**
 * Grouped-inset-list section, iOS Settings style: optional uppercase header above a rounded
 * card, with optional footer text below.
 */
@Composable
fun IosSection(
    title: String? = null,
    footer: String? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    val c = Ios.colors
    Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp)) {
        // Without a title, a 20dp spacer keeps a gap above the card.
        if (title != null)
            IosText(
                title.uppercase(),
                Ios.footnote,
                c.secondaryLabel,
                Modifier.padding(start = 16.dp, top = 22.dp, bottom = 7.dp),
            )
        else Spacer(Modifier.height(20.dp))
        // Clipping before background makes the fill follow the rounded cellShape. The content rows
        // are clipped to that shape too.
        Column(Modifier.fillMaxWidth().clip(Ios.cellShape).background(c.cell)) { content() }
        if (footer != null)
            IosText(
                footer, Ios.footnote, c.secondaryLabel,
                Modifier.padding(start = 16.dp, end = 16.dp, top = 7.dp),
            )
    }
}

/** Hairline separator with a leading inset. */
@Composable
fun IosDivider(inset: Dp = 16.dp) {
    // Start padding comes before height and background, so the 0.5dp line begins at the inset
    // instead of the leading edge.
    Box(Modifier.fillMaxWidth().padding(start = inset).height(0.5.dp).background(Ios.colors.separator))
}

// The two button composables: a plain button and a tinted button. Both place a centred
// headline inside a clickable, clipped, filled box.
@Composable
fun IosButton(
    text: String,
    modifier: Modifier = Modifier,
    tint: Color = Ios.colors.accent,
    enabled: Boolean = true,
    onClick: () -> Unit
) {
    Box(
        modifier = modifier
            .fillMaxWidth()
            .height(50.dp)
            .clip(Ios.buttonShape)
            .background(tint)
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
