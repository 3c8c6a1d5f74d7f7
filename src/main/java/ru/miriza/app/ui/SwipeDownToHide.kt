package ru.miriza.app.ui

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass

/**
 * Пассивно следит за жестом на стадии PointerEventPass.Initial, ничего не потребляя.
 * Если палец сдвинулся вниз дальше порога, сбрасывает фокус (скрывает клавиатуру);
 * если вверх дальше порога или палец отпущен, жест просто оставляется.
 */
internal suspend fun AwaitPointerEventScope.awaitSwipeDownToHide(threshold: Float, focus: FocusManager) {
    // requireUnconsumed = false on the Initial pass lets the touch be seen before children consume
    // it.
    val down = awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
    var accumulated = 0f
    while (true) {
        val event = awaitPointerEvent(PointerEventPass.Initial)
        // Only the first pointer is tracked; the gesture ends if it disappears.
        val change = event.changes.firstOrNull { it.id == down.id } ?: return
        if (!change.pressed) return
        // Y grows downward, so a positive delta means the finger moved down.
        val delta = change.position.y - change.previousPosition.y
        accumulated += delta
        if (accumulated > threshold) {
            focus.clearFocus()
            return
        }
        if (accumulated < -threshold) return
    }
}
