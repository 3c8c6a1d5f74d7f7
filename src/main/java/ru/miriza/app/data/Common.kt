package ru.miriza.app.data

import kotlinx.serialization.json.Json
import kotlin.uuid.ExperimentalUuidApi
import kotlin.uuid.Uuid

/**
 * Общий Json. `encodeDefaults` — в вывод попадают и поля со значениями по умолчанию.
 * `ignoreUnknownKeys` — незнакомые поля при чтении пропускаются. `explicitNulls = false`
 * не пишет null-значения, а отсутствующие optional-поля читаются как null.
 */
val appJson: Json = Json {
    ignoreUnknownKeys = true
    encodeDefaults = true
    explicitNulls = false
}

/** Случайный UUID строкой — [kotlin.uuid.Uuid]. */
@OptIn(ExperimentalUuidApi::class)
fun newId(): String = Uuid.random().toString()

/** HH:MM:SS из секунд. */
fun timecode(seconds: Double): String {
    // Fractions are truncated and negatives clamp to zero: 3725.9 → 01:02:05, -3 → 00:00:00. Hours
    // may exceed two digits.
    val s = seconds.toLong().coerceAtLeast(0)
    val h = s / 3600
    val m = (s % 3600) / 60
    val sec = s % 60
    return "${two(h)}:${two(m)}:${two(sec)}"
}

/**
 * Pads 0–9 with a leading zero.
 */
private fun two(v: Long): String = if (v < 10) "0$v" else v.toString()
