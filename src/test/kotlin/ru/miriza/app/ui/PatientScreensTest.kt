/*
 * Exercises the patient list, search, editor and card through the launched MainActivity under
 * Robolectric with a StubServer, checking results both on screen and directly in g.repo and g.nav.
 * The first test takes one patient through creation, search, editing and deletion. The second
 * stores a patient through the repository before the UI starts, then checks the card, starting a
 * consultation, and the card of a patient who has been deleted.
 */
package ru.miriza.app.ui

import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.miriza.app.Screen
import ru.miriza.app.TestApp
import ru.miriza.stub.StubServer

/** Patients from the app's start: the list, search, the editor and the card. */
@RunWith(RobolectricTestRunner::class)
class PatientScreensTest {
    @get:Rule val compose = createEmptyComposeRule()
    /**
     * JUnit 4 makes a new instance per test, so each test has its own server, which stop shuts
     * down.
     */
    private val server = StubServer().apply { start(0) }
    private val g get() = TestApp.app.graph

    @After fun stop() = server.stop()

    /**
     * Reports whether a matching node exists right now without asserting, so it can be polled
     * inside waitUntil, where assertExists would throw.
     */
    private fun has(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    private fun field(i: Int): SemanticsNodeInteraction = compose.onAllNodes(hasSetTextAction())[i]

    @Test fun addSearchEditAndDeletePatient() {
        TestApp.launch(server)
        compose.onNodeWithText("Пациенты").performScrollTo().performClick()
        compose.onNodeWithText("Пациентов пока нет").assertExists()
        compose.onNodeWithText("Новый пациент").performClick()
        // An empty name is refused: "Готово" stays off until a name is typed.
        compose.onNodeWithText("Готово").assertIsNotEnabled()
        field(0).performTextInput("   ")
        compose.onNodeWithText("Готово").assertIsNotEnabled()
        field(0).performTextReplacement("Иванова Анна Петровна")
        // The date is typed as bare digits ddmmyyyy; the line under the name shows it as
        // 01.02.1980.
        field(1).performTextInput("01021980")
        // Typed with a leading 8; it is stored and shown as +7(912)345-67-89.
        field(2).performTextInput("89123456789")
        compose.onNodeWithText("Готово").assertIsEnabled().performClick()
        compose.onNodeWithText("01.02.1980 · +7(912)345-67-89").assertExists()
        val p = g.repo.data.value.patients.single()
        assertEquals("Иванова Анна Петровна" to "+7(912)345-67-89", p.fullName to p.phone)
        // Saving a new patient opens that patient's card, not the list.
        assertEquals(Screen.PatientCard(p.id), g.nav.current)

        // Back to the list (the new-patient form was replaced), then search by phone digits and name.
        compose.onNodeWithText("Пациенты").performClick()
        // "912 345" contains a space, yet it finds "+7(912)345-67-89", so the search looks past
        // the phone's punctuation and spacing.
        field(0).performTextInput("912 345")
        compose.onNodeWithText("Иванова Анна Петровна").assertExists()
        field(0).performTextReplacement("Сидоров")
        compose.onNodeWithText("Ничего не найдено").assertExists()
        // The lowercase "иванова" still finds "Иванова", so the name search ignores case.
        field(0).performTextReplacement("иванова")
        compose.onNodeWithText("Иванова Анна Петровна").performClick()

        compose.onNodeWithText("Изменить").performClick()
        field(0).performTextReplacement("Иванова Анна Сергеевна")
        compose.onNodeWithText("Готово").performClick()
        compose.onNodeWithText("Иванова Анна Сергеевна").assertExists()
        // patient returns a nullable value; if the patient is missing, the comparison fails
        // against null instead of throwing.
        assertEquals("Иванова Анна Сергеевна", g.repo.patient(p.id)?.fullName)

        compose.onNodeWithText("Изменить").performClick()
        compose.onNodeWithText("Удалить пациента").performScrollTo().performClick()
        compose.onNodeWithText("Удалить").performClick()
        // Deleting and returning to the list happen after the confirm tap, so the test polls for
        // up to 5 seconds for the empty-list text.
        compose.waitUntil(5_000) { has("Пациентов пока нет") }
        assertTrue(g.repo.data.value.patients.isEmpty())
        assertEquals(Screen.PatientList, g.nav.current)
    }

    @Test fun cardStartsConsultationAndDeletedPatientShowsPlaceholder() {
        // The patient is added through the repository of a restarted app, and flush is called
        // before launch, so the UI starts with one patient already stored.
        val repo = TestApp.restart(server).graph.repo
        // Only the name and the fourth argument are filled; the card is expected to show the
        // fourth one on screen.
        val p = repo.addPatient("Петров Иван", "", "", "Аллергия на пенициллин")
        repo.flush()
        TestApp.launch(server)
        // Navigation is changed directly on the UI thread instead of by tapping through the list.
        compose.runOnUiThread { g.nav.go(Screen.PatientCard(p.id)) }
        compose.onNodeWithText("Аллергия на пенициллин").assertExists()
        compose.onNodeWithText("Нет консультаций").assertExists()
        compose.onNodeWithText("Новая консультация").performClick()
        // single() fails unless exactly one consultation exists, so one tap creates exactly one,
        // tied to this patient.
        val c = g.repo.data.value.consultations.single()
        assertEquals(p.id, c.patientId)
        assertEquals(Screen.ConsultationView(c.id), g.nav.current)

        // Deleting and navigating run in one UI-thread block, so the card opens for an id the
        // repository no longer holds and must show the placeholder.
        compose.runOnUiThread { g.repo.deletePatient(p.id); g.nav.go(Screen.PatientCard(p.id)) }
        compose.onNodeWithText("Пациент удалён").assertExists()
    }
}
