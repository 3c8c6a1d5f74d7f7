package ru.miriza.app.weather

/** Прогноз на день: [date] — ГГГГ-ММ-ДД, как прислал сервер; [max]/[min] — округлённые температуры. */
data class DayForecast(
    val date: String,
    val sky: Sky,
    val max: Int,
    val min: Int,
)
