/*
 * Install status, busy flag, progress and text; progress starts at -1.
 */
package ru.miriza.app.core

data class SpeechModelState(
    val installed: Boolean = false,
    val busy: Boolean = false,
    val progress: Float = -1f,
    val text: String = "",
)
