package ru.miriza.app.report

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.serialization.json.JsonObject
import ru.miriza.app.ui.Ios
import ru.miriza.app.ui.IosText

// Draws one row per event with a dot, connecting line segments and the event texts.
@Composable
private fun Timeline(list: List<JsonObject>) {
    val tint = localCardTint.current
    val line = tint.copy(alpha = 0.35f)
    Column(Modifier.fillMaxWidth().padding(top = 4.dp)) {
        list.forEachIndexed { i, e ->
            Row(Modifier.fillMaxWidth().height(IntrinsicSize.Min)) {
                // The row's intrinsic min height lets this rail fill the text column's height, so
                // the lower segment spans the whole gap to the next event.
                Box(Modifier.width(16.dp).fillMaxHeight()) {
                    // Both segments meet at 10dp, the dot's centre (5dp top padding plus half of
                    // 10dp). The first row has no segment above and the last none below.
                    if (i > 0) Box(Modifier.align(Alignment.TopCenter).width(2.dp).height(10.dp).background(line))
                    if (i < list.lastIndex) Box(Modifier.align(Alignment.TopCenter).padding(top = 10.dp).width(2.dp).fillMaxHeight().background(line))
                    // Drawn last so the dot covers the segment ends.
                    Box(Modifier.align(Alignment.TopCenter).padding(top = 5.dp).size(10.dp).clip(CircleShape).background(tint))
                }
                Column(Modifier.weight(1f).padding(start = 10.dp, bottom = if (i < list.lastIndex) 12.dp else 0.dp)) {
                    // A blank or missing "when" shows a placeholder instead of an empty line.
                    val date = txt(e, "when").ifBlank { "дата не уточнена" }
                    IosText(date, Ios.footnote, tint, weight = FontWeight.SemiBold)
                    IosText(txt(e, "event"), cardText)
                }
            }
        }
    }
}
