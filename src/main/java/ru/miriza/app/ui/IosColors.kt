package ru.miriza.app.ui

import androidx.compose.ui.graphics.Color

/**
 * As a data class, palettes with equal fields compare equal and hash alike.
 */
data class IosColors(
    val background: Color,
    val cell: Color,
    val fill: Color,
    val label: Color,
    val secondaryLabel: Color,
    val tertiaryLabel: Color,
    val separator: Color,
    val accent: Color,
    val red: Color,
    val green: Color,
    val orange: Color,
    val gold: Color,
    val isDark: Boolean,
)
