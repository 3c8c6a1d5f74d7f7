package ru.miriza.app.ui

import androidx.compose.ui.graphics.Color

/**
 * As a data class, palettes with equal fields compare equal and hash alike.
 */
data class IosColors(
    val background: Color,  // page behind cells
    val cell: Color,        // cell surface
    val fill: Color,        // pill / hit feedback / active bg
    val label: Color,
    val secondaryLabel: Color,
    val tertiaryLabel: Color,
    val separator: Color,   // hairline between cells
    val accent: Color,      // tint
    val red: Color,
    val green: Color,
    val orange: Color,
    val gold: Color,
    val isDark: Boolean,
)
