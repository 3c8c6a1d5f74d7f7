package ru.miriza.app.ui

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.input.pointer.positionChange
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp

/**
 * iPhone-style interface layer: iOS palette and iOS text styles through [IosTheme].
 */
object Ios {
    /** iOS palette for the current theme. */
    val colors: IosColors
        /**
         * The getter is composable, so the palette can only be read from composable code.
         */
        @Composable get() = IosTheme.colors

    /** iOS text styles. */
    val large: TextStyle get() = IosTheme.styles.largeTitle
    val title: TextStyle get() = IosTheme.styles.title
    val headline: TextStyle get() = IosTheme.styles.headline
    val body: TextStyle get() = IosTheme.styles.body
    val subhead: TextStyle get() = IosTheme.styles.subhead
    val caption: TextStyle get() = IosTheme.styles.caption
    val caption2: TextStyle get() = IosTheme.styles.caption2
    val footnote: TextStyle get() = IosTheme.styles.footnote
}

// Fixed functional accents, not re-themed.
val SyncAccent = Color(0xFF34C759)
val AsrAccent = Color(0xFFFF9500)
val TranslateAccent = Color(0xFF007AFF)
val TranslateAccentDark = Color(0xFF2C7BE5)

// Translation service glyph tints.
val GoogleBlue = Color(0xFF4285F4)
val MicBlue = Color(0xFF0A55CC)

// Indigo accent for light and dark themes.
val AsrIndigo = Color(0xFF5856D6)
val AsrIndigoDark = Color(0xFF5E5CE6)

/** Спек-вес iOS (.light/.regular/...) → TextStyle, с погашением фонового свечения. */
fun glowlessStyle(spec: IosSpecStyle): TextStyle = TextStyle(
    fontSize = spec.size,
    fontWeight = spec.weight,
    lineHeight = 1.2.em,
    letterSpacing = 0.sp,
    shadow = Shadow(
        color = Color.Transparent,
        offset = Offset.Zero,
        blurRadius = 0f,
    ),
)

/** Палитра iOS. */
data class IosColors(
    val background: Color,
    val groupedBackground: Color,
    val secondaryGroupedBackground: Color,
    val label: Color,
    val secondaryLabel: Color,
    val tertiaryLabel: Color,
    val separator: Color,
    val fill: Color,
    val tint: Color,
    val green: Color,
)

val IosLight = IosColors(
    background = Color(0xFFFFFFFF),
    groupedBackground = Color(0xFFF2F2F7),
    secondaryGroupedBackground = Color(0xFFFFFFFF),
    label = Color(0xFF1A1A1A),
    secondaryLabel = Color(0xFF3C3C43).copy(alpha = 0.60f),
    tertiaryLabel = Color(0xFF3C3C43).copy(alpha = 0.30f),
    separator = Color(0xFF3C3C43).copy(alpha = 0.20f),
    fill = Color(0xFF767680).copy(alpha = 0.12f),
    tint = Color(0xFF007AFF),
    green = Color(0xFF34C759),
)

val IosDark = IosColors(
    background = Color(0xFF000000),
    groupedBackground = Color(0xFF000000),
    secondaryGroupedBackground = Color(0xFF1C1C1E),
    label = Color(0xFFFFFFFF),
    secondaryLabel = Color(0xFFEBEBF5).copy(alpha = 0.60f),
    tertiaryLabel = Color(0xFFEBEBF5).copy(alpha = 0.30f),
    separator = Color(0xFF545458).copy(alpha = 0.65f),
    fill = Color(0xFF787880).copy(alpha = 0.20f),
    tint = Color(0xFF0A84FF),
    green = Color(0xFF30D158),
)

/**
 * iOS text scale mapped to Oswald (display sizes) and Inter.
 */
class IosTextStyles(styles: List<IosSpecStyle>) {
    // Size and weight per style key.
    val largeTitle = specStyle(styles, "largeTitle", Oswald)
    val displayXL = specStyle(styles, "display.xl", Oswald)
    val display = specStyle(styles, "display.m", Oswald)
    val titleXL = specStyle(styles, "title.xl", Oswald)
    val title = specStyle(styles, "title.m", Oswald)
    val titleCaption = specStyle(styles, "title.caption", Oswald)
    val headline = specStyle(styles, "headline.m", Inter)
    val body = specStyle(styles, "body.m", Inter)
    val subhead = specStyle(styles, "subhead.m", Inter)
    val subheadRegular = specStyle(styles, "subhead.r", Inter)
    val caption = specStyle(styles, "caption.m", Inter)
    val captionRegular = specStyle(styles, "caption.r", Inter)
    val caption2 = specStyle(styles, "caption.s", Inter)
    val footnote = specStyle(styles, "footnote.r", Inter)
}

class IosSpecStyle(val size: TextUnit, val weight: FontWeight)

/**
 * Grouped-list cell: optional leading slot, title with optional subtitle, optional trailing
 * value and a chevron shown only for clickable cells.
 */
@Composable
fun IosRow(
    title: String,
    subtitle: String? = null,
    value: String? = null,
    titleColor: Color = Ios.colors.label,
    valueColor: Color = Ios.colors.secondaryLabel,
    chevron: Boolean = true,
    leading: (@Composable () -> Unit)? = null,
    onClick: (() -> Unit)? = null,
) {
    val c = Ios.colors
    /**
     * 44dp is the minimum row height, so short single-line rows keep a usable tap target.
     */
    var rowModifier = Modifier.fillMaxWidth().heightIn(min = 44.dp)
    /**
     * Clickable is added before padding, so the whole cell, padding included, responds to taps.
     */
    if (onClick != null) {
        rowModifier = rowModifier.iosCellClickable(onClick)
    }
    Row(
        modifier = rowModifier.padding(horizontal = 16.dp, vertical = 11.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (leading != null) {
            leading()
            Spacer(Modifier.width(12.dp))
        }
        // Weight 1 gives the text column all the width left over, which keeps the value and
        // chevron at the trailing edge.
        Column(Modifier.weight(1f)) {
            IosText(title, color = titleColor, maxLines = 2)
            // A blank subtitle is treated like null and takes no space.
            if (!subtitle.isNullOrBlank()) {
                IosText(subtitle, style = Ios.subhead, color = c.secondaryLabel, maxLines = 2)
            }
        }
        if (!value.isNullOrBlank()) {
            Spacer(Modifier.width(8.dp))
            IosText(value, color = valueColor, maxLines = 1)
        }
        // The chevron needs both the flag and a click handler. A row that is not clickable never
        // shows one.
        if (chevron && onClick != null) {
            Spacer(Modifier.width(8.dp))
            IosChevron(c.tertiaryLabel, false, Modifier.size(width = 8.dp, height = 13.dp))
        }
    }
}

/** Renders [items] with [row], separated by dividers inset by [inset]. */
@Composable
fun <T> IosRows(
    items: List<T>,
    inset: Dp = 16.dp,
    row: @Composable (T) -> Unit,
) {
    items.forEachIndexed { index, item ->
        if (index > 0) {
            IosDivider(inset)
        }
        row(item)
    }
}

/** Clears focus (hiding the keyboard) once a pointer drags down past 24dp. */
@Composable
private fun Modifier.hideKeyboardOnSwipeDown(): Modifier {
    val focus = LocalFocusManager.current
    // The key is Unit, so the block is never restarted and keeps the focus manager captured when
    // it first ran.
    return pointerInput(Unit) {
        // Converted once per pointer block. At density 2.0, 24dp is 48px.
        val threshold = 24.dp.toPx()
        awaitEachGesture {
            // Unconsumed is not required, so the swipe is still seen when a child such as a
            // scrollable or text field has already consumed the down.
            val down = awaitFirstDown(requireUnconsumed = false)
            var dragged = 0f
            do {
                val event = awaitPointerEvent()
                // The gesture follows only the pointer that went down first; if that pointer is
                // missing from an event, tracking stops without clearing focus.
                val change = event.changes.firstOrNull { it.id == down.id } ?: break
                // Positive y is downward, so an upward move subtracts. With moves of +30px and
                // then -10px the total is 20px.
                dragged += change.positionChange().y
                // The check is strictly greater, so a drag of exactly the threshold does not hide
                // the keyboard.
                if (dragged > threshold) {
                    focus.clearFocus()
                    // Leaving the loop clears focus at most once per gesture. Later moves are
                    // ignored until the next down.
                    break
                }
            } while (change.pressed)
        }
    }
}
