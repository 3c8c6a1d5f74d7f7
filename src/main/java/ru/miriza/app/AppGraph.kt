/*
 * Creates the app's shared services once from a Platform and a CoroutineScope and wires them
 * together; the repository is built first because the API client, both runners and the weather
 * service depend on it.
 */
package ru.miriza.app

import kotlinx.coroutines.CoroutineScope
import ru.miriza.app.api.TrueVoiceApi
import ru.miriza.app.core.Platform
import ru.miriza.app.core.SegmentSink
import ru.miriza.app.core.Settings
import ru.miriza.app.data.AnalysisRunner
import ru.miriza.app.data.PipelineRunner
import ru.miriza.app.data.Repository
import ru.miriza.app.weather.WeatherService

/** Корень зависимостей приложения. */
class AppGraph(
    val platform: Platform,
    val scope: CoroutineScope,
) {
    val repo = Repository(platform.files, scope, platform::nowMillis)
    /**
     * Settings and the device key are read through lambdas on each call, not captured once.
     */
    val api = TrueVoiceApi(platform.http, { repo.settings.value }, { platform.deviceKey })
    val analyses = AnalysisRunner(repo, api, scope, platform::nowMillis)
    val pipeline = PipelineRunner(repo, api, scope, platform::nowMillis)
    val nav = Navigator()
    val weather = WeatherService(platform.http, scope, platform::nowMillis) { repo.settings.value }

    init {
        platform.recorder.sink = repo
        // Возобновить незавершённые задачи при запуске
        analyses.resumePending()
        pipeline.resumePending()
    }
}
