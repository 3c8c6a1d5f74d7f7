package ru.miriza.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// iOS look-alike UI components.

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

    // current light/dark palette provided by IosTheme
    val colors: IosColors
        /**
         * This can only be read inside composition and follows whichever palette the nearest
         * IosTheme provides.
         */
        @Composable get() = LocalIosColors.current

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
    val headline = iosT(17, FontWeight.SemiBold, -0.2f)
    val body = iosT(16, FontWeight.Normal, -0.2f)
    val callout = iosT(15, FontWeight.Normal, -0.2f)
    val subhead = iosT(14, FontWeight.Normal, -0.1f)
    val footnote = iosT(12, FontWeight.Normal)
}

/** Light/dark color tokens. */
data class IosColors(
    val bg: Color, val card: Color, val label: Color,
    val sec: Color, val fill: Color, val separator: Color, val accent: Color,
    val red: Color, val isDark: Boolean,
)

val LightColors = IosColors(
    bg = Color(0xFFFBF0E4),
    card = Color(0xFFFFFFFF),
    label = Color(0xFF2A201A),
    sec = Color(0xFF8A7466),
    fill = Color(0xFFF4DCC8),
    separator = Color(0xFFE6C9B2),
    accent = Ios.accent,
    red = Ios.red,
    isDark = false,
)

/**
 * The 0x99 alpha on sec is 153/255, about 60% opacity, so secondary text blends with the card
 * behind it.
 */
val DarkColors = IosColors(
    bg = Color(0xFF000000),
    card = Color(0xFF1C1C1E),
    label = Color(0xFFFFFFFF),
    sec = Color(0x99EBEBF5),
    fill = Color(0xFF48484A),
    separator = Color(0xFF38383A),
    accent = Ios.accent,
    red = Color(0xFFFF453A),
    isDark = true,
)

/**
 * The default applies when no IosTheme is above, so Ios.colors then yields the light palette
 * rather than failing.
 */
val LocalIosColors = compositionLocalOf { LightColors }

@Composable
fun IosTheme(dark: Boolean, content: @Composable () -> Unit) {
    val colors = if (dark) DarkColors else LightColors
    // Material color scheme mapped to the iOS tokens.
    val cs = if (dark)
        // Text on the accent is black in dark mode and white in light mode. The light scheme's
        // primary container takes its colors from the Ios object rather than from LightColors.
        darkColorScheme(primary = colors.accent, onPrimary = Color.Black,
            primaryContainer = colors.fill, onPrimaryContainer = colors.label,
            background = colors.bg, onBackground = colors.label,
            surface = colors.card, onSurface = colors.label, surfaceVariant = colors.fill,
            onSurfaceVariant = colors.sec, outline = colors.separator)
    else lightColorScheme(
        primary = colors.accent, onPrimary = Color.White,
        primaryContainer = Ios.accentContainer, onPrimaryContainer = Ios.label,
        background = colors.bg, onBackground = colors.label,
        surface = colors.card, onSurface = colors.label, surfaceVariant = colors.fill,
        onSurfaceVariant = colors.sec, outline = colors.separator
    )
    // titleLarge and titleMedium share one style. Typography slots not named here keep the
    // Material defaults.
    val typo = Typography(
        displaySmall = Ios.largeTitle, headlineSmall = Ios.title1,
        titleLarge = Ios.headline, titleMedium = Ios.headline,
        titleSmall = Ios.subhead, bodyLarge = Ios.body, bodyMedium = Ios.callout,
        bodySmall = Ios.footnote
    )
    // The palette is provided outside MaterialTheme, so content sees the same light/dark choice
    // through both Ios.colors and MaterialTheme.
    CompositionLocalProvider(LocalIosColors provides colors) {
        MaterialTheme(colorScheme = cs, typography = typo, content = content)
    }
}

/** Compact iOS-style alert dialog: title, message and a row of actions. */
@Composable
fun IosAlert(
    title: String, message: String, confirm: String, destructive: Boolean = true,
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
                    IosText(confirm, Ios.headline, color = if (destructive) c.red else c.accent)
                }
            }
        }
    }
}
