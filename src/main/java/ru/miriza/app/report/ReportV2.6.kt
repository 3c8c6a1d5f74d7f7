package ru.miriza.app.report

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.miriza.app.ui.Ios
import ru.miriza.app.ui.IosBadge
import ru.miriza.app.ui.IosText

private val NoteText = cardText.copy(fontSize = 14.sp, lineHeight = 19.sp)
@Composable
private fun Item(text: String, teeth: String = "", note: String = "",
                          badge: String = "", badgeColor: Color = Ios.colors.secondaryLabel,
                          italic: Boolean = false, bold: Boolean = false,
                          number: Int? = null, badgeBelow: Boolean = false) {
    // A blank text hides the whole item, even when teeth, note or badge are set.
    if (text.isBlank()) return
    val cardTint = LocalCardTint.current  // берём цвет карточки из контекста
    val colors = Ios.colors
    // Teeth go before the text, e.g. teeth "21" and text "X" give "21 · X".
    val title = if (teeth.isNotBlank()) "$teeth · $text" else text
    // The badge shows in one place only: beside the title, or under it when badgeBelow is set.
    val badgeInline = badge.isNotBlank() && !badgeBelow
    val badgeBlock = badge.isNotBlank() && badgeBelow
    val st = if (italic) cardText.copy(fontStyle = FontStyle.Italic) else cardText
    // Null leaves the weight of the style unchanged.
    val fw = if (bold) FontWeight.SemiBold else null
    Row(Modifier.fillMaxWidth().padding(vertical = 4.dp), verticalAlignment = Alignment.Top) {
        // With a number the marker is a 20dp tinted circle; without one it is a 6dp dot pushed 8dp
        // down.
        if (number != null) {
            Box(Modifier.padding(top = 1.dp, end = 10.dp).size(20.dp)
                    .clip(CircleShape).background(cardTint.copy(alpha = 0.14f)),
                contentAlignment = Alignment.Center) {
                IosText(number.toString(), Ios.footnote, cardTint, fontWeight = FontWeight.SemiBold)
            }
        } else {
            Box(Modifier.padding(top = 8.dp, end = 10.dp).size(6.dp)
                    .clip(CircleShape).background(cardTint))
        }
        Column(Modifier.weight(1f)) {
            Row(Modifier.fillMaxWidth()) {
                // Weight lets the title wrap while the inline badge keeps its own width; the 8dp
                // gap applies only when that badge exists.
                IosText(title, st, modifier = Modifier.weight(1f).padding(
                    end = if (badgeInline) 8.dp else 0.dp), fontWeight = fw)
                if (badgeInline) Box(Modifier.padding(top = 1.dp)) { IosBadge(badge, badgeColor) }
            }
            if (badgeBlock) Box(Modifier.padding(top = 3.dp, bottom = 1.dp)) { IosBadge(badge, badgeColor) }
            if (note.isNotBlank()) IosText(note, NoteText, color = colors.secondaryLabel,
                modifier = Modifier.padding(top = 1.dp))
        }
    }
}
