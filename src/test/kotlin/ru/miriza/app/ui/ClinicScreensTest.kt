/*
 * Drives the real MainActivity under Robolectric against a StubServer, changing clinic settings
 * through the screens by their visible Russian labels and then reading the stored settings
 * straight from the app's graph. Each test begins with openSettings, which launches the app
 * through TestApp and opens the settings entry. Input fields are picked by their position among
 * editable nodes, so the tests depend on the on-screen order of those fields.
 */
package ru.miriza.app.ui

import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import ru.miriza.app.TestApp
import ru.miriza.app.android.MainActivity
import ru.miriza.app.core.ClinicDefaults
import ru.miriza.stub.StubServer

/** Clinic settings from the app's start: memo templates, the consent text, doctor and clinic details. */
@RunWith(RobolectricTestRunner::class)
class ClinicScreensTest {
    @get:Rule val compose = createEmptyComposeRule()
    /**
     * JUnit 4 builds a new test-class instance for each test method, so every test gets its own
     * server, and stop shuts it down afterwards.
     */
    private val server = StubServer().apply { start(0) }
    /**
     * A getter, not a stored value: it reads TestApp.app.graph on every use, so after onCreate
     * rebuilds the graph, later reads see the new one.
     */
    private val g get() = TestApp.app.graph
    /**
     * Also read fresh on each use, so an assertion sees the settings as they stand after the last
     * UI action.
     */
    private val settings get() = g.repo.settings.value

    @After fun stop() = server.stop()

    /**
     * Indexes every node that accepts text input, in tree order; in the template editor field(0)
     * is the title and field(1) the recommendations, so adding a field above them shifts these
     * indices.
     */
    private fun field(i: Int): SemanticsNodeInteraction = compose.onAllNodes(hasSetTextAction())[i]
    private fun click(text: String) = compose.onNodeWithText(text).performClick()
    private fun scrollClick(text: String) = compose.onNodeWithText(text).performScrollTo().performClick()

    /**
     * Returns the scenario so a test can close the activity and relaunch it, as the restart test
     * does.
     */
    private fun openSettings(): ActivityScenario<MainActivity> {
        val scenario = TestApp.launch(server)
        scrollClick("Настройки")
        return scenario
    }

    // Native graphics measure text as a phone does, so a long value can crowd the title out.
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Test fun memoTemplatesEditAddDeleteAndRestore() {
        openSettings()
        scrollClick("Шаблоны рекомендаций")
        // The title keeps its share of the row beside a long first line of recommendations.
        compose.onNodeWithText("После пломбы", useUnmergedTree = true).assertIsDisplayed()
        click("После пломбы")
        field(0).performTextReplacement("После пломбы (композит)")
        click("Готово")
        compose.onNodeWithText("После пломбы (композит)").assertExists()
        assertEquals("После пломбы (композит)", settings.memoTemplates.first().title)

        click("Добавить")
        // A new template starts empty, and "Готово" stays disabled until it has content.
        compose.onNodeWithText("Готово").assertIsNotEnabled()
        // The trailing space is deliberate: the assertion below expects the title saved without
        // it, so saving trims.
        field(0).performTextInput("После установки брекетов ")
        field(1).performTextInput("Два дня без красящих продуктов.")
        click("Готово")
        val added = settings.memoTemplates.last()
        assertEquals("После установки брекетов" to "Два дня без красящих продуктов.", added.title to added.recommendations)
        // Exactly one more than the defaults, which shows that the earlier rename replaced the
        // first template instead of adding one.
        assertEquals(ClinicDefaults.templates.size + 1, settings.memoTemplates.size)

        scrollClick("После установки брекетов")
        scrollClick("Удалить шаблон")
        // onNodeWithText matches whole text by default, so this finds the dialog's "Удалить"
        // button and not "Удалить шаблон".
        compose.onNodeWithText("Удалить").performClick()
        // Lets the UI settle so the deletion has reached the repository before the state is read.
        compose.waitForIdle()
        assertTrue(settings.memoTemplates.none { it.id == added.id })

        scrollClick("Вернуть стандартные шаблоны")
        compose.onNodeWithText("Вернуть").performClick()
        compose.waitForIdle()
        // Restoring brings back the exact default list, so the renamed first template gets its
        // original title again, checked on the next line.
        assertEquals(ClinicDefaults.templates, settings.memoTemplates)
        compose.onNodeWithText("После пломбы").assertExists()
    }

    @Test fun consentTextIsEditedTrimmedAndNeverBlank() {
        openSettings()
        scrollClick("Текст согласия на запись")
        // Two spaces count as blank, so the consent text cannot be saved.
        field(0).performTextReplacement("  ")
        compose.onNodeWithText("Готово").assertIsNotEnabled()
        field(0).performTextReplacement(" Пациент согласен на запись приёма. ")
        click("Готово")
        // The surrounding spaces typed above are gone, so the consent text is trimmed on save.
        assertEquals("Пациент согласен на запись приёма.", settings.consentText)
    }

    @Test fun doctorAndClinicDetailsAreKeptAfterRestart() {
        val scenario = openSettings()
        // Only fields 0, 2 and 3 are filled; field 1 is left as it is.
        field(0).performTextInput("Смирнова Ольга Игоревна")
        field(2).performTextInput("Клиника на Литейном")
        field(3).performTextInput("Литейный пр., 10")
        // The activity is closed before the app is rebuilt, so the next launch reads only what was
        // stored.
        scenario.close()
        // The graph is rebuilt from the files the Repository wrote, as on the next start.
        TestApp.app.onCreate()
        ActivityScenario.launch(MainActivity::class.java)
        // The clinic name and address are expected on the start screen itself; the doctor's name
        // is checked only after opening settings.
        compose.onNodeWithText("Клиника на Литейном").assertExists()
        compose.onNodeWithText("Литейный пр., 10").assertExists()
        scrollClick("Настройки")
        compose.onNodeWithText("Смирнова Ольга Игоревна").assertExists()
    }
}
