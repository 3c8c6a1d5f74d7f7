/*
 * Searches cities by name and stores the picked one for the weather. Each change of the query
 * restarts a keyed effect that calls searchCity. Results are null while waiting, then an empty
 * list or rows. Picking a row writes the city name and coordinates into settings, refreshes the
 * weather and navigates back.
 */
package ru.miriza.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import kotlinx.coroutines.CancellationException
import ru.miriza.app.AppGraph
import ru.miriza.app.weather.CityResult

/**
 * Выбор города для погоды поиском на сервере. Выбранный город сохраняется в настройки, погода
 * обновляется, экран закрывается.
 */
@Composable
fun WeatherCityScreen(g: AppGraph) {
    val c = Ios.colors
    var query by remember { mutableStateOf("") }
    // null while the search for the current query has not answered yet.
    var results by remember { mutableStateOf<List<CityResult>?>(null) }
    var error by remember { mutableStateOf<String?>(null) }

    // A new query cancels the search still running for the previous one.
    LaunchedEffect(query) {
        // Both are cleared first, so the previous query's list and error do not show while the new
        // search runs.
        results = null; error = null
        results = try {
            g.weather.searchCity(query)
        } catch (e: CancellationException) {
            // Rethrown so that a superseded search stops instead of being reported as a failure.
            throw e
        } catch (e: Exception) {
            // The message is used when it is not blank, otherwise the exception's class name,
            // otherwise nothing.
            error = "Не удалось найти город (${e.message?.takeIf { it.isNotBlank() } ?: e::class.simpleName ?: ""})"
            emptyList()
        }
    }

    IosScreen("Город", "Настройки", onBack = { g.nav.back() }) {
        IosSearchField(value = query, onValueChange = { query = it }, placeholder = "Название города")
        error?.let { IosFootnote(it, color = c.red) }
        val found = results
        // A one-letter query that returns nothing shows no empty state. The message needs a
        // finished, error-free search and at least two non-blank characters.
        if (found != null && found.isEmpty() && error == null && query.trim().length >= 2) {
            EmptyState("Ничего не найдено", "Проверьте название города.")
        }
        if (!found.isNullOrEmpty()) {
            IosSection {
                IosRows(found) { r ->
                    IosRow(
                        r.name,
                        subtitle = r.admin,
                        onClick = {
                            g.repo.updateSettings { it.copy(weatherCity = r.name, weatherLat = r.lat, weatherLon = r.lon) }
                            g.weather.refresh()
                            g.nav.back()
                        },
                    )
                }
            }
        }
        VSpace(32)
    }
}
