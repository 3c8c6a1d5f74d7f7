/*
 * Shows the raw digit string in formatted form via formatPhone and maps cursor positions both ways
 * between the raw digits and the formatted text, clamping each result to a valid length.
 */
package ru.miriza.app.ui

import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.input.OffsetMapping
import androidx.compose.ui.text.input.TransformedText
import androidx.compose.ui.text.input.VisualTransformation

/** Маска телефона: показывает введённые цифры в отформатированном виде. */
internal object PhoneMask : VisualTransformation {
    override fun filter(text: AnnotatedString): TransformedText {
        val digits = text.text
        val out = formatPhone(digits)
        val mapping = object : OffsetMapping {
            // Shifts the cursor past formatting characters: 3 for up to three digits, then 4, 5, 6
            // (offset 4 becomes 8), capped at out.length; empty input maps to 0.
            override fun originalToTransformed(offset: Int): Int =
                if (digits.isEmpty()) 0 else (offset + when {
                    offset <= 3 -> 3
                    offset <= 6 -> 4
                    offset <= 8 -> 5
                    else -> 6
                }).coerceAtMost(out.length)

            // Цифра кода страны в префиксе не относится к введённым цифрам
            override fun transformedToOriginal(offset: Int): Int =
                (out.take(offset.coerceIn(0, out.length))).count(Character::isDigit)
                    .let { (it - if (out.take(offset.coerceIn(0, out.length)).length >= 2) 1 else 0) }
                    .coerceIn(0, digits.length)
        }
        // The text field shows out but edits digits, so mapping keeps the cursor in step.
        return TransformedText(AnnotatedString(out), mapping)
    }
}
