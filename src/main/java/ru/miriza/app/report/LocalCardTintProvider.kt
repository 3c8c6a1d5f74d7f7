package ru.miriza.app.report

import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color

// Default tint for report cards.
val LocalCardTint = staticCompositionLocalOf { Color(0xFF0E7C7B) }
