package ru.miriza.app.ui

import androidx.compose.ui.graphics.Color

/**
 * Private, so it is visible only inside this file.
 */
private class Light(val title: String, val status: String, val color: Color)
