/*
 * Launches the app against a StubServer with a clinic name in its settings, waits until the Home
 * title and that clinic name are both on screen, then draws the activity's window into a PNG under
 * target/screens. The two waits run in order, so the picture is taken only after the settings have
 * reached the UI.
 */
package ru.miriza.app

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import ru.miriza.app.core.Settings
import ru.miriza.stub.StubServer
import java.io.File

/**
 * The app's start here: the server stand-in on a free loopback port, the settings file pointing
 * at it, MainActivity with TrueVoiceApplication; the Home screen shows and is saved as
 * target/screens/home.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartTest {
    @get:Rule val compose = createEmptyComposeRule()
    /**
     * start(0) lets the server take a free port; TestApp writes the resulting url into the
     * settings file.
     */
    private val server = StubServer().apply { start(0) }

    @After fun stop() = server.stop()

    @Test fun startShowsHome() {
        val scenario = TestApp.launch(server, Settings(clinicName = "Клиника на Литейном"))
        // Each wait polls the semantics tree for up to 10 000 ms and fails the test on timeout.
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Главная").fetchSemanticsNodes().isNotEmpty() }
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Клиника на Литейном").fetchSemanticsNodes().isNotEmpty() }
        compose.waitForIdle()
        scenario.onActivity { activity ->
            val root = activity.window.decorView
            // The bitmap takes the decor view's laid-out size; the class's NATIVE graphics mode is
            // what lets Robolectric draw real pixels into it.
            val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bitmap))
            File("target/screens").mkdirs()
            // mkdirs runs first because outputStream does not create missing folders; PNG is
            // lossless, so the quality of 100 has no effect.
            File("target/screens/home.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
    }
}
