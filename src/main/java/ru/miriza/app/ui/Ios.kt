package ru.miriza.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.isUnspecified
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.layout
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp
import ru.miriza.app.R

// iOS visual language: flat grouped cells and hand-drawn controls instead of
// Material cards and buttons.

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
    gold           = Color(0xFFD99A06),
    isDark         = false,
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
    gold           = Color(0xFFFFC53D),
    isDark         = true,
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
    // titleLarge and titleMedium share one style. Typography slots not named here keep the
    // Material defaults.
    val typography = Typography(
        displaySmall = Ios.largeTitle, headlineSmall = Ios.title1,
        titleLarge = Ios.headline, titleMedium = Ios.headline,
        titleSmall = Ios.subhead, bodyLarge = Ios.body, bodyMedium = Ios.callout,
        bodySmall = Ios.footnote
    )
    // LocalIos is static, so a palette swap recomposes the whole content instead of tracking
    // readers. That is acceptable because it only changes with the system theme. It wraps
    // MaterialTheme so content sees both.
    CompositionLocalProvider(LocalIos provides base) {
        MaterialTheme(colorScheme = scheme, typography = typography, content = content)
    }
}

// Opaque press tint for highlighted rows (light: systemGray5, dark: systemGray3).
private val IosPress: Color
    @Composable get() = if (Ios.colors.isDark) Color(0xFF48484A) else Color(0xFFE5E5EA)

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
    weight: FontWeight? = null,
    fontSize: TextUnit = TextUnit.Unspecified,
) {
    // Ellipsis only takes effect when maxLines is lowered; a null weight and an Unspecified
    // fontSize fall back to the style.
    Text(text, modifier = modifier, color = color, style = style, fontWeight = weight, fontSize = fontSize,
        maxLines = maxLines, overflow = TextOverflow.Ellipsis)
}

// iOS grouped/inset cell surface. rounding=false gives a square edge-to-edge panel;
// bgTint / borderTint override the cell fill and the hairline border.
@Composable
fun Modifier.iosCard(rounding: Boolean = true, bgTint: Color = Color.Unspecified,
                     borderTint: Color = Color.Unspecified): Modifier {
    val c = Ios.colors
    // Opaque grey, drawn at 30% as the middle layer.
    val panel = if (c.isDark) Color(0xFF4E4E52) else Color(0xFFC7C7CC)
    val fill = if (bgTint.isUnspecified) c.cell else bgTint
    val sep = if (borderTint.isUnspecified) c.separator else borderTint
    val roundedClip = if (rounding) Modifier.composed { clip(Ios.cellShape) } else Modifier
    // Backgrounds draw in chain order, each over the previous one. An opaque fill or bgTint
    // therefore hides the 30% panel layer, which only shows through a translucent bgTint. Each
    // clip keeps the following layers inside the 12 dp corners.
    return this.then(roundedClip)
        .background(fill)
        .then(roundedClip)
        .background(panel.copy(alpha = 0.30f))
        .then(roundedClip)
        .background(if (bgTint.isUnspecified) fill else bgTint)
        .border(0.5.dp, sep, Ios.cellShape)
}

/**
 * Screen scaffold with a fixed 44dp navbar and a body that fills the remaining height. The title
 * appears either inline in the bar or as a large heading in the body, never both; [backLabel] is
 * the back button's label, and [contentPadding] leaves 16dp below the content.
 */
@Composable
fun IosScreen(
    title: String,
    backLabel: String? = null,
    onBack: (() -> Unit)? = null,
    largeTitle: Boolean = true,
    trailing: @Composable (RowScope.() -> Unit) = {},
    scrollable: Boolean = true,
    contentPadding: Boolean = true,
    content: @Composable ColumnScope.() -> Unit
) {
    val c = Ios.colors
    Column(Modifier.fillMaxSize().background(c.background)) {
        // navbar
        Box(Modifier.fillMaxWidth().height(44.dp).padding(horizontal = 8.dp)) {
            // small inline title for non-large nav
            if (!largeTitle && title.isNotEmpty()) {
                // 96dp on each side keeps the centred title clear of the back button and trailing
                // actions.
                IosText(title, Ios.headline, modifier = Modifier.align(Alignment.Center).padding(horizontal = 96.dp), maxLines = 1)
            }
            // backLabel alone shows nothing; the button appears only when onBack is set.
            if (onBack != null) {
                Row(
                    Modifier.align(Alignment.CenterStart).iosClickable(onClick = onBack).padding(horizontal = 8.dp, vertical = 8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    IosChevron(color = c.accent, flipped = true, modifier = Modifier.size(12.dp, 21.dp))
                    Spacer(Modifier.width(6.dp))
                    Text(backLabel ?: "Назад", color = c.accent, softWrap = false, maxLines = 1, style = Ios.body)
                }
            }
            Row(
                Modifier.align(Alignment.CenterEnd),
                horizontalArrangement = Arrangement.End,
                verticalAlignment = Alignment.CenterVertically
            ) { trailing() }
        }
        // weight(1f) bounds the body to the height left under the navbar, which verticalScroll
        // needs.
        val bodyModifier = Modifier.fillMaxWidth().weight(1f).hideKeyboardOnSwipeDown()
            .let { if (scrollable) it.verticalScroll(rememberScrollState()) else it }
            .let { if (contentPadding) it.padding(bottom = 16.dp) else it }
        Column(bodyModifier) {
            // The large title sits inside the scrolled column, so it scrolls away with the
            // content.
            if (largeTitle) {
                IosText(title, Ios.largeTitle, modifier = Modifier.padding(start = 16.dp, end = 16.dp, top = 2.dp, bottom = 8.dp), maxLines = 2)
            }
            content()
        }
    }
}

/**
 * iPhone-style interface layer: iOS palette and iOS text styles through [TrueVoiceTheme].
 */
object Ios {
    val accent = Color(0xFFFF7E47)            // orange accent
    val accentContainer = Color(0xFFFFE0CC)

    // light-mode warm tokens
    val bg = Color(0xFFFFF1E5)
    val surface = Color(0xFFFFFFFF)
    val surfaceVariant = Color(0xFFFFE3CE)
    val label = Color(0xFF1B1613)
    val dim = Color(0xFF4A3A31)
    val fill = Color(0xFFFFD6BC)
    val green = Color(0xFF0E8A60)
    val red = Color(0xFFC7362D)
    val yellow = Color(0xFFB8860B)

    /** iOS palette for the current theme. */
    val colors: IosColors
        /**
         * The getter is composable, so the palette can only be read from composable code, and it
         * follows whichever palette the nearest TrueVoiceTheme provides.
         */
        @Composable get() = LocalIos.current

    // type — line-height derived from each style's own font size (×1.2)
    private fun iosT(size: Int, weight: FontWeight, spacing: Float = 0f) = TextStyle(
        fontSize = size.sp,
        fontWeight = weight,
        letterSpacing = spacing.sp,
        lineHeight = (size * 1.2f).sp
    )
    /**
     * For example, 34 sp gives a line height of 34 × 1.2 = 40.8 sp.
     */
    val largeTitle = iosT(34, FontWeight.Bold, -0.4f)
    val title1 = iosT(28, FontWeight.Bold)
    val title2 = iosT(22, FontWeight.Bold)
    val title3 = iosT(20, FontWeight.SemiBold)
    val headline = iosT(17, FontWeight.SemiBold, -0.2f)
    val body = iosT(16, FontWeight.Normal, -0.2f)
    val callout = iosT(15, FontWeight.Normal, -0.2f)
    val subhead = iosT(14, FontWeight.Normal, -0.1f)
    val footnote = iosT(12, FontWeight.Normal)
    val caption = iosT(11, FontWeight.Normal)

    /** Rounded shapes of a grouped section and of a filled button. */
    val cellShape = RoundedCornerShape(12.dp)
    val buttonShape = RoundedCornerShape(12.dp)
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

/** Display face of [IosTextStyles] (res/font/oswald.ttf). */
val Oswald = FontFamily(Font(R.font.oswald))

/** Text face of [IosTextStyles] (res/font/inter.ttf). */
val Inter = FontFamily(Font(R.font.inter))

// Style keys in the order of the spec list that IosTextStyles takes.
private val specKeys = listOf(
    "largeTitle", "display.xl", "display.m", "title.xl", "title.m", "title.caption", "headline.m",
    "body.m", "subhead.m", "subhead.r", "caption.m", "caption.r", "caption.s", "footnote.r",
)

/** The spec of [key] from [styles] as a glowless style in [family]. */
fun specStyle(styles: List<IosSpecStyle>, key: String, family: FontFamily): TextStyle =
    glowlessStyle(styles[specKeys.indexOf(key)]).copy(fontFamily = family)

/**
 * Grouped-list cell: optional leading slot, label with optional subtitle, optional trailing
 * value and slot, and a chevron shown only for clickable cells.
 */
@Composable
fun IosRow(
    label: String,
    subtitle: String? = null,
    value: String? = null,
    labelColor: Color = Ios.colors.label,
    valueColor: Color = Ios.colors.secondaryLabel,
    showChevron: Boolean = true,
    leading: (@Composable () -> Unit)? = null,
    trailing: @Composable RowScope.() -> Unit = IosComposables.emptyRowLambda,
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
            IosText(label, color = labelColor, maxLines = 2)
            // A blank subtitle is treated like null and takes no space.
            if (!subtitle.isNullOrBlank()) {
                IosText(subtitle, style = Ios.subhead, color = c.secondaryLabel, maxLines = 2)
            }
        }
        if (!value.isNullOrBlank()) {
            Spacer(Modifier.width(8.dp))
            // Measured before the weighted title column, so it gets at most half the width left:
            // the title keeps its share and a long value is cut with an ellipsis.
            IosText(value, color = valueColor, maxLines = 1, modifier = Modifier.layout { m, cs ->
                val p = m.measure(cs.copy(maxWidth = cs.maxWidth / 2)); layout(p.width, p.height) { p.place(0, 0) }
            })
        }
        trailing()
        // The chevron needs both the flag and a click handler. A row that is not clickable never
        // shows one.
        if (showChevron && onClick != null) {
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
        // Each gesture is watched passively, so children still receive every touch.
        awaitEachGesture { awaitSwipeDownToHide(threshold, focus) }
    }
}

@Composable
fun IosField(value: String,
    onValueChange: (String) -> Unit,
    placeholder: String,
    modifier: Modifier = Modifier,
    singleLine: Boolean = true,
    minHeight: Dp = 44.dp,
    keyboard: KeyboardOptions = KeyboardOptions.Default,
    enabled: Boolean = true,
    transformation: VisualTransformation = VisualTransformation.None,
) {
    val c = Ios.colors
    // The padding is applied after heightIn, so minHeight includes it. With the default 44dp and
    // 11dp top and bottom, 22dp is left for the text.
    Box(
        modifier
            .fillMaxWidth()
            .heightIn(min = minHeight)
            .padding(horizontal = 16.dp, vertical = 11.dp),
        contentAlignment = Alignment.TopStart
    ) {
        // The placeholder is drawn first and shares the TopStart corner, so it sits under the
        // field's text and the field stays on top to take touches.
        if (value.isEmpty()) IosText(placeholder, color = c.tertiaryLabel)
        BasicTextField(value, onValueChange,
            Modifier.fillMaxWidth(), enabled = enabled,
            textStyle = Ios.body.copy(color = if (enabled) c.label else c.secondaryLabel),
            keyboardOptions = keyboard, singleLine = singleLine,
            visualTransformation = transformation,
            cursorBrush = SolidColor(c.accent))
    }
}

/** Однострочное поле поиска с кнопкой очистки, видимой при непустом значении. */
@Composable
fun IosSearchField(value: String, onValueChange: (String) -> Unit,
                   placeholder: String = "Поиск") {
    val c = Ios.colors
    // The outer 16dp padding comes before clip and background, so the grey fill is inset from the
    // edges. The 8dp after them pads inside the fill.
    Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp).height(36.dp)
        .clip(RoundedCornerShape(10.dp)).background(c.fill).padding(horizontal = 8.dp),
        verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
        IosText("⌕", color = c.secondaryLabel, style = TextStyle(fontSize = 18.sp))
        Spacer(Modifier.width(6.dp))
        // The weight gives the field all width left over, keeping the clear button at the end.
        Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
            if (value.isEmpty()) IosText(placeholder, color = c.secondaryLabel, maxLines = 1)
            BasicTextField(value, onValueChange, Modifier.fillMaxWidth(),
                textStyle = Ios.body.copy(color = c.label), singleLine = true,
                cursorBrush = SolidColor(c.accent))
        }
        if (value.isNotEmpty())
            // Clickable comes before padding, so the 6dp around the glyph is part of the tap area.
            IosText("✕", color = c.secondaryLabel, style = Ios.footnote,
                modifier = Modifier.iosClickable(onClick = remember(onValueChange) { { onValueChange("") } })
                    .padding(6.dp))
    }
}

/** Compact iOS-style alert dialog: title, message and a row of actions. */
@Composable
fun IosAlert(
    title: String, message: String, confirmLabel: String, destructive: Boolean = true,
    onConfirm: () -> Unit, onDismiss: () -> Unit, cancel: String? = "Отмена",
) {
    val c = Ios.colors
    androidx.compose.ui.window.Dialog(onDismissRequest = onDismiss) {
        // The alert background is picked only from isDark and does not use the palette's card
        // color.
        Column(
            Modifier
                .width(270.dp)
                .clip(RoundedCornerShape(14.dp))
                .background(if (c.isDark) Color(0xFF2C2C2E) else Color(0xFFF2F2F2)),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            IosText(title, Ios.headline, modifier = Modifier.padding(start = 16.dp, top = 19.dp, end = 16.dp))
            IosText(message, Ios.footnote,
                modifier = Modifier.padding(start = 16.dp, top = 4.dp, end = 16.dp, bottom = 19.dp))
            Box(Modifier.fillMaxWidth().height(0.5.dp).background(c.separator))
            // The action row has a fixed 44 dp height, and each cell fills it completely, so the
            // whole cell is tappable.
            Row(Modifier.fillMaxWidth().height(44.dp), verticalAlignment = Alignment.Top) {
                // Cancel cell is shown only when a cancel label is given
                if (cancel != null) {
                    Box(Modifier.weight(1f).fillMaxSize().iosCellClickable(onDismiss),
                        contentAlignment = Alignment.Center) {
                        IosText(cancel, color = c.accent)
                    }
                    // The divider exists only alongside the cancel cell; when cancel is null, the
                    // confirm cell takes the whole row width.
                    Box(Modifier.width(0.5.dp).fillMaxSize().background(c.separator))
                }
                // The confirm cell calls onDismiss before onConfirm, so the dialog is asked to
                // close first and both callbacks run on every confirm tap.
                Box(Modifier.weight(1f).fillMaxSize().iosCellClickable { onDismiss(); onConfirm() },
                    contentAlignment = Alignment.Center) {
                    IosText(confirmLabel, Ios.headline, color = if (destructive) c.red else c.accent)
                }
            }
        }
    }
}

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
