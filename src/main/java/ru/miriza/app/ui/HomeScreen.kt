/*
 * Builds the root screen from three collected states: settings, weather and the speech model. On
 * first composition it asks the speech model to refresh. The rows navigate through g.nav.go, and
 * the weather card refreshes the weather on tap. The model section appears only when the platform
 * wants the download here and the model is not installed. WeatherCard picks one status line from
 * the weather state, and weekday turns a forecast's date string into a label from WEEKDAYS, which
 * the calendar header also uses.
 */
package ru.miriza.app.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import ru.miriza.app.AppGraph
import ru.miriza.app.Screen
import ru.miriza.app.pipeline.SimpleDate
import ru.miriza.app.weather.DayForecast
import ru.miriza.app.weather.WeatherState

/**
 * Корневой экран: клиника из настроек, погода, загрузка модели распознавания (если платформа
 * просит её здесь) и входы в пациентов, календарь и настройки.
 */
@Composable
fun HomeScreen(g: AppGraph) {
    val settings by g.repo.settings.collectAsState()
    val weather by g.weather.state.collectAsState()
    val model by g.platform.speechModel.state.collectAsState()
    val c = Ios.colors

    // The model may have been installed or removed since the last visit.
    LaunchedEffect(Unit) { g.platform.speechModel.refresh() }

    IosScreen("Главная") {
        // The clinic block is skipped entirely when both name and address are blank, so no empty
        // padded column is left.
        if (settings.clinicName.isNotBlank() || settings.clinicAddress.isNotBlank()) {
            Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp)) {
                if (settings.clinicName.isNotBlank()) IosText(settings.clinicName, Ios.headline)
                if (settings.clinicAddress.isNotBlank()) IosText(settings.clinicAddress, Ios.subhead, c.secondaryLabel)
            }
        }

        IosSection {
            IosRow(
                "Пациенты",
                leading = { PeopleIcon(c.accent, Modifier.size(28.dp)) },
                onClick = { g.nav.go(Screen.PatientList) },
            )
            IosDivider()
            IosRow("Календарь", onClick = { g.nav.go(Screen.Calendar) })
            IosDivider()
            IosRow(
                "Настройки",
                leading = { GearIcon(c.secondaryLabel, Modifier.size(28.dp)) },
                onClick = { g.nav.go(Screen.SettingsView) },
            )
        }

        WeatherCard(weather) { g.weather.refresh() }

        if (g.platform.modelDownloadOnHome && !model.installed) {
            IosSection("Распознавание речи") {
                Column(Modifier.fillMaxWidth().padding(16.dp)) {
                    IosText(
                        model.text.ifBlank {
                            "Модель распознавания GigaAM-v3 скачивается один раз и дальше работает без интернета."
                        },
                        Ios.footnote,
                        c.secondaryLabel,
                    )
                    VSpace(12)
                    // While a download runs, the progress bar takes the button's place.
                    if (model.busy) IosProgressBar(model.progress)
                    else IosButton("Скачать модель", onClick = { g.platform.speechModel.download() })
                }
            }
        }

        VSpace(32)
    }
}

/**
 * Карточка погоды на фоне акцентного цвета (белые облака иконок на нём видны); нажатие обновляет
 * её. Ошибка показывается под последней загруженной погодой.
 */
@Composable
private fun WeatherCard(state: WeatherState, onRefresh: () -> Unit) {
    val c = Ios.colors
    // White text sits on the accent-tinted card, and secondary lines use the same white at 75%
    // opacity.
    val text = Color.White
    val dim = Color.White.copy(alpha = 0.75f)
    val w = state.weather
    Column(
        Modifier.padding(horizontal = 16.dp, vertical = 8.dp).fillMaxWidth().iosCard(bgTint = c.accent)
            .iosClickable(onClick = onRefresh).padding(16.dp),
    ) {
        // Without loaded weather, only the status line below is drawn.
        if (w != null) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                WeatherIcon(w.sky, w.isDay, Modifier.size(56.dp))
                Spacer(Modifier.width(12.dp))
                Column(Modifier.weight(1f)) {
                    IosText(w.city, Ios.headline, text)
                    IosText("${w.temp}°", Ios.largeTitle, text)
                    IosText("Ощущается как ${w.feels}° · ветер ${w.wind} м/с", Ios.subhead, dim)
                    if (w.condition.isNotBlank()) IosText(w.condition, Ios.subhead, dim)
                }
            }
            // The spacer appears only when there is a forecast row to separate.
            if (w.forecast.isNotEmpty()) VSpace(8)
            // One row per day: weekday, sky, high / low.
            w.forecast.forEach { d ->
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    IosText(weekday(d), Ios.subhead, dim, Modifier.weight(1f))
                    WeatherIcon(d.sky, true, Modifier.size(24.dp))
                    Spacer(Modifier.width(12.dp))
                    IosText("${d.max}° / ${d.min}°", Ios.subhead, text)
                }
            }
        }
        when {
            // Only the first true branch shows, so loading hides an error. The tap hint appears
            // only with no weather, no error and no load running. With weather present and nothing
            // pending, no status line is drawn.
            state.loading -> IosText("Загружаю погоду…", Ios.footnote, dim)
            state.error != null -> IosText(state.error, Ios.footnote, text)
            w == null -> IosText("Нажмите, чтобы загрузить погоду", Ios.footnote, dim)
        }
    }
}

/** День недели прогноза по его дате ГГГГ-ММ-ДД. */
private fun weekday(d: DayForecast): String {
    // Destructuring takes the first three parts. Fewer than three parts throw
    // IndexOutOfBoundsException, and a non-numeric part throws NumberFormatException.
    val (y, m, day) = d.date.split('-').map { it.toInt() }
    // dayOfWeek runs from 1 for Monday to 7 for Sunday, which matches the zero-based order of
    // WEEKDAYS.
    return WEEKDAYS[SimpleDate(y, m, day).dayOfWeek - 1]
}

internal val WEEKDAYS = listOf("Пн", "Вт", "Ср", "Чт", "Пт", "Сб", "Вс")
