/*
 * Drives the speech-model download from Home end to end against a local HTTP server that serves a
 * tar.bz2 built in memory. Before launch, the test points ModelManager's mutable URLs, expected
 * sizes and digests at that archive. It then clicks download twice: first before the expected
 * archive digest is that of the served bytes, then after. It checks the refusal message, the
 * installed state and every extracted file's text. The After hook stops both servers and puts
 * every ModelManager field back to its SpeechConfig value, because those fields are shared beyond
 * this test.
 */
package ru.miriza.app.android

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.sun.net.httpserver.HttpServer
import org.apache.commons.compress.archivers.tar.TarArchiveEntry
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream
import org.apache.commons.compress.compressors.bzip2.BZip2CompressorOutputStream
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.miriza.app.TestApp
import ru.miriza.stub.StubServer
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import java.security.MessageDigest

/** The speech model from Home: the download card, a refused archive and an installed one. */
@RunWith(RobolectricTestRunner::class)
class SpeechModelTest {
    /**
     * An empty rule: the activity is started by TestApp.launch, and the rule only finds and drives
     * its nodes.
     */
    @get:Rule val compose = createEmptyComposeRule()
    private val server = StubServer().apply { start(0) }
    /**
     * One small text payload per expected model file name; its digests and sizes are what
     * ModelManager is told to expect, and the final loop compares the extracted files against it.
     */
    private val files = SpeechConfig.MODEL_FILES.keys.associateWith { "model part $it".toByteArray() }
    private val archive = ByteArrayOutputStream().also { bytes ->
        TarArchiveOutputStream(BZip2CompressorOutputStream(bytes)).use { tar ->
            for ((name, data) in files + ("README" to "x".toByteArray())) {
                // Each entry sits under the release-name folder, and the declared size must match
                // the bytes written for the tar stream to accept them; README is absent from the
                // expected-file maps.
                tar.putArchiveEntry(TarArchiveEntry("${SpeechConfig.MODEL_RELEASE_NAME}/$name").apply { size = data.size.toLong() })
                tar.write(data)
                tar.closeArchiveEntry()
            }
        }
    }.toByteArray()
    /**
     * Port 0 lets the system pick a free port, which the test reads back from address.port to
     * build the archive URL.
     */
    private val http = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/model.tar.bz2") { ex ->
            ex.sendResponseHeaders(200, archive.size.toLong())
            ex.responseBody.use { it.write(archive) }
        }
        start()
    }

    @After fun stop() {
        server.stop()
        http.stop(0)
        // Each field is reset to its SpeechConfig default, so later tests neither download from
        // this closed server nor check against these payloads.
        ModelManager.archiveUrls = SpeechConfig.MODEL_ARCHIVE_URLS
        ModelManager.archiveSize = SpeechConfig.MODEL_ARCHIVE_SIZE
        ModelManager.archiveSha256 = SpeechConfig.MODEL_ARCHIVE_SHA256
        ModelManager.fileSha256 = SpeechConfig.MODEL_FILES
        ModelManager.fileSizes = SpeechConfig.MODEL_FILE_SIZES
    }

    /**
     * Lowercase hex of the SHA-256 digest, two digits per byte (a byte of 10 becomes "0a"), so 64
     * characters in all.
     */
    private fun sha256(b: ByteArray) = MessageDigest.getInstance("SHA-256").digest(b).joinToString("") { "%02x".format(it) }

    /**
     * True when at least one node shows exactly this text; unlike onNodeWithText it does not fail
     * when none does.
     */
    private fun has(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    @Test fun downloadRefusesABadArchiveAndInstallsAGoodOne() {
        ModelManager.archiveUrls = listOf("http://127.0.0.1:${http.address.port}/model.tar.bz2")
        ModelManager.archiveSize = archive.size.toLong()
        ModelManager.archiveSha256 = "0".repeat(64)
        ModelManager.fileSha256 = files.mapValues { sha256(it.value) }
        ModelManager.fileSizes = files.mapValues { it.value.size.toLong() }
        TestApp.launch(server)

        // Waits for the download card to appear on Home before scrolling to it and clicking.
        compose.waitUntil(10_000) { has("Скачать модель") }
        compose.onNodeWithText("Скачать модель").performScrollTo().performClick()
        compose.waitUntil(20_000) { has("Архив модели повреждён, скачайте его заново") }
        assertTrue(!ModelManager.isInstalled(TestApp.app))

        // Only now does the expected archive digest match the served bytes, so the second download
        // passes the archive check.
        ModelManager.archiveSha256 = sha256(archive)
        compose.onNodeWithText("Скачать модель").performScrollTo().performClick()
        // Polls ModelManager's state flow first; the button disappearing afterwards shows Home
        // reacted to the install.
        compose.waitUntil(20_000) { ModelManager.state.value.installed }
        compose.waitUntil(5_000) { !has("Скачать модель") }
        for ((name, data) in files) assertEquals(String(data), ModelManager.file(TestApp.app, name).readText())
    }
}
