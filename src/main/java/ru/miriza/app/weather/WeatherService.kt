/*
 * Loads current weather and a daily forecast from the configured server, publishes the result
 * through a StateFlow, and geocodes city names. refreshIfStale decides whether a reload is due.
 * refresh cancels any running load, marks the state as loading and launches load in the given
 * scope. load turns the JSON reply into a Weather. Settings and the clock are read through the
 * injected functions at each call, so every refresh uses the current city, coordinates and server
 * URL.
 */
package ru.miriza.app.weather

import java.util.concurrent.CancellationException
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import ru.miriza.app.core.HttpTransport
import ru.miriza.app.core.Settings
import ru.miriza.app.data.appJson

class WeatherService(
    private val http: HttpTransport,
    private val scope: CoroutineScope,
    private val now: () -> Long,
    private val settings: () -> Settings,
) {
    /**
     * Only refresh writes this flow; state exposes it read-only.
     */
    private val _state = MutableStateFlow(WeatherState())
    val state: StateFlow<WeatherState> = _state.asStateFlow()
    /**
     * The running load, kept so the next refresh can cancel it before starting another.
     */
    private var job: Job? = null

    fun refreshIfStale() {
        val s = settings()
        val cur = _state.value.weather
        // Reloads when nothing is loaded yet, when the city in settings differs from the loaded
        // one, or when the data is at least MAX_AGE_MS old; for example, data loaded at 0 and
        // checked at 1_200_000 is exactly twenty minutes old and is reloaded.
        if (cur == null || cur.city != s.weatherCity || now() - cur.loadedAt >= MAX_AGE_MS) {
            refresh()
        }
    }

    fun refresh() {
        job?.cancel()
        val s = settings()
        // The previous weather stays visible while loading, and any old error is cleared.
        _state.value = _state.value.copy(loading = true, error = null)
        job = scope.launch {
            // On success the whole state is replaced by a fresh WeatherState holding only the new
            // weather.
            _state.value = try {
                WeatherState(weather = load(s))
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // On failure the last weather is kept. NoConnection gets the connection hint;
                // other errors show their message or, if it is blank, the exception class name.
                _state.value.copy(
                    loading = false,
                    error = if (e is NoConnection) "Нет связи с сервером. Включён VPN? Добавьте api.server.example в исключения."
                    else "Не удалось обновить погоду (${e.message?.takeIf { it.isNotBlank() } ?: e::class.simpleName ?: ""})",
                )
            }
        }
    }

    private suspend fun load(s: Settings): Weather {
        val url = s.serverUrl.trimEnd('/') +
            "/v1/weather/forecast?lat=" + s.weatherLat + "&lon=" + s.weatherLon
        // Any transport exception becomes NoConnection, so refresh can tell network failures apart
        // from HTTP and parsing failures, which propagate unchanged.
        val resp = try {
            http.send("GET", url, null, null, 15_000)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            throw NoConnection()
        }
        // A non-200 reply throws IllegalStateException with the status code in its message.
        check(resp.code == 200) { "HTTP ${resp.code}" }

        // A missing key makes a !! throw, and refresh reports that as a generic update error.
        val root = appJson.parseToJsonElement(resp.body).jsonObject
        val current = root["current"]!!.jsonObject
        val code = current.int("weather_code")
        val daily = root["daily"]!!.jsonObject
        val times = daily["time"]!!.jsonArray
        val codes = daily["weather_code"]!!.jsonArray
        val tmax = daily["temperature_2m_max"]!!.jsonArray
        val tmin = daily["temperature_2m_min"]!!.jsonArray
        // Daily values are read by the index of time, so each daily array is expected to hold at
        // least as many entries as time.
        val forecast = times.indices.map { i ->
            DayForecast(
                date = (times[i] as JsonPrimitive).content,
                sky = skyOf(codes.intAt(i)),
                max = tmax.doubleAt(i).roundToInt(),
                min = tmin.doubleAt(i).roundToInt(),
            )
        }
        return Weather(
            city = s.weatherCity,
            temp = current.double("temperature_2m").roundToInt(),
            feels = current.double("apparent_temperature").roundToInt(),
            sky = skyOf(code),
            condition = conditionOf(code),
            isDay = current.int("is_day") == 1,
            wind = current.double("wind_speed_10m").roundToInt(),
            forecast = forecast,
            loadedAt = now(),
        )
    }

    /** Geocode a free-text city name; empty list on no match. Throws on transport/server failure. */
    suspend fun searchCity(query: String): List<CityResult> {
        val q = query.trim()
        // A query shorter than two characters after trimming returns no results without sending a
        // request.
        if (q.length < 2) return emptyList()
        val s = settings()
        val resp = http.send(
            "GET",
            s.serverUrl.trimEnd('/') + "/v1/weather/geocode?name=" + urlEncode(q),
            null,
            null,
            15_000,
        )
        check(resp.code == 200) { "HTTP ${resp.code}" }
        val results = appJson.parseToJsonElement(resp.body).jsonObject["results"] as? JsonArray
            ?: return emptyList()
        return results.mapNotNull { el ->
            val r = el as? JsonObject ?: return@mapNotNull null
            val name = r.str("name")
            if (name.isBlank()) return@mapNotNull null
            // disambiguation line: region/country without repeating the city name
            val admin = listOf(r.str("admin1"), r.str("country"))
                .filter { it.isNotBlank() && it != name }
                .joinToString(", ")
            CityResult(name, admin, r.double("latitude"), r.double("longitude"))
        }
    }

    companion object {
        /**
         * Twenty minutes in milliseconds: 20 * 60_000 = 1_200_000.
         */
        const val MAX_AGE_MS = 20 * 60_000L

        /**
         * Codes not listed here fall back to CLOUDY.
         */
        fun skyOf(code: Int): Sky = when (code) {
            0 -> Sky.CLEAR
            1, 2 -> Sky.PARTLY
            3 -> Sky.CLOUDY
            45, 48 -> Sky.FOG
            51, 53, 55, 56, 57 -> Sky.DRIZZLE
            61, 63, 65, 66, 67, 80, 81, 82 -> Sky.RAIN
            71, 73, 75, 77, 85, 86 -> Sky.SNOW
            95, 96, 99 -> Sky.THUNDER
            else -> Sky.CLOUDY
        }

        fun conditionOf(code: Int): String = when (code) {
            0 -> ""
            1 -> "Преимущественно ясно"
            2 -> ""
            3 -> ""
            45, 48 -> ""
            51 -> ""
            53 -> ""
            55 -> ""
            56, 57 -> "Ледяная морось"
            61 -> "Небольшой дождь"
            66, 67 -> "Ледяной дождь"
            63 -> ""
            65 -> "Сильный дождь"
            71 -> "Небольшой снег"
            73 -> ""
            75 -> "Сильный снег"
            77 -> "Снежная крупа"
            80 -> ""
            82 -> "Сильный ливень"
            81 -> ""
            85 -> ""
            86 -> ""
            95 -> ""
            96, 99 -> "Гроза с градом"
            else -> ""
        }
    }
}
