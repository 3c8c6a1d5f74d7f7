/*
 * Shows the raw birth-date digits through formatBirthDate while the stored text stays as entered,
 * and an offset mapping moves the cursor between the two.
 */
package ru.miriza.app.ui

import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.input.OffsetMapping
import androidx.compose.ui.text.input.TransformedText
import androidx.compose.ui.text.input.VisualTransformation

internal object DateMask : VisualTransformation {
    override fun filter(text: AnnotatedString): TransformedText {
        val digits = text.text
        val shown = formatBirthDate(digits)
        // Shifts cursor positions around the separators inserted after the day and month digits.
        val mapping = object : OffsetMapping {
            override fun originalToTransformed(offset: Int): Int {
                // Example: raw offset 3 gains one separator and becomes 4, and offset 5 gains two
                // and becomes 7, capped at the shown length.
                val sep = if (offset <= 2) 0 else if (offset <= 4) 1 else 2
                return (offset + sep).coerceAtMost(shown.length)
            }

            override fun transformedToOriginal(offset: Int): Int {
                // The first separator occupies shown position 2, so the boundary here is 5; for
                // example, shown offset 6 maps back to raw offset 4.
                val sep = if (offset <= 2) 0 else if (offset <= 5) 1 else 2
                return (offset - sep).coerceIn(0, digits.length)
            }
        }
        return TransformedText(AnnotatedString(shown), mapping)
    }
}
