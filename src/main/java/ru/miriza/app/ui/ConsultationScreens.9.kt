package ru.miriza.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import ru.miriza.app.AppGraph

// Bumps the refresh counter; if the microphone permission is still undetermined or denied,
// it asks for it first and bumps the counter from the permission callback.
private fun checkMicrophone(
    graph: AppGraph,
    permissionStatus: MutableState<String>,
    refreshCount: MutableState<Int>,
) {
    // Any status other than these two, including unknown strings, refreshes immediately without
    // prompting.
    if (permissionStatus.value != "undetermined" && permissionStatus.value != "denied") {
        refreshCount.value = refreshCount.value + 1
    } else {
        // The counter is bumped only from the callback, so the refresh sees the status after the
        // user answers; if the callback never runs, nothing refreshes.
        graph.platform.ensureMicPermission {
            refreshCount.value = refreshCount.value + 1
        }
    }
}

@Composable
private fun LightPill(
    light: Light,
    modifier: Modifier,
    onClick: () -> Unit,
) {
    val colors = Ios.colors
    // Clip comes before background so the fill is rounded; padding comes after the click handler
    // so the padded area is clickable too.
    Row(
        modifier = modifier
            .clip(RoundedCornerShape(12.dp))
            .background(colors.cell)
            .iosClickable(onClick = onClick)
            .padding(horizontal = 10.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            Modifier
                .size(10.dp)
                .clip(CircleShape)
                .background(light.color),
        )
        Spacer(Modifier.width(8.dp))
        // Weight lets the text take only the width left after the dot, so long titles truncate to
        // one line.
        Column(Modifier.weight(1f)) {
            IosText(light.title, Ios.footnote, maxLines = 1, weight = FontWeight.SemiBold)
            IosText(light.status, Ios.caption, color = colors.secondaryLabel, maxLines = 1)
        }
    }
}
