/*
 * Immutable snapshot pairing optional weather data with a loading flag and optional error.
 */
package ru.miriza.app.weather

/**
 * All defaults give an idle state with no data and no error.
 */
data class WeatherState(
    val weather: Weather? = null,
    val loading: Boolean = false,
    val error: String? = null
)
