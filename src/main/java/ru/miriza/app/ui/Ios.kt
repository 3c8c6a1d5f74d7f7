package ru.miriza.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.isUnspecified
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp

// iOS visual language: flat grouped cells and hand-drawn controls instead of
// Material cards and buttons.

internal data class IosColors(
    val background: Color,  // page behind cells
    val cell: Color,        // cell surface
    val fill: Color,        // pill / hit feedback / active bg
    val label: Color,
    val secondaryLabel: Color,
    val tertiaryLabel: Color,
    val separator: Color,   // hairline between cells
    val accent: Color,      // tint
    val red: Color,
    val green: Color,
    val orange: Color,
    val yellow: Color,
    val dark: Boolean,
)

/**
 * Colors are ARGB, so the leading byte is alpha: 0x1F is 31/255 ≈ 0.12 and 0x99 is 153/255 = 0.60,
 * matching the rgba notes.
 */
private val LightIos = IosColors(
    background     = Color(0xFFF2F2F7), // systemGroupedBackground
    cell           = Color(0xFFFFFFFF),
    fill           = Color(0x1F767680), // rgba(118,118,128,0.12)
    label          = Color(0xFF000000),
    secondaryLabel = Color(0x993C3C43), // rgba(60,60,67,0.60)
    tertiaryLabel  = Color(0x4D3C3C43), // rgba(60,60,67,0.30)
    separator      = Color(0x4A3C3C43), // rgba(60,60,67,0.29)
    accent         = Color(0xFF0E7C7B),
    red            = Color(0xFFFF3B30),
    green          = Color(0xFF34C759),
    orange         = Color(0xFFFF9500),
    yellow         = Color(0xFFD99A06),
    dark           = false,
)

/**
 * Same ARGB layout here; the separator's 0xA6 is 166/255 ≈ 0.65.
 */
private val DarkIos = IosColors(
    background     = Color(0xFF000000),
    cell           = Color(0xFF1C1C1E),
    fill           = Color(0x3D767680), // rgba(118,118,128,0.24)
    label          = Color(0xFFFFFFFF),
    secondaryLabel = Color(0x99EBEBF5),
    tertiaryLabel  = Color(0x4DEBEBF5),
    separator      = Color(0xA6545458), // rgba(84,84,88,0.65)
    accent         = Color(0xFF40C8C0),
    red            = Color(0xFFFF453A),
    green          = Color(0xFF30D158),
    orange         = Color(0xFFFF9F0A),
    yellow         = Color(0xFFFFC53D),
    dark           = true,
)

// Current iOS palette; defaults to the light one outside TrueVoiceTheme.
internal val LocalIos = staticCompositionLocalOf { LightIos }

@Composable
fun TrueVoiceTheme(content: @Composable () -> Unit) {
    // Read from the system configuration, so the palette follows a system theme switch.
    val dark = isSystemInDarkTheme()
    val base = if (dark) DarkIos else LightIos
    // Mirror the tokens into M3 roles for any stock MD composable that may still
    // surface; our hand-drawn UI reads LocalIos.
    val scheme = if (dark) darkColorScheme(
        primary = base.accent, background = base.background, surface = base.cell,
        error = base.red,
    ) else lightColorScheme(
        primary = base.accent, background = base.background, surface = base.cell,
        error = base.red,
    )
    // LocalIos is static, so a palette swap recomposes the whole content instead of tracking
    // readers. That is acceptable because it only changes with the system theme. It wraps
    // MaterialTheme so content sees both.
    CompositionLocalProvider(LocalIos provides base) {
        MaterialTheme(colorScheme = scheme, content = content)
    }
}

// Opaque press tint for highlighted rows (light: systemGray5, dark: systemGray3).
private val IosPress: Color
    @Composable get() = if (Ios.colors.dark) Color(0xFF48484A) else Color(0xFFE5E5EA)

// Press feedback: dims the whole element while held, and further when disabled.
@Composable
fun Modifier.iosClickable(enabled: Boolean = true, onClick: () -> Unit): Modifier {
    // Remembered so the same source survives recomposition; the pressed state is only observed
    // because clickable is given this exact source.
    val interaction = remember { MutableInteractionSource() }
    val pressed by interaction.collectIsPressedAsState()
    // With indication null, alpha is the only feedback. Disabled wins over pressed, so a disabled
    // element stays at 0.35 even while touched.
    return this
        .clickable(interactionSource = interaction, indication = null, enabled = enabled, onClick = onClick)
        .alpha(if (!enabled) 0.35f else if (pressed) 0.55f else 1f)
}

// iOS list-cell press feedback: the row glyph/text stay full opacity; only the
// cell background tints to the system fill while held.
@Composable
fun Modifier.iosCellClickable(onClick: () -> Unit): Modifier {
    val interaction = remember { MutableInteractionSource() }
    val pressed by interaction.collectIsPressedAsState()
    val c = Ios.colors
    // The tint sits outside clickable, so it fills the same bounds as the touch target; this cell
    // has no disabled state.
    return this
        .background(if (pressed) c.fill else Color.Transparent)
        .clickable(interactionSource = interaction, indication = null, onClick = onClick)
}

@Composable
fun IosText(
    text: String,
    style: TextStyle = Ios.body,
    color: Color = Ios.colors.label,
    modifier: Modifier = Modifier,
    maxLines: Int = Int.MAX_VALUE,
    fontWeight: FontWeight? = null,
    fontSize: TextUnit = TextUnit.Unspecified,
) {
    // Ellipsis only takes effect when maxLines is lowered; a null fontWeight and an Unspecified
    // fontSize fall back to the style.
    Text(text, modifier = modifier, color = color, style = style, fontWeight = fontWeight, fontSize = fontSize,
        maxLines = maxLines, overflow = TextOverflow.Ellipsis)
}

// iOS grouped/inset cell surface. rounding=false gives a square edge-to-edge panel;
// bgTint / borderTint override the cell fill and the hairline border.
@Composable
fun Modifier.iosCard(rounding: Boolean = true, bgTint: Color = Color.Unspecified,
                     borderTint: Color = Color.Unspecified): Modifier {
    val c = Ios.colors
    // Opaque grey, drawn at 30% as the middle layer.
    val panel = if (c.dark) Color(0xFF4E4E52) else Color(0xFFC7C7CC)
    val fill = if (bgTint.isUnspecified) c.cell else bgTint
    val sep = if (borderTint.isUnspecified) c.separator else borderTint
    val size = if (rounding) Modifier.composed { clip(RoundedCornerShape(12.dp)) } else Modifier
    // Backgrounds draw in chain order, each over the previous one. An opaque fill or bgTint
    // therefore hides the 30% panel layer, which only shows through a translucent bgTint. Each
    // clip keeps the following layers inside the 12 dp corners.
    return this.then(size)
        .background(fill)
        .then(if (rounding) Modifier.composed { clip(RoundedCornerShape(12.dp)) } else Modifier)
        .background(panel.copy(alpha = 0.30f))
        .then(if (rounding) Modifier.composed { clip(RoundedCornerShape(12.dp)) } else Modifier)
        .background(if (bgTint.isUnspecified) fill else bgTint)
        .border(0.5.dp, sep, RoundedCornerShape(12.dp))
}
