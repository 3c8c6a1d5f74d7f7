package ru.miriza.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Screen scaffold with a fixed 44dp navbar and a body that fills the remaining height. The title
 * appears either inline in the bar or as a large heading in the body, never both.
 */
@Composable
fun IosScreen(
    title: String,
    backLabel: String? = null,
    onBack: (() -> Unit)? = null,
    largeTitle: Boolean = true,
    trailing: @Composable (RowScope.() -> Unit) = {},
    scrollable: Boolean = true,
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
