package ru.miriza.app.android

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.viewinterop.AndroidView
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import ru.miriza.app.ui.Ios

/**
 * A native [RobotView] inside a Compose tree, hosted via [AndroidView]. Falls back to a plain
 * [VoiceOrbView] when the robot view is not available.
 *
 * The volume comes from [VoiceLevel], the recording state from [active], and transcript text as
 * *batches* from [AndroidRecorder]; each batch not yet shown is forwarded to the view.
 */
@Composable
fun RobotHead(modifier: Modifier, active: Boolean) {
    val context = LocalContext.current
    // This is checked once per composition, so a later change in availability is not picked up.
    val available = remember { RobotView.isAvailable(context) }
    if (!available) {
        // The robot view is not available - show a plain orb instead.
        AndroidView(
            factory = { VoiceOrbView(it) },
            modifier = modifier,
        )
        return
    }
    val background = Ios.colors.background.toArgb()
    val transcript by AndroidRecorder.transcript.collectAsState()
    val view = remember { RobotView(context) }
    // The last (recordingId, seq) forwarded to the view.
    val cursor = remember { RobotCursor() }

    LaunchedEffect(active) { view.setRecording(active) }

    // Forward only the recent phrases of batches this view has not been shown yet.
    LaunchedEffect(active, transcript) {
        // The cursor stays put while idle, so batches that arrive meanwhile are forwarded when
        // recording resumes, up to recent.size.
        if (!active) return@LaunchedEffect
        // A new recording started - restart the memory of what was shown.
        if (cursor.recordingId != transcript.recordingId) {
            view.clearText()
            cursor.recordingId = transcript.recordingId
            cursor.seq = 0
        }
        // Counts unseen batches, capped to what recent holds. With cursor at 3, seq at 7 and two
        // phrases kept, this gives 2. A seq behind the cursor gives 0.
        val fresh = (transcript.seq - cursor.seq).coerceIn(0, transcript.recent.size)
        transcript.recent.takeLast(fresh).forEach { view.addText(it) }
        cursor.seq = transcript.seq
    }

    LaunchedEffect(active) {
        while (active && isActive) {
            // A stalled stream cannot be trusted; only a fresh reading drives the mouth.
            val fresh = System.nanoTime() - VoiceLevel.updatedAtNanos < 600_000_000L
            view.setLevel(if (VoiceLevel.capturing && fresh) VoiceLevel.level else 0f)
            // This gives about 15 updates per second.
            delay(66)
        }
    }

    AndroidView(
        factory = { view.apply { setScreenBackground(background) } },
        update = { it.setScreenBackground(background) },
        onRelease = { it.destroy() },
        modifier = modifier.semantics {
            contentDescription = if (active) "Идёт запись" else "Готово к записи"
        },
    )
}
