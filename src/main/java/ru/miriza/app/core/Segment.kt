/*
 * One recognized phrase with start and end seconds, serializable.
 */
package ru.miriza.app.core

import kotlinx.serialization.Serializable

@Serializable
data class Segment(
    val startSec: Double,
    val endSec: Double,
    val text: String,
)
