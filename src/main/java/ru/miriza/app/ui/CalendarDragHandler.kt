package ru.miriza.app.ui

import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

/**
 * The accumulated drag lives in dragX, which the calendar screen remembers.
 */
internal class CalendarDragHandler(
    private val dragX: MutableState<Float>,
    private val month: MutableIntState,
    private val year: MutableIntState,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // dragX is reset on start and end so each gesture is measured from zero.
        detectHorizontalDragGestures(
            onDragStart = {
                dragX.value = 0F
            },
            onDragEnd = {
                // A swipe farther than 80 px switches to the next or previous month.
                if (dragX.value < -80f) {
                    // A negative total means a leftward swipe, which moves forward; year is passed
                    // so shift can change it.
                    shift(month, year, 1)
                } else if (dragX.value > 80f) {
                    shift(month, year, -1)
                }
                dragX.value = 0F
            },
            onHorizontalDrag = { change, dragAmount ->
                dragX.value = dragX.value + dragAmount
            },
        )
    }
}
