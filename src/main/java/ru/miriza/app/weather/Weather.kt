package ru.miriza.app.weather

/**
 * Погода сейчас для города из настроек и прогноз по дням. Температуры и ветер округлены до целых;
 * [loadedAt] — время загрузки, по нему [WeatherService.refreshIfStale] решает, устарела ли она.
 */
data class Weather(
    val city: String,
    val temp: Int,
    val feels: Int,
    val sky: Sky,
    val condition: String,
    val isDay: Boolean,
    val wind: Int,
    val forecast: List<DayForecast>,
    val loadedAt: Long,
)
