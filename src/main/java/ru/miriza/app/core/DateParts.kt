/*
 * Holds a date and a time of day split into separate integer fields.
 */
package ru.miriza.app.core

data class DateParts(
    val year: Int,
    val month: Int,
    val day: Int,
    val dayOfWeek: Int,
    val hour: Int,
    val minute: Int,
)
