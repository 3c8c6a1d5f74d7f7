/*
 * Covers Home against a StubServer: clinic name and address from Settings, the weather card for
 * the saved city and its forecast row, and refreshing the card by tapping it. It also covers
 * choosing a city by search in Settings, the search's rules and errors, weather errors, and the
 * calendar. Expected temperatures are not written into the tests: each one fetches the same
 * forecast from the server and rounds it the way the card shows it. The calendar test writes
 * data.json directly before launch, so the app reads those patients and consultations from disk.
 */
package ru.miriza.app.home

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeRight
import kotlinx.serialization.json.double
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.miriza.app.Screen
import ru.miriza.app.TestApp
import ru.miriza.app.core.AppData
import ru.miriza.app.core.Consultation
import ru.miriza.app.core.Patient
import ru.miriza.app.core.Settings
import ru.miriza.app.data.appJson
import ru.miriza.stub.StubServer
import java.io.File
import java.net.URL
import java.time.LocalDate
import java.util.Calendar
import kotlin.math.roundToInt

/** Home from the app's start: clinic, weather from the stand-in, city search, calendar. */
@RunWith(RobolectricTestRunner::class)
class HomeScreensTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val server = StubServer().apply { start(0) }
    private val g get() = TestApp.app.graph

    @After fun stop() = server.stop()

    /**
     * Substring match, so a value counts as shown even inside a longer line such as the forecast
     * row.
     */
    private fun has(text: String) = compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    private fun await(text: String) = compose.waitUntil(10_000) { has(text) }

    /** The stand-in's weather for a place. */
    private fun stub(lat: Double, lon: Double) =
        appJson.parseToJsonElement(URL("${server.url}/v1/weather/forecast?lat=$lat&lon=$lon").readText()).jsonObject

    /** The current temperature the stand-in gives for a place, as the card shows it. */
    private fun stubTemp(lat: Double, lon: Double) =
        "${stub(lat, lon)["current"]!!.jsonObject["temperature_2m"]!!.jsonPrimitive.double.roundToInt()}°"

    @Test fun homeShowsClinicAndWeatherOfSavedCity() {
        TestApp.launch(server, Settings(clinicName = "Клиника Улыбка", clinicAddress = "Невский пр., 1"))
        compose.onNodeWithText("Клиника Улыбка").assertExists()
        compose.onNodeWithText("Невский пр., 1").assertExists()
        await("Ощущается как")
        compose.onNodeWithText("Санкт-Петербург").assertExists()
        // No coordinates were given in Settings, so the expected temperature is fetched for
        // Settings' default latitude and longitude.
        compose.onNodeWithText(stubTemp(Settings.DEFAULT_LAT, Settings.DEFAULT_LON)).assertExists()
        // Today's forecast row: its weekday and high / low.
        val daily = stub(Settings.DEFAULT_LAT, Settings.DEFAULT_LON)["daily"]!!.jsonObject
        // Element 0 of one of the daily arrays, each read as a JSON primitive.
        fun day0(key: String) = daily[key]!!.jsonArray[0].jsonPrimitive
        // dayOfWeek.value runs from 1 for Monday to 7 for Sunday, so subtracting one indexes the
        // list: a Wednesday gives 3 - 1 = 2, "Ср".
        val weekday = listOf("Пн", "Вт", "Ср", "Чт", "Пт", "Сб", "Вс")[LocalDate.parse(day0("time").content).dayOfWeek.value - 1]
        // High and low are rounded to whole degrees as on the card; for example, 4.6 and -1.2 give
        // "5° / -1°".
        assertTrue(has(weekday) && has("${day0("temperature_2m_max").double.roundToInt()}° / ${day0("temperature_2m_min").double.roundToInt()}°"))
    }

    @Test fun tappingTheCardRefreshesWeather() {
        TestApp.launch(server)
        await("Ощущается как")
        // The saved place changes behind the card's back; only a refresh shows it.
        compose.runOnIdle { g.repo.updateSettings { it.copy(weatherCity = "Москва", weatherLat = 55.7558, weatherLon = 37.6173) } }
        // Tapping the city name taps the card; the old name still shows because the card has not
        // reloaded yet.
        compose.onNodeWithText("Санкт-Петербург").performClick()
        await("Москва")
        compose.onNodeWithText(stubTemp(55.7558, 37.6173)).assertExists()
    }

    @Test fun cityChosenBySearchChangesHomeWeather() {
        TestApp.launch(server)
        compose.onNodeWithText("Настройки").performClick()
        compose.onNodeWithText("Город").performScrollTo().performClick()
        compose.onNode(hasSetTextAction()).performTextInput("каз")
        await("Татарстан, Россия")
        compose.onNodeWithText("Казань").performClick()
        // Picking a result returns to Settings, not Home.
        assertEquals(Screen.SettingsView, g.nav.current)
        compose.onNodeWithText("Главная").performClick()
        await("Казань")
        compose.onNodeWithText(stubTemp(55.7963, 49.1088)).assertExists()
        // Zero tolerance: the saved latitude must be exactly the result's coordinate.
        assertEquals(55.7963, g.repo.settings.value.weatherLat, 0.0)
    }

    @Test fun citySearchNeedsTwoLettersAndShowsNoMatchAndErrors() {
        TestApp.launch(server)
        // Opens the city search directly, skipping Settings.
        g.nav.go(Screen.WeatherCity)
        // One letter is below the two-letter minimum, so neither results nor the no-match text may
        // appear.
        compose.onNode(hasSetTextAction()).performTextInput("К")
        // Lets any pending search settle before checking that nothing appeared.
        compose.waitForIdle()
        assertTrue(!has("Казань") && !has("Ничего не найдено"))
        compose.onNode(hasSetTextAction()).performTextReplacement("Зззз")
        await("Ничего не найдено")
        // Stopping the server makes the next search fail, which must show the error text and not
        // the no-match text.
        server.stop()
        compose.onNode(hasSetTextAction()).performTextReplacement("Моск")
        await("Не удалось найти город")
    }

    @Test fun weatherServerErrorAndNoConnectionAreShown() {
        // The stand-in refuses a latitude past the pole with HTTP 400.
        TestApp.launch(server, Settings(weatherLat = 95.0))
        // The HTTP status is part of the message shown on the card.
        await("Не удалось обновить погоду (HTTP 400)")
        server.stop()
        // Tapping the error retries; with the server gone, the retry shows the connection message
        // instead.
        compose.onNodeWithText("Не удалось обновить погоду (HTTP 400)").performClick()
        await("Нет связи с сервером")
    }

    @Test fun calendarSwipesToLastMonthAndOpensDaysConsultation() {
        // Every month has a 15th, so this day is valid whatever today's date is.
        val day = Calendar.getInstance().apply { add(Calendar.MONTH, -1); set(Calendar.DAY_OF_MONTH, 15) }
        // Sets the time on a clone, so each call leaves day itself unchanged.
        fun at(h: Int, m: Int) = (day.clone() as Calendar).apply { set(Calendar.HOUR_OF_DAY, h); set(Calendar.MINUTE, m) }.timeInMillis
        val data = AppData(
            patients = listOf(Patient("p1", "Иванова Анна", createdAt = 0), Patient("p2", "Петров Иван", createdAt = 0)),
            // Stored newest first: the day's list shows them oldest first.
            consultations = listOf(Consultation("c2", "p2", at(12, 5)), Consultation("c1", "p1", at(9, 30))),
        )
        // Written before launch, so the app loads these records from disk.
        File(TestApp.app.filesDir, "data").apply { mkdirs() }.resolve("data.json")
            .writeText(appJson.encodeToString(AppData.serializer(), data))
        TestApp.launch(server)
        compose.onNodeWithText("Календарь").performClick()
        val months = listOf("Январь", "Февраль", "Март", "Апрель", "Май", "Июнь", "Июль", "Август", "Сентябрь", "Октябрь", "Ноябрь", "Декабрь")
        val now = Calendar.getInstance()
        // Swiping right on the current month's title moves back one month; the names list is
        // indexed by Calendar.MONTH, which counts from 0 for January.
        compose.onNodeWithText("${months[now.get(Calendar.MONTH)]} ${now.get(Calendar.YEAR)}")
            .performTouchInput { swipeRight() }
        compose.onNodeWithText("${months[day.get(Calendar.MONTH)]} ${day.get(Calendar.YEAR)}").assertExists()
        compose.onNodeWithText("15").performClick()
        // Compares vertical positions: 09:30 must appear above 12:05 even though it is stored
        // second.
        val first = compose.onNodeWithText("09:30").fetchSemanticsNode().positionInRoot.y
        assertTrue(first < compose.onNodeWithText("12:05").fetchSemanticsNode().positionInRoot.y)
        compose.onNodeWithText("Иванова Анна").performScrollTo().performClick()
        // The tapped patient's consultation is c1, so the tap must open c1's view.
        assertEquals(Screen.ConsultationView("c1"), g.nav.current)
    }
}
