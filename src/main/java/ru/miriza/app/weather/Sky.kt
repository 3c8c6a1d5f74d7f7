package ru.miriza.app.weather

/** Образ неба для [ru.miriza.app.ui.WeatherIcon]: значения, которые даёт [WeatherService.skyOf]. */
enum class Sky { CLEAR, PARTLY, CLOUDY, FOG, DRIZZLE, RAIN, SNOW, THUNDER }
