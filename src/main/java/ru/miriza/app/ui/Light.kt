package ru.miriza.app.ui

import androidx.compose.ui.graphics.Color

/**
 * Internal, so the consultation screens can use it.
 */
internal class Light(val title: String, val status: String, val color: Color)
