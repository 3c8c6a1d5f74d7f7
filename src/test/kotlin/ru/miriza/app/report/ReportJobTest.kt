package ru.miriza.app.report

import android.content.Intent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import ru.miriza.app.Screen
import ru.miriza.app.TestApp
import ru.miriza.app.android.MainActivity
import ru.miriza.app.api.ApiResult
import ru.miriza.app.core.Settings
import ru.miriza.stub.StubServer
import java.util.concurrent.TimeUnit

/** The short report from the review screen against the server stand-in: read, share, refusals. */
@RunWith(RobolectricTestRunner::class)
class ReportJobTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val server = StubServer().apply { start(0) }
    private lateinit var scenario: ActivityScenario<MainActivity>
    private val g get() = TestApp.app.graph

    @After fun stop() = server.stop()

    /** Signs in through the app's api with the code the stand-in issued, then starts the app signed in. */
    private fun launchSignedIn() {
        TestApp.restart(server)
        val token = runBlocking {
            g.api.requestCode("doc@clinic.ru")
            (g.api.verify("doc@clinic.ru", server.codeFor("doc@clinic.ru")!!, "d", "android", "1") as ApiResult.Ok).value.token
        }
        scenario = TestApp.launch(server, Settings(token = token, email = "doc@clinic.ru"))
    }

    private fun consultation(text: String): String {
        val p = g.repo.addPatient("Петрова Мария Ивановна", "", "", "")
        val c = g.repo.addConsultation(p.id)
        g.repo.setText(c.id, text)
        return c.id
    }

    /** Waits for [text], letting the runner's poll delays pass on the main looper. */
    private fun waitFor(text: String) = compose.waitUntil(20_000) {
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    private fun shortReportFromReview(cid: String) {
        g.nav.go(Screen.Review(cid))
        waitFor("Краткий отчёт")
        compose.onNodeWithText("Краткий отчёт").performClick()
    }

    @Test fun shortReportIsReadAndShared() {
        launchSignedIn()
        val cid = consultation("Мария Петрова: у меня болит зуб 36 уже неделю.\nЗапишитесь на повторный приём, мой телефон +7 912 345-67-89.")
        shortReportFromReview(cid)
        // The name went out as a label and comes back in the cards.
        waitFor("Жалоба: Петрова Мария Ивановна: у меня болит зуб 36")
        assertFalse(g.repo.consultation(cid)!!.analyses.single().sentText.contains("Петрова"))
        waitFor("Не записан на повторный приём")
        waitFor("Аллергии")

        compose.onNodeWithText("Поделиться").performClick()
        val shared = shadowOf(TestApp.app).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
            .getStringExtra(Intent.EXTRA_TEXT)!!
        assertTrue(shared, shared.startsWith("═══ КРАТКО ═══\nconsultation: реплик в тексте — 2. Жалоба: Петрова Мария Ивановна"))
        assertTrue(shared, "(!) Не записан на повторный приём" in shared && "[ТЕЛЕФОН]" in shared)

        compose.onNodeWithText("Удалить отчёт").performScrollTo().performClick()
        waitFor("Удалить отчёт?")
        compose.onNodeWithText("Удалить").performClick()
        compose.waitForIdle()
        assertTrue(g.repo.consultation(cid)!!.analyses.isEmpty())
    }

    @Test fun refusalsAreTheScreensMessage() {
        launchSignedIn()
        val cid = consultation("Болит зуб 46.")
        // Without the server the report waits, with the network's message and a retry; the server
        // never got it, so the retry learns it has expired (410).
        val url = g.repo.settings.value.serverUrl
        g.repo.updateSettings { it.copy(serverUrl = "http://127.0.0.1:9") }
        shortReportFromReview(cid)
        waitFor("Нет связи с сервером")
        g.repo.updateSettings { it.copy(serverUrl = url) }
        compose.onNodeWithText("Попробовать снова").performClick()
        waitFor("Отчёт не получен")
        waitFor("Результат больше не хранится на сервере.")

        // The trial is used up after three reports: the fourth is refused with 402.
        val refused = List(4) {
            g.analyses.start(cid, "Болит зуб 46.", "consultation").id.also { id ->
                compose.waitUntil(20_000) { ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS); !g.analyses.isRunning(id) }
            }
        }.last().let { id -> g.repo.consultation(cid)!!.analyses.single { it.id == id } }
        assertEquals("failed" to "trial_over", refused.status to refused.errorCode)
        g.nav.go(Screen.Report(cid, refused.id))
        waitFor("Ошибка")
        waitFor(refused.errorMessage)
    }
}
