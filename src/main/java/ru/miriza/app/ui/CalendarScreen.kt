/*
 * Draws a month grid of consultations and, below it, the list for the chosen day. Repository data
 * is collected as state, and consultations are grouped by the local date of createdAt, so every
 * recomposition rebuilds both the day marks and the list. The shown month and year live in
 * remembered int states. The grid reads them, they are handed to CalendarDragHandler, and shift
 * moves them together. Tapping a cell sets chosen, which picks the list, and tapping a row opens
 * that consultation.
 */
package ru.miriza.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import ru.miriza.app.AppGraph
import ru.miriza.app.Screen
import ru.miriza.app.pipeline.SimpleDate

/**
 * Месяц сеткой с понедельника; дни с консультациями отмечены точкой, свайп листает месяцы.
 * Под сеткой — консультации выбранного дня (по умолчанию сегодняшнего).
 */
@Composable
fun CalendarScreen(g: AppGraph) {
    val data by g.repo.data.collectAsState()
    val c = Ios.colors
    // Remembered without keys, so today is fixed when the screen first composes and does not move
    // past midnight while it stays open.
    val today = remember { dateOf(g, g.platform.nowMillis()) }
    val month = remember { mutableIntStateOf(today.month) }
    val year = remember { mutableIntStateOf(today.year) }
    val dragX = remember { mutableFloatStateOf(0f) }
    // The chosen date is independent of the shown month, so after paging away the list below still
    // shows the earlier selection.
    var chosen by remember { mutableStateOf(today) }
    // The handler gets the same month and year states that the grid reads, so any change it makes
    // redraws the grid.
    val swipe = remember { CalendarDragHandler(dragX, month, year) }

    // Keys come from dateOf, and cells look them up with newly built SimpleDate values, so a match
    // goes through equals and not identity.
    val byDay = data.consultations.groupBy { dateOf(g, it.createdAt) }
    val first = SimpleDate(year.intValue, month.intValue, 1)
    // Empty cells before the 1st: Monday gives none, Sunday six.
    val lead = first.dayOfWeek - 1
    val length = SimpleDate.lengthOfMonth(first.year, first.month)

    IosScreen("Календарь", "Главная", onBack = { g.nav.back() }) {
        Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp).pointerInput(Unit, swipe)) {
            IosText("${MONTHS[first.month - 1]} ${first.year}", Ios.headline, modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp))
            Row(Modifier.fillMaxWidth()) {
                WEEKDAYS.forEach {
                    IosText(it, Ios.footnote.copy(textAlign = TextAlign.Center), c.secondaryLabel, Modifier.weight(1f))
                }
            }
            // The row count is the ceiling of (lead + length) / 7. A 31-day month starting on
            // Sunday gives (6 + 31 + 6) / 7 = 6 rows, and a 28-day month starting on Monday gives
            // 4.
            for (week in 0 until (lead + length + 6) / 7) {
                Row(Modifier.fillMaxWidth()) {
                    for (col in 0 until 7) {
                        // With lead 2, the first row's columns 0 and 1 give days -1 and 0, which
                        // the range check below leaves as empty boxes.
                        val day = week * 7 + col - lead + 1
                        Box(Modifier.weight(1f).height(44.dp), contentAlignment = Alignment.Center) {
                            if (day in 1..length) {
                                val date = SimpleDate(first.year, first.month, day)
                                DayCell(day, date == chosen, date == today, byDay.containsKey(date)) { chosen = date }
                            }
                        }
                    }
                }
            }
        }

        // orEmpty turns a day with no consultations into an empty list, which takes the EmptyState
        // branch.
        val list = byDay[chosen].orEmpty().sortedWith(ConsultationCreatedAtComparator())
        if (list.isEmpty()) {
            EmptyState(chosen.format(), "В этот день консультаций нет.")
        } else {
            IosSection(chosen.format()) {
                IosRows(list) { consultation ->
                    val p = g.platform.dateParts(consultation.createdAt)
                    // A patient id with no matching patient gives an empty title. The time is
                    // zero-padded, so hour 9 and minute 5 show as 09:05.
                    IosRow(
                        data.patients.firstOrNull { it.id == consultation.patientId }?.fullName ?: "",
                        value = "%02d:%02d".format(p.hour, p.minute),
                        onClick = { g.nav.go(Screen.ConsultationView(consultation.id)) },
                    )
                }
            }
        }
        VSpace(32)
    }
}

/** Число месяца: выбранный день — в круге, сегодняшний — цветом, день с консультациями — с точкой. */
@Composable
private fun DayCell(day: Int, chosen: Boolean, today: Boolean, marked: Boolean, onClick: () -> Unit) {
    val c = Ios.colors
    Box(
        Modifier.size(38.dp).clip(CircleShape).background(if (chosen) c.accent else Color.Transparent)
            .iosClickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        IosText(day.toString(), Ios.body, if (chosen) Color.White else if (today) c.accent else c.label)
        if (marked) {
            Box(
                Modifier.align(Alignment.BottomCenter).offset(y = (-4).dp).size(5.dp).clip(CircleShape)
                    .background(if (chosen) Color.White else c.accent),
            )
        }
    }
}

/**
 * Reduces a timestamp to the year, month and day given by the platform's dateParts and drops the
 * time, so all consultations of one day share one key.
 */
private fun dateOf(g: AppGraph, millis: Long): SimpleDate =
    g.platform.dateParts(millis).let { SimpleDate(it.year, it.month, it.day) }

/** Сдвигает месяц на [delta], перенося год: декабрь + 1 — январь следующего года. */
internal fun shift(month: MutableIntState, year: MutableIntState, delta: Int) {
    // Day 1 exists in every month, so the anchor date is valid whatever month the result lands in.
    val d = SimpleDate(year.intValue, month.intValue, 1).plusMonths(delta)
    month.intValue = d.month
    year.intValue = d.year
}

private val MONTHS = listOf(
    "Январь", "Февраль", "Март", "Апрель", "Май", "Июнь",
    "Июль", "Август", "Сентябрь", "Октябрь", "Ноябрь", "Декабрь",
)
