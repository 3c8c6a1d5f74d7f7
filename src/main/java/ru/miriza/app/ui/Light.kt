package ru.miriza.app.ui

import androidx.compose.ui.graphics.Color

/**
 * One readiness light of the consultation screen: what is checked, its status and its colour.
 */
internal class Light(val title: String, val status: String, val color: Color)
