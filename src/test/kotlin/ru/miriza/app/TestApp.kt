package ru.miriza.app

import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import ru.miriza.app.android.MainActivity
import ru.miriza.app.android.TrueVoiceApplication
import ru.miriza.app.core.Settings
import ru.miriza.app.data.appJson
import ru.miriza.stub.StubServer
import java.io.File

/**
 * Starts the app as it starts on a phone: the settings file (filesDir/data/settings.json) points
 * it at the server stand-in on loopback, the application builds its graph from that file, and
 * MainActivity shows it. Use with createEmptyComposeRule().
 */
object TestApp {
    val app: TrueVoiceApplication get() = ApplicationProvider.getApplicationContext()

    /** Writes [settings] (serverUrl set to [server]) and rebuilds the application's graph from the files. */
    fun restart(server: StubServer?, settings: Settings = Settings()): TrueVoiceApplication {
        val dir = File(app.filesDir, "data").apply { mkdirs() }
        val s = if (server != null) settings.copy(serverUrl = server.url) else settings
        File(dir, "settings.json").writeText(appJson.encodeToString(Settings.serializer(), s))
        app.onCreate()
        return app
    }

    /** [restart], then launches MainActivity. */
    fun launch(server: StubServer?, settings: Settings = Settings()): ActivityScenario<MainActivity> {
        restart(server, settings)
        return ActivityScenario.launch(MainActivity::class.java)
    }
}
