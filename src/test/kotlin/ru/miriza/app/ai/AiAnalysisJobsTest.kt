/*
 * Drives the AI analysis end to end through the UI against a StubServer. Each test signs in over
 * raw HTTP, seeds a patient and consultation through the app's repository, relaunches the app
 * signed in and moves between screens with the graph's nav. It then checks both what shows on
 * screen and what the repository stored. Because the helper calls and the app use the same server
 * accounts, trial counters and request ids are shared between them. waitFor advances Robolectric's
 * paused main looper, which is what lets the app's 5-second polls fire.
 */
package ru.miriza.app.ai

import android.os.Looper
import android.webkit.WebView
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import ru.miriza.app.Screen
import ru.miriza.app.TestApp
import ru.miriza.app.android.MemoPrint
import ru.miriza.app.core.AiLine
import ru.miriza.app.core.AiPipeline
import ru.miriza.app.core.Analysis
import ru.miriza.app.core.Consent
import ru.miriza.app.core.Settings
import ru.miriza.app.data.appJson
import ru.miriza.stub.StubServer
import java.net.HttpURLConnection
import java.net.URL
import java.time.Duration
import java.util.UUID

/**
 * The AI analysis from the app's start against the server stand-in: a consultation stored through
 * the app's Repository, the review opened, the transcript sent and the result polled for.
 */
@RunWith(RobolectricTestRunner::class)
class AiAnalysisJobsTest {
    @get:Rule val compose = createEmptyComposeRule()
    /**
     * Port 0 picks a free port; the network test later restarts the server on the same port it got
     * here.
     */
    private val server = StubServer().apply { start(0) }
    /**
     * A getter rather than a stored value, because TestApp.restart calls onCreate again and the
     * graph read here must be the current one.
     */
    private val g get() = TestApp.app.graph
    /**
     * Set by start; any test that reads it before start fails with an uninitialized-property
     * error.
     */
    private lateinit var cid: String

    @After fun stop() = server.stop()

    /**
     * Five time-stamped lines that alternate doctor and patient; the patient lines carry the name,
     * phone, allergy and medication that the de-identification and verification tests look for.
     */
    private val text = """
        [00:00:01] Здравствуйте, что вас беспокоит?
        [00:00:05] Болит зуб 36 третий день, Петров Иван, телефон +7 912 345-67-89.
        [00:00:12] Есть ли аллергия на лекарства?
        [00:00:15] Аллергия на лидокаин, и принимаю аспирин каждый день.
        [00:00:21] Хорошо, сделаем снимок. Есть вопросы?
    """.trimIndent()

    /**
     * Minimal HTTP client for the calls the app itself does not make. A body is written only when
     * one is given, and for status 400 or above the error stream is read, so a failed answer comes
     * back as text instead of throwing.
     */
    private fun http(method: String, path: String, body: String?, token: String? = null): String {
        val c = URL(server.url + path).openConnection() as HttpURLConnection
        c.requestMethod = method
        token?.let { c.setRequestProperty("Authorization", "Bearer $it") }
        if (body != null) { c.doOutput = true; c.outputStream.use { it.write(body.toByteArray()) } }
        return (if (c.responseCode < 400) c.inputStream else c.errorStream).readBytes().decodeToString()
    }

    /**
     * Goes through the server's code sign-in: request a code, read it back with codeFor, verify,
     * and take token from the JSON answer. A missing token fails on !!.
     */
    private fun signIn(email: String): String {
        http("POST", "/v1/auth/request-code", """{"email":"$email"}""")
        val r = http("POST", "/v1/auth/verify", """{"email":"$email","code":"${server.codeFor(email)}"}""")
        return appJson.parseToJsonElement(r).jsonObject["token"]!!.jsonPrimitive.content
    }

    /** Stores a patient and a consultation with [text], [seed]s more, and starts the app signed in as [token]. */
    private fun start(token: String = signIn("doc@clinic.ru"), seed: () -> Unit = {}) {
        // This restart writes settings with no token only to get a graph whose repo can be seeded;
        // launch below rewrites the settings with the token and rebuilds again.
        val repo = TestApp.restart(server).graph.repo
        val p = repo.addPatient("Петров Иван Сергеевич", "", "+7 912 345-67-89", "")
        cid = repo.addConsultation(p.id).id
        repo.setText(cid, text)
        repo.setConsent(cid, Consent("1", true, 1L))
        seed()
        repo.flush()
        TestApp.launch(server, Settings(token = token, email = "doc@clinic.ru", doctorName = "Иванов И. И."))
    }

    /**
     * With sub true, a node matches when its text contains the given text.
     */
    private fun has(text: String, sub: Boolean = false) =
        compose.onAllNodesWithText(text, substring = sub).fetchSemanticsNodes().isNotEmpty()

    /** Lets the app's clock run (polls wait 5 s) until [text] shows. */
    private fun waitFor(text: String, sub: Boolean = false) {
        // A 30-second real-time limit. Each round advances the main looper by one second of
        // virtual time, so a 5-second poll fires within a few rounds, and the short sleep gives
        // background threads time to post their results.
        val end = System.currentTimeMillis() + 30_000
        while (!has(text, sub)) {
            check(System.currentTimeMillis() < end) { "«$text» never showed" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
            Thread.sleep(20)
        }
    }

    /**
     * Clicks the first node with the text. Scrolling is tried first but its failure is ignored,
     * because performScrollTo throws for nodes outside a scrollable container.
     */
    private fun click(text: String) =
        compose.onAllNodesWithText(text)[0].apply { runCatching { performScrollTo() } }.performClick()

    /**
     * single() fails unless the consultation holds exactly one analysis.
     */
    private fun analysis() = g.repo.consultation(cid)!!.analyses.single()

    private fun sendFromReview() {
        // Navigation changes UI state, so it runs on the UI thread.
        compose.runOnUiThread { g.nav.go(Screen.Review(cid)) }
        click("Отправить на анализ")
    }

    /**
     * Shared setup for the tests that need a finished protocol: the approve button shows only once
     * the analysis has returned one.
     */
    private fun openDone() {
        start()
        sendFromReview()
        waitFor("Утвердить")
    }

    @Test fun reviewShowsLabelsAndTheSentTranscriptComesBackAsProtocol() {
        start()
        compose.runOnUiThread { g.nav.go(Screen.ConsultationView(cid)) }
        click("Анализ ИИ")
        // In the review text the two words of the name became two patient labels and the phone
        // became a phone label.
        waitFor("[ПАЦИЕНТ 1.1] [ПАЦИЕНТ 2.1], телефон [ТЕЛЕФОН 1.1]", sub = true)
        compose.waitForIdle()
        // At this point neither the phone digits nor the surname may remain anywhere on screen.
        assertFalse(has("912", sub = true) || has("Петров", sub = true))
        // Three replacements in all: two name words and the phone.
        assertTrue(has("Замен: 3", sub = true))
        click("Отправить на анализ")
        waitFor("Протокол готовится…")
        waitFor("Утвердить")
        // Names and the phone come back in the protocol; the server saw only labels.
        assertTrue(has("Болит зуб 36 третий день, Петров Иван, телефон +7 912 345-67-89.", sub = true))
        // The stored text that was sent is checked too, not only the screen.
        val p = analysis().pipeline!!
        assertFalse(analysis().sentText.contains("Петров"))
        assertEquals(listOf("doctor", "patient", "doctor", "patient", "doctor"), p.transcript.map { it.role })
        // The first protocol returned is version 1.
        assertEquals(1, p.latest!!.version)
    }

    @Test fun editSaveApproveThenEditMakesANewDraft() {
        openDone()
        // The first editable field is the summary, as the check of summary below confirms.
        compose.onAllNodes(hasSetTextAction())[0].performScrollTo().performTextInput("Кариес 36")
        // A comma typed after a tooth stays in the field, so a second tooth can follow it.
        compose.onNode(hasSetTextAction() and hasText("36")).performScrollTo().performTextReplacement("36,")
        compose.onNode(hasSetTextAction() and hasText("36,")).performTextInput("37")
        click("Сохранить")
        var v = analysis().pipeline!!.latest!!
        assertEquals("Кариес 36", appJson.parseToJsonElement(v.fields).jsonObject["summary"]!!.jsonPrimitive.content)
        // teeth is stored as a JSON array of two strings, so the typed comma acted as a separator
        // between the teeth.
        assertEquals("[\"36\",\"37\"]", appJson.parseToJsonElement(v.fields).jsonObject["complaints"]!!.jsonArray[0].jsonObject["teeth"].toString())
        // fieldMeta is compared as raw JSON text, so the key order status then editedByDoctor
        // matters; the first argument prints the whole meta on failure.
        assertTrue(v.fieldMeta, v.fieldMeta.contains(""""summary":{"status":"unchecked","editedByDoctor":true}"""))
        click("Утвердить")
        // The doctor's name from the settings appears once the approval is stored.
        waitFor("Иванов И. И.")
        v = analysis().pipeline!!.latest!!
        // Approving marks version 1 itself; it does not create a new version.
        assertEquals(listOf(1, "approved", "Иванов И. И."), listOf(v.version, v.status, v.approvedBy))
        compose.onAllNodes(hasSetTextAction())[0].performScrollTo().performTextReplacement("Кариес 36, пульпит")
        click("Сохранить")
        // Editing after approval keeps the approved version and appends a new draft after it.
        val versions = analysis().pipeline!!.protocolVersions
        assertEquals(listOf("approved", "draft"), versions.map { it.status })
        assertTrue(versions[1].fields.contains("Кариес 36, пульпит"))
    }

    @Test fun verificationAddsOneOmissionAndMarksOneAsPresent() {
        openDone()
        click("Проверить протокол")
        // The button gives way to a progress label while the check runs and comes back when it
        // ends.
        waitFor("Готовится…")
        waitFor("Проверить протокол")
        // The first suggestion is added to the protocol and the second is marked as already
        // present, which leaves no open omissions.
        click("Добавить")
        click("Уже есть")
        waitFor("Проверяющий не нашёл пропусков")
        val p = analysis().pipeline!!
        val fields = appJson.parseToJsonElement(p.latest!!.fields).jsonObject
        // The added text is the patient's transcript line, written into allergies.
        assertEquals("Аллергия на лидокаин, и принимаю аспирин каждый день.", fields["allergies"]!!.jsonPrimitive.content)
        assertEquals("", fields["currentMedications"]!!.jsonPrimitive.content)
        val meta = appJson.parseToJsonElement(p.latest!!.fieldMeta).jsonObject
        // The field's sources record the doctor's question that the omission referred to.
        assertEquals("""["Есть ли аллергия на лекарства?"]""", meta["allergies"]!!.jsonObject["sources"].toString())
        // Marking a suggestion as present changes only the status; the field's text stays empty.
        assertEquals("supported", meta["currentMedications"]!!.jsonObject["status"]!!.jsonPrimitive.content)
        // Both omission indices, 0 and 1, are kept as resolved.
        assertEquals(listOf(0, 1), p.resolvedOmissions)
    }

    @Test fun communicationAndMetricsAreGenerated() {
        openDone()
        // Both fields are cleared first, so the text waited for can only come from the generation
        // this click starts.
        g.repo.updatePipeline(cid, analysis().id) { it.copy(communication = "", metrics = "") }
        click("Оценить коммуникацию")
        waitFor("Готовится…")
        waitFor("Врач задал вопросов: 3", sub = true)
        // The raw metrics key is shown on screen.
        assertTrue(has("doctorTalkSharePercent", sub = true))
        assertTrue(analysis().pipeline!!.followUps.isEmpty())
    }

    /** The first node matching [m] laid out below the text [label], as the editor puts a field under its label. */
    private fun below(label: String, m: SemanticsMatcher): SemanticsNodeInteraction {
        // Among the nodes that match and lie below the label's y, it takes the one closest to the
        // label; minBy fails when none lies below. The index comes from withIndex before
        // filtering, so it points into the full node list.
        val y = compose.onNodeWithText(label).fetchSemanticsNode().positionInRoot.y
        val all = compose.onAllNodes(m)
        return all[all.fetchSemanticsNodes().withIndex().filter { it.value.positionInRoot.y > y }.minBy { it.value.positionInRoot.y }.index]
    }

    /** Prints the memo and returns the HTML handed to the print WebView. */
    private fun printedMemo(): String {
        click("Печать / PDF")
        waitFor("Выдана:", sub = true)
        // MemoPrint keeps the print WebView in a private field named current, read here by
        // reflection; the shadow records the last loadDataWithBaseURL call, whose data is the
        // memo's HTML.
        val web = MemoPrint::class.java.getDeclaredField("current").apply { isAccessible = true }.get(MemoPrint) as WebView
        return shadowOf(web).lastLoadDataWithBaseURL.data
    }

    @Test fun memoNeedsApprovalThenIsBuiltAndPrinted() {
        openDone()
        // The doctor adds a priced stage to the plan in the protocol editor.
        below("Этапы", hasText("+ Добавить пункт")).performScrollTo().performClick()
        below("Этап", hasSetTextAction()).performScrollTo().performTextInput("Лечение каналов 36")
        below("Стоимость, ₽", hasSetTextAction()).performScrollTo().performTextInput("12000")
        click("Сохранить")
        // The editor hides the flag: the model sets it on a price it heard, for the doctor to confirm.
        g.repo.updatePipeline(cid, analysis().id) { pl ->
            pl.copy(protocolVersions = pl.protocolVersions.map {
                // A plain string replace on the stored fields JSON, which works only while the
                // flag is written in compact form with no spaces.
                it.copy(fields = it.fields.replace("\"needsDoctorConfirmation\":false", "\"needsDoctorConfirmation\":true"))
            })
        }
        click("Составить памятку")
        // Building the memo is refused until the protocol is approved.
        waitFor("Сначала утвердите протокол.")
        click("Утвердить")
        click("Составить памятку")
        waitFor("Печать / PDF")
        click("После пломбы")
        var html = printedMemo()
        for (part in listOf("ПАМЯТКА ПОСЛЕ КОНСУЛЬТАЦИИ", "Петров Иван Сергеевич", "+7 912 345-67-89", "Стандартные рекомендации — После пломбы",
            "Лечение каналов 36", "уточняется", "Итоговая стоимость уточняется")) {
            assertTrue(part, html.contains(part))
        }
        // No visit time has been entered yet, so that line is left out of the memo.
        assertFalse(html.contains("Дата и время"))
        // after_filling is the id of the template picked by the click above.
        assertEquals(listOf("after_filling"), analysis().pipeline!!.memo!!.templateIds)
        // The doctor confirms the stage's price and the next visit.
        click("12\u00a0000\u00a0₽")
        // The last editable field on the screen takes the next visit's date and time.
        compose.onAllNodes(hasSetTextAction()).onLast().performScrollTo().performTextInput("20 декабря, 10:00")
        html = printedMemo()
        for (part in listOf("Итого: 12\u00a0000\u00a0₽ ориентировочно", "Дата и время: 20 декабря, 10:00")) assertTrue(part, html.contains(part))
        // Once the only unconfirmed price is confirmed, no pending mark remains in the memo.
        assertFalse(html.contains("уточняется"))
        // The stage with order 1 is stored as confirmed.
        assertEquals(listOf(1), analysis().pipeline!!.memo!!.confirmedStageCosts)
    }

    @Test fun deleteAnalysis() {
        openDone()
        val id = analysis().id
        click("Удалить анализ")
        click("Удалить")
        compose.waitForIdle()
        assertTrue(g.repo.consultation(cid)!!.analyses.isEmpty())
        // Deletion also reaches the persisted data.json, not only the in-memory state.
        assertFalse(g.platform.files.read("data.json")!!.contains(id))
        // Opening the deleted analysis by its id shows the deleted message instead of failing.
        compose.runOnUiThread { g.nav.go(Screen.AiAnalysis(cid, id)) }
        waitFor("Анализ удалён")
    }

    @Test fun pendingAnalysisStoppedByTheNetworkResumesAndCompletes() {
        val token = signIn("doc@clinic.ru")
        start(token)
        sendFromReview()
        waitFor("Протокол готовится…")
        val end = System.currentTimeMillis() + 10_000
        // Waits until the server has counted the trial use, so the job is known to have reached it
        // before the server stops. Each round is a real request, with no pause between them.
        while (!http("GET", "/v1/me", null, token).contains("\"trialUsed\":1")) check(System.currentTimeMillis() < end)
        // The port is read from the end of the url so the server can come back on the address the
        // app already uses.
        val port = server.url.substringAfterLast(':').toInt()
        server.stop()
        waitFor("Нет связи с сервером", sub = true)
        // Losing the connection keeps the analysis pending and sets errorCode to network; it is
        // not failed.
        assertEquals(listOf("pending", "network"), analysis().let { listOf(it.status, it.errorCode) })
        server.start(port)
        click("Повторить")
        waitFor("Утвердить")
        assertEquals("done", analysis().status)
    }

    @Test fun paymentForeignAndExpiredAnswersAreShown() {
        val token = signIn("doc@clinic.ru")
        val other = signIn("other@clinic.ru")
        val foreign = UUID.randomUUID().toString()
        // The other account submits with this requestId, so the app's later poll for it gets an
        // answer for someone else's job.
        http("POST", "/v1/analyses", """{"requestId":"$foreign","text":"Болит зуб","sourceLabel":"x"}""", other)
        // The trial of this account is used up.
        repeat(3) { http("POST", "/v1/analyses", """{"requestId":"${UUID.randomUUID()}","text":"Болит зуб","sourceLabel":"x"}""", token) }
        // Two pending analyses written straight into storage: one whose requestId belongs to the
        // other account, and one with a fresh requestId the server never saw.
        val ids = listOf(foreign, UUID.randomUUID().toString()).map { requestId ->
            Analysis(UUID.randomUUID().toString(), requestId, 1L, "pending", "", kind = "consultation",
                pipeline = AiPipeline(listOf(AiLine(1, 0.0, 5.0, "Болит зуб", "Болит зуб"))))
        }
        start(token) { ids.forEach { g.repo.addAnalysis(cid, it) } }
        // The foreign one must end failed and the unknown one expired, each showing its stored
        // errorMessage.
        for ((a, status) in ids.zip(listOf("failed", "expired"))) {
            compose.runOnUiThread { g.nav.go(Screen.AiAnalysis(cid, a.id)) }
            waitFor(if (status == "expired") "Результат не получен" else "Анализ не выполнен")
            val stored = g.repo.consultation(cid)!!.analyses.first { it.id == a.id }
            assertEquals(status, stored.status)
            assertTrue(has(stored.errorMessage))
        }
        // Two back steps leave both analysis screens before sending from the review.
        compose.runOnUiThread { g.nav.back(); g.nav.back() }
        sendFromReview()
        waitFor("Анализ не выполнен")
        // last() is the analysis this send created, after the two seeded ones.
        val sent = g.repo.consultation(cid)!!.analyses.last()
        // The three submissions above used up the trial, so the server refuses this one.
        assertEquals("trial_over", sent.errorCode)
        assertTrue(has(sent.errorMessage))
    }
}
