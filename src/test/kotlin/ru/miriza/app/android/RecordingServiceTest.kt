/*
 * Runs recording, the microphone check and the permission paths under Robolectric, with a
 * microphone simulated through ShadowAudioRecord. installSmallModel makes ModelManager see the
 * speech model as installed, speak sets what every AudioRecord reads, and openRecording opens a
 * fresh consultation's recording screen before each test acts. Robolectric only records the
 * service intents the app sends, so the recording test builds RecordingService from them and
 * drives its start commands by hand. After each test the real file sizes are restored and the
 * audio source is cleared.
 */
package ru.miriza.app.android

import android.Manifest
import android.app.AlertDialog
import android.content.pm.PackageManager
import android.media.AudioRecord
import android.os.SystemClock
import android.provider.Settings
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowToast
import ru.miriza.app.Screen
import ru.miriza.app.TestApp
import ru.miriza.stub.StubServer
import kotlin.math.sin

/** Small model files in the model folder, sized so ModelManager counts the model installed. */
fun installSmallModel() {
    // The expected sizes are set to the lengths of the files just written, so a size check passes
    // for these small files.
    ModelManager.fileSizes = SpeechConfig.MODEL_FILES.keys.associateWith { name ->
        ModelManager.file(TestApp.app, name).apply { parentFile!!.mkdirs(); writeText("stand-in $name") }.length()
    }
}

/**
 * A microphone for every AudioRecord: [parts] as (seconds, amplitude of a 220 Hz tone), delivered
 * in real time (the clock advances by the audio read), then nothing more.
 */
fun speak(vararg parts: Pair<Double, Double>) {
    // Mono audio at 16 kHz: each part yields sec × 16000 samples of a 220 Hz sine, scaled by amp
    // of the full 16-bit range, and amp 0.0 gives silence. For example, 1.5 s yields 24 000
    // samples.
    val pcm = parts.flatMap { (sec, amp) ->
        List((sec * 16000).toInt()) { i -> (amp * 32767 * sin(2 * Math.PI * 220 * i / 16000)).toInt().toShort() }
    }.toShortArray()
    // Robolectric asks the provider on every read: the position is kept per AudioRecord.
    val read = java.util.Collections.synchronizedMap(java.util.WeakHashMap<AudioRecord, Int>())
    ShadowAudioRecord.setSourceProvider { rec ->
        object : ShadowAudioRecord.AudioRecordSource {
            override fun readInShortArray(buf: ShortArray, off: Int, size: Int, blocking: Boolean): Int {
                val pos = read[rec] ?: 0
                // Reads at most what remains. Once every sample is used, it returns 0 after a
                // short pause so the reader's loop does not spin.
                val n = minOf(size, pcm.size - pos)
                if (n <= 0) { Thread.sleep(5); return 0 }
                pcm.copyInto(buf, off, pos, pos + n)
                read[rec] = pos + n
                // At 16 samples per millisecond, n samples take n/16 ms; for example, 1 600
                // samples take 100 ms, which keeps the audio in step with the clock.
                SystemClock.sleep(n / 16L)
                return n
            }
        }
    }
}

/**
 * Recording from the recording screen of a stored consultation: the capture pipeline of
 * RecordingService, the microphone check and the denied microphone permission.
 */
@RunWith(RobolectricTestRunner::class)
class RecordingServiceTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val server = StubServer().apply { start(0) }
    private val app get() = TestApp.app
    private val g get() = app.graph

    @After fun stop() {
        server.stop()
        ShadowAudioRecord.clearSource()
        // Restores the real sizes so the installed-model state does not carry over into later
        // tests.
        ModelManager.fileSizes = SpeechConfig.MODEL_FILE_SIZES
    }

    private fun has(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    private fun waitFor(text: String) = compose.waitUntil(20_000) { has(text) }

    /** The record button is the screen's only clickable without text. */
    private val recordButton = hasClickAction() and SemanticsMatcher("no text") { SemanticsProperties.Text !in it.config }

    /**
     * Stores a new consultation, grants only the listed permissions, launches the app and opens
     * the recording screen; it returns the scenario and the consultation id.
     */
    private fun openRecording(vararg granted: String): Pair<ActivityScenario<MainActivity>, String> {
        val repo = TestApp.restart(server).graph.repo
        val c = repo.addConsultation(repo.addPatient("Петров Пётр", "", "", "").id)
        repo.flush()
        shadowOf(app).grantPermissions(*granted)
        val scenario = TestApp.launch(server)
        compose.runOnUiThread { g.nav.go(Screen.RecordingView(c.id)) }
        return scenario to c.id
    }

    @Test fun recordingWritesTimedPhrasesAndSavesTheRecording() {
        installSmallModel()
        // Two tones of 1 s and 2 s between silences, 7.5 s in all, from which two phrases are
        // expected.
        speak(1.5 to 0.0, 1.0 to 0.3, 1.5 to 0.0, 2.0 to 0.3, 1.5 to 0.0)
        val (_, id) = openRecording(Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS)
        waitFor("Готово к записи")
        compose.onNode(recordButton).performClick()
        // The click only sends the service intent; the test takes it from the shadow application,
        // then creates the service and starts it with that intent.
        val service = Robolectric.buildService(RecordingService::class.java, shadowOf(app).nextStartedService)
            .create().startCommand(0, 1)
        // The foreground notification must use the app's notification icon.
        assertEquals(ru.miriza.app.R.drawable.ic_notification, shadowOf(service.get()).lastForegroundNotification.smallIcon.resId)
        // Waits until both phrases have been stored as segments.
        compose.waitUntil(20_000) { g.repo.consultation(id)!!.recordings.singleOrNull()?.segments?.size == 2 }
        compose.onNode(recordButton).performClick()
        // The second click's intent goes to the same service instance as start id 2 and stops the
        // recording.
        service.withIntent(shadowOf(app).nextStartedService).startCommand(0, 2)
        compose.waitUntil(20_000) { !AndroidRecorder.state.value.active }

        val c = g.repo.consultation(id)!!
        val rec = c.recordings.single()
        // Each phrase goes into the consultation's text under its time stamp.
        assertTrue(rec.segments.all { it.text.isNotBlank() })
        // The phrases start at 1.5 s and at 1.5 + 1 + 1.5 = 4.0 s, and the stamps round down to
        // whole seconds.
        assertEquals(listOf("[00:00:01] ", "[00:00:04] ").zip(rec.segments) { t, s -> t + s.text }, c.text.lines())
        // The duration is at least the 7.5 s of audio supplied.
        assertTrue(rec.finished && rec.durationSec >= 7.5)
        assertNull(AndroidRecorder.state.value.error)
        // Recording stops the service from inside, not from the test.
        assertTrue(shadowOf(service.get()).isStoppedBySelf)
    }

    @Test fun microphoneCheckTellsSignalSilenceAndNoAccess() {
        speak(1.5 to 0.3)
        openRecording(Manifest.permission.RECORD_AUDIO)
        // The check runs when the screen opens, while the source plays a tone.
        waitFor("есть сигнал")
        // The new source replaces the old one, so the next check hears silence.
        speak(1.5 to 0.0)
        compose.onNodeWithText("Микрофон", substring = true).performClick()
        waitFor("тишина — проверьте")
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO)
        MicPermission.markAsked(app)
        compose.onNodeWithText("Микрофон", substring = true).performClick()
        waitFor("нет доступа")
    }

    @Test fun deniedMicrophoneShowsToastThenLeadsToSettings() {
        installSmallModel()
        // No permission is granted, so pressing record asks for the microphone.
        val (scenario, _) = openRecording()
        waitFor("Готово к записи")
        fun pressAndDeny(rationale: Boolean) {
            // When a rationale should be shown, a denial gives a toast; when it should not, it
            // gives a dialog whose positive button opens the app's details settings.
            shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO, rationale)
            compose.onNode(recordButton).performClick()
            compose.waitForIdle()
            scenario.onActivity { a ->
                val req = shadowOf(a).lastRequestedPermission
                // The result is delivered by hand, with every requested permission denied.
                a.onRequestPermissionsResult(req.requestCode, req.requestedPermissions,
                    IntArray(req.requestedPermissions.size) { PackageManager.PERMISSION_DENIED })
            }
        }
        pressAndDeny(rationale = true)
        assertEquals("Без доступа к микрофону запись невозможна", ShadowToast.getTextOfLatestToast())
        pressAndDeny(rationale = false)
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        compose.waitForIdle()
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(app).nextStartedActivity.action)
        // After both denials, no recording is running.
        assertFalse(AndroidRecorder.state.value.active)
    }
}
