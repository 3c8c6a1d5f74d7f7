package ru.miriza.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun IosField(value: String,
    onValueChange: (String) -> Unit,
    placeholder: String,
    modifier: Modifier = Modifier,
    singleLine: Boolean = true,
    minHeight: Dp = 44.dp,
    keyboardOptions: KeyboardOptions = KeyboardOptions.Default,
    enabled: Boolean = true,
    visualTransformation: VisualTransformation = VisualTransformation.None,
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
            keyboardOptions = keyboardOptions, singleLine = singleLine,
            visualTransformation = visualTransformation,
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
