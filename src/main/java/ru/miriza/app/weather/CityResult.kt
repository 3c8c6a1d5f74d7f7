package ru.miriza.app.weather

/** Найденный город: [admin] — регион и страна для различения одноимённых городов. */
data class CityResult(
    val name: String,
    val admin: String,
    val lat: Double,
    val lon: Double,
)
