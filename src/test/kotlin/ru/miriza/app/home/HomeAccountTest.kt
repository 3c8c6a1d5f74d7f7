/*
 * Checks the account part of Settings against a StubServer. The covered cases are signing in by
 * e-mail code after a wrong code, showing plan and usage, clearing a token the server does not
 * know, signing out, deleting the account, and a deletion that fails because the server is down.
 * Tests that need an existing account get a token by calling the API directly with the code the
 * server issued, then launch the app with that token in Settings. Server-side state is checked
 * through the same API: a successful me() means the token is still valid. One test runs its own
 * HttpServer that answers /v1/me with a paid plan.
 */
package ru.miriza.app.home

import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import ru.miriza.app.Screen
import ru.miriza.app.TestApp
import ru.miriza.app.android.AndroidHttp
import ru.miriza.app.api.ApiResult
import ru.miriza.app.api.TrueVoiceApi
import ru.miriza.app.core.Settings
import ru.miriza.stub.StubServer

/** The account in Settings from the app's start, against the server stand-in. */
@RunWith(RobolectricTestRunner::class)
class HomeAccountTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val server = StubServer().apply { start(0) }
    /**
     * A getter, so it always reads the graph of the app launched last.
     */
    private val g get() = TestApp.app.graph
    private val email = "doctor@example.ru"

    @After fun stop() = server.stop()

    /**
     * Matches by substring, so a message counts as shown even inside a longer line such as a usage
     * summary.
     */
    private fun has(text: String) = compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    private fun await(text: String) = compose.waitUntil(10_000) { has(text) }
    /**
     * A new API client on each call; its settings lambda points at the StubServer with the given
     * token, empty by default.
     */
    private fun api(token: String = "") = TrueVoiceApi(AndroidHttp, { Settings(serverUrl = server.url, token = token) })

    /** Signs [email] in at the stand-in, as another phone would, and returns the token. */
    private fun token(): String = runBlocking {
        // The code is requested first so that codeFor has one to return; the cast to Ok on the
        // next line fails the test if verification is refused.
        api().requestCode(email)
        (api().verify(email, server.codeFor(email)!!, "", "", "") as ApiResult.Ok).value.token
    }

    /** Launches signed in and opens Settings. */
    private fun openSettings(token: String) {
        // The token and e-mail in Settings make the app start signed in.
        TestApp.launch(server, Settings(token = token, email = email))
        compose.onNodeWithText("Настройки").performClick()
    }

    /**
     * True only while the server still answers me() for this token; it is used after sign-out and
     * deletion to show the token was revoked on the server.
     */
    private fun serverKnows(token: String) = runBlocking { api(token).me() is ApiResult.Ok }

    /**
     * Under the test rule a request's coroutine resumes on the network thread, so its later steps
     * (clearing busy, going back) may still be running when the first change shows: wait for them.
     */
    private fun tapWhenEnabled(label: String) {
        // Requires a node with both the label and the enabled state, since a disabled button with
        // the same label would otherwise satisfy the wait.
        compose.waitUntil(10_000) { compose.onAllNodes(hasText(label) and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText(label).performScrollTo().performClick()
    }

    /**
     * Limits the match to nodes inside a dialog, because the confirm button shares its label with
     * the button that opened it, for example "Выйти".
     */
    private fun confirm(label: String) = compose.onNode(hasText(label) and hasAnyAncestor(isDialog())).performClick()

    @Test fun signInWithEmailCodeAfterAWrongOne() {
        TestApp.launch(server)
        compose.onNodeWithText("Настройки").performClick()
        compose.onNodeWithText("Войти").performScrollTo().performClick()
        // Mixed-case input; the test later expects the stored address in lower case.
        compose.onNode(hasSetTextAction()).performTextInput("Doctor@Example.RU")
        compose.onNodeWithText("Получить код").performClick()
        // Waits for both the issued code and the on-screen confirmation, so the code read on the
        // next line exists.
        compose.waitUntil(10_000) { server.codeFor(email) != null && has("Код отправлен") }
        val code = server.codeFor(email)!!
        // The e-mail field is locked now: the code field is the only one that takes text.
        val code2 = compose.onNode(hasSetTextAction())
        // Always enters a code other than the issued one: if the issued code is "000000" it types
        // "111111", otherwise "000000".
        code2.performTextInput(if (code == "000000") "111111" else "000000")
        tapWhenEnabled("Войти")
        await("Неверный код. Проверьте письмо или запросите новый код.")
        // A refused code must leave no token stored.
        assertEquals("", g.repo.settings.value.token)
        // Replaces the field's text instead of appending, so it holds only the right code.
        code2.performTextReplacement(code)
        tapWhenEnabled("Войти")
        compose.waitUntil(10_000) { g.nav.current == Screen.SettingsView }
        // Kept lower-cased, as the server knows it.
        assertEquals(email, g.repo.settings.value.email)
        assertTrue(serverKnows(g.repo.settings.value.token))
    }

    @Test fun settingsShowsPlanAndUsage() {
        openSettings(token())
        // The usage line comes from the server's answer, so its appearance shows me() succeeded
        // with this token.
        await("осталось 3 из 3")
        compose.onNodeWithText(email).assertExists()
    }

    @Test fun paidAccountShowsPlanStatusAndUsage() {
        // The stand-in never answers paid: this test-only server does, for /v1/me alone.
        val paid = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        paid.createContext("/v1/me") { ex ->
            val b = ("{\"email\":\"$email\",\"plan\":{\"name\":\"Клиника\"},\"statusText\":\"Оплачено\",\"canAnalyze\":true," +
                "\"paidUntil\":\"2031-05-04T00:00:00Z\",\"usedThisMonth\":12,\"monthlyLimit\":300,\"usedToday\":2,\"dailyLimit\":40}").toByteArray()
            ex.sendResponseHeaders(200, b.size.toLong())
            ex.responseBody.use { it.write(b) }
        }
        paid.start()
        try {
            // No StubServer is passed; the app's server URL points at the paid server instead.
            TestApp.launch(null, Settings(serverUrl = "http://127.0.0.1:${paid.address.port}", token = "t", email = email))
            compose.onNodeWithText("Настройки").performClick()
            // Waits for the paid-until date in day.month.year form, derived from the JSON's ISO
            // timestamp, so the answer is on screen before the other fields are checked.
            await("04.05.2031")
            listOf("Клиника", "Оплачено", "12 из 300", "2 из 40").forEach { compose.onNodeWithText(it).assertExists() }
        } finally {
            // Stopped in finally, so a failed assertion still frees the port.
            paid.stop(0)
        }
    }

    @Test fun staleTokenIsCleared() {
        // A token the server never issued; the app is expected to sign itself out once the server
        // refuses it.
        openSettings("no-such-token")
        compose.waitUntil(10_000) { !g.repo.settings.value.signedIn }
        compose.onNodeWithText("Войти").performScrollTo().assertExists()
    }

    @Test fun signOut() {
        val token = token()
        openSettings(token)
        compose.onNodeWithText("Выйти").performScrollTo().performClick()
        confirm("Выйти")
        compose.waitUntil(10_000) { g.nav.current == Screen.Home }
        assertTrue(!g.repo.settings.value.signedIn)
        // Signing out must also revoke the token on the server, not only clear it locally.
        assertTrue(!serverKnows(token))
    }

    @Test fun deleteAccount() {
        val token = token()
        openSettings(token)
        compose.onNodeWithText("Удалить аккаунт").performScrollTo().performClick()
        confirm("Удалить")
        compose.waitUntil(10_000) { !g.repo.settings.value.signedIn }
        // Deletion clears the stored e-mail as well as the token.
        assertEquals("", g.repo.settings.value.email)
        assertTrue(!serverKnows(token))
    }

    @Test fun failedDeletionKeepsTheAccountAndShowsWhy() {
        openSettings(token())
        // Waits for usage first, so the account is fully loaded before the server is stopped.
        await("осталось 3 из 3")
        // With the server gone, the delete request can only fail with a connection error.
        server.stop()
        compose.onNodeWithText("Удалить аккаунт").performScrollTo().performClick()
        confirm("Удалить")
        await("Нет связи с сервером")
        // A failed deletion must keep the local sign-in and stay on Settings.
        assertTrue(g.repo.settings.value.signedIn)
        assertEquals(Screen.SettingsView, g.nav.current)
    }
}
