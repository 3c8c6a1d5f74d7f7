/*
 * Exercises the consultation screen through the whole app. Each test writes a patient and one
 * consultation through the Repository, flushes them to disk, launches MainActivity and reaches the
 * consultation by tapping its creation time on the patient card. The tests check that edited text
 * survives closing and launching again, and that an undecodable data.json is not lost when a new
 * save happens. They also check that declined consent disables recording and analysis until
 * reversed, that Share starts a chooser around a send intent, and that deletion asks first and
 * removes the record from the file.
 */
package ru.miriza.app.consult

import android.content.Intent
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import ru.miriza.app.Screen
import ru.miriza.app.TestApp
import ru.miriza.app.android.MainActivity
import ru.miriza.stub.StubServer
import java.io.File

/**
 * The consultation screen from the app's start: a patient with one consultation is stored through
 * the app's Repository, MainActivity starts from the files, and the consultation is opened from
 * the patient's card.
 */
@RunWith(RobolectricTestRunner::class)
class ConsultationScreenTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val server = StubServer().apply { start(0) }
    /**
     * A getter, read anew on each use, so it follows whichever graph TestApp.app holds after a
     * restart or launch.
     */
    private val g get() = TestApp.app.graph

    @After fun stop() = server.stop()

    /**
     * Returns the scenario, so a test can close it, together with the consultation id for
     * repository checks.
     */
    private fun open(text: String = ""): Pair<ActivityScenario<MainActivity>, String> {
        val repo = TestApp.restart(server).graph.repo
        val p = repo.addPatient("Иванова Анна Петровна", "01.02.1980", "", "")
        val c = repo.addConsultation(p.id)
        repo.setText(c.id, text)
        // Flushed before launch, so MainActivity starts from what was written to the data files.
        repo.flush()
        val scenario = TestApp.launch(server)
        compose.runOnUiThread { g.nav.go(Screen.PatientCard(p.id)) }
        // The row is found by the creation time formatted exactly as the app formats it; the wait
        // that follows holds until the consultation screen's delete button is shown.
        compose.onNodeWithText(g.platform.formatDateTime(c.createdAt)).performClick()
        compose.waitUntil(10_000) { has("Удалить консультацию") }
        return scenario to c.id
    }

    private fun has(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    @Test fun editedTextIsKeptAfterRestart() {
        val (scenario, id) = open()
        // Share starts disabled because the consultation was saved with empty text.
        compose.onNodeWithText("Поделиться").assertIsNotEnabled()
        compose.onNode(hasSetTextAction()).performClick().performTextInput("Жалобы на кашель")
        compose.onNodeWithText("Готово").performClick()
        compose.onNodeWithText("Поделиться").assertIsEnabled()
        // After closing the scenario and launching again, the text is checked both in the
        // repository and on the view screen.
        scenario.close()
        TestApp.launch(server)
        assertEquals("Жалобы на кашель", g.repo.consultation(id)?.text)
        compose.runOnUiThread { g.nav.go(Screen.ConsultationView(id)) }
        compose.onNodeWithText("Жалобы на кашель").assertExists()
    }

    @Test fun undecodableDataFileIsKeptAside() {
        val dir = File(TestApp.app.filesDir, "data").apply { mkdirs() }
        // A truncated JSON document that cannot be decoded.
        File(dir, "data.json").writeText("""{"patients":[{"id":""")
        TestApp.restart(server).graph.repo.apply { addPatient("Иванова Анна Петровна", "", "", ""); flush() }
        // Some file in the data folder still holds the original broken bytes, so the new save did
        // not discard them.
        assertTrue(dir.listFiles()!!.any { it.readText() == """{"patients":[{"id":""" })
    }

    @Test fun declinedConsentDisablesRecordingUntilPatientAgrees() {
        val (_, id) = open("Жалобы на кашель")
        compose.onNodeWithText("Записать").performClick()
        compose.onNodeWithText("Пациент отказался").performClick()
        compose.waitUntil(10_000) { has("Пациент отказался от записи") }
        // The double !! fails the test if no consultation or no consent record exists after the
        // refusal.
        assertFalse(g.repo.consultation(id)!!.consent!!.accepted)
        compose.onNodeWithText("Записать").assertIsNotEnabled()
        // Analysis is disabled along with recording while consent is declined.
        compose.onNodeWithText("Анализ ИИ").assertIsNotEnabled()
        compose.onNodeWithText("Пациент передумал").performScrollTo().performClick()
        compose.onNodeWithText("Пациент согласен").performClick()
        compose.waitForIdle()
        assertTrue(g.repo.consultation(id)!!.consent!!.accepted)
        // Agreeing leads straight to the recording screen for this same consultation.
        assertEquals(Screen.RecordingView(id), g.nav.current)
        compose.onNodeWithText("Запись").assertExists()
    }

    @Test fun shareSendsTextThroughChooser() {
        val (_, id) = open("[00:00:01] Жалобы на кашель")
        compose.onNodeWithText("Поделиться").performClick()
        // Robolectric records started activities; the one started by Share is a chooser whose
        // EXTRA_INTENT carries the send intent.
        val chooser = shadowOf(TestApp.app).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals("[00:00:01] Жалобы на кашель", send.getStringExtra(Intent.EXTRA_TEXT))
        val created = g.repo.consultation(id)!!.createdAt
        // The subject is the prefix plus the same formatted creation time that was used to find
        // the row.
        assertEquals("Консультация " + g.platform.formatDateTime(created), send.getStringExtra(Intent.EXTRA_SUBJECT))
    }

    @Test fun deleteAsksThenRemovesConsultation() {
        val (_, id) = open("Жалобы на кашель")
        compose.onNodeWithText("Удалить консультацию").performScrollTo().performClick()
        // Cancel must leave the consultation in place.
        compose.onNodeWithText("Отмена").performClick()
        assertNotNull(g.repo.consultation(id))
        compose.onNodeWithText("Удалить консультацию").performScrollTo().performClick()
        compose.onNodeWithText("Удалить").performClick()
        compose.waitUntil(10_000) { has("Нет консультаций") }
        assertNull(g.repo.consultation(id))
        // Reads the file on disk as well, so the removal must have been persisted and not only
        // dropped from memory.
        assertFalse(File(TestApp.app.filesDir, "data/data.json").readText().contains(id))
    }
}
