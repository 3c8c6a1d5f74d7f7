/*
 * Renders one transcript row for a lazy list: given an index, it looks up the AiLine in items,
 * tints the row when its id equals highlight, and places a fixed-width column of timecode and role
 * title beside the line's text. roleColor chooses the role label colour from the shared IosColors
 * palette.
 */
package ru.miriza.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import ru.miriza.app.core.AiLine
import ru.miriza.app.data.timecode
import ru.miriza.app.pipeline.ROLE_DOCTOR
import ru.miriza.app.pipeline.ROLE_PATIENT
import ru.miriza.app.pipeline.roleTitle
import ru.miriza.app.report.CardText

internal class TranscriptItemContent(
    private val items: List<AiLine>,
    private val highlight: Int?,
    private val colors: IosColors,
) {

    // ── Item content ───────────────────────────────────────────────────
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items, since List indexing throws for any other value.
        val line = items[index]
        // The line whose id matches the highlight gets a gold-tinted background
        val highlighted = line.id == highlight
        // Modifier order matters: the first padding leaves a gap outside the rounded clip between
        // rows, and the padding after background insets the content inside the tinted area.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 2.dp)
                .clip(RoundedCornerShape(10.dp))
                .background(if (highlighted) colors.gold.copy(alpha = 0.18f) else colors.cell)
                .padding(horizontal = 12.dp, vertical = 8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // The fixed 64 dp width keeps every row's text column starting at the same x, and
            // maxLines = 1 stops long labels from wrapping.
            Column(modifier = Modifier.width(64.dp)) {
                IosText(
                    timecode(line.start),
                    Ios.caption,
                    colors.secondaryLabel,
                    maxLines = 1,
                )
                IosText(
                    roleTitle(line.role),
                    Ios.caption,
                    roleColor(line.role),
                    maxLines = 1,
                    weight = FontWeight.SemiBold,
                )
            }
            // weight(1f) gives the text all width left after the 64 dp column, so it wraps there.
            IosText(
                line.text,
                CardText,
                modifier = Modifier.weight(1f),
            )
        }
    }

    /** Цвет подписи роли: врач — акцент, пациент — зелёный, прочие — вторичный. */
    private fun roleColor(role: String): Color = when (role) {
        ROLE_DOCTOR -> colors.accent
        ROLE_PATIENT -> colors.green
        else -> colors.secondaryLabel
    }
}
