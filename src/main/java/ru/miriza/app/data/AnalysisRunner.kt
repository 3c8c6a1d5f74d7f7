/*
 * Runs one server-side analysis per record and keeps the stored record in step with the server's
 * answers. start stores a pending record, then launches a coroutine that sends the first request.
 * resumePending launches the same loop for stored pending reports, polling with the existing
 * requestId instead. Each coroutine re-reads the record from the repository on every round and
 * writes copies of it, so other field changes survive. The coroutine ends on done, an error or the
 * poll limit, and is tracked by analysis id in jobs.
 */
package ru.miriza.app.data

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import ru.miriza.app.api.AnalysisDto
import ru.miriza.app.api.ApiResult
import ru.miriza.app.api.TrueVoiceApi
import ru.miriza.app.core.Analysis

/**
 * Фоновый «джоб» анализа консультации. Один анализ = один `requestId`.
 *
 * Поток:
 *  1. [start] — пишет `Analysis(pending)` в Repository и шлёт [TrueVoiceApi.startAnalysis].
 *  2. status done → `content` как есть (model/version/format/tokens/finishedAt).
 *  3. иначе — поллинг [TrueVoiceApi.getAnalysis] каждые [POLL_MS], до [MAX_POLL_MS].
 *  4. HTTP 410 → `expired`.
 *  5. network → код и текст ошибки записываются, статус не меняется; прочие ошибки → `failed`.
 */
class AnalysisRunner(
    private val repo: Repository,
    private val api: TrueVoiceApi,
    private val scope: CoroutineScope,
    private val now: () -> Long,
) {
    /**
     * Keyed by analysis id; finished jobs stay in the map, so callers check isActive rather than
     * presence.
     */
    private val jobs = mutableMapOf<String, Job>()

    /** Создаёт анализ в состоянии pending и запускает его на сервере. */
    fun start(consultationId: String, text: String, sourceLabel: String): Analysis {
        val analysis = Analysis(id = newId(), requestId = newId(), createdAt = now(), status = STATUS_PENDING, text)
        repo.addAnalysis(consultationId, analysis)
        // The record is added before launching because the coroutine looks it up in the repository
        // and ends at once if it is missing.
        repo.flush()
        launch(consultationId, analysis) { api.startAnalysis(analysis.requestId, text, sourceLabel) }
        return analysis
    }

    /**
     * Продолжает опрос всех pending-отчётов (например, после перезапуска процесса),
     * если для них ещё нет активного джоба.
     */
    fun resumePending() {
        val data = repo.data.value
        for (c in data.consultations) for (a in c.analyses) {
            // Only pending records whose kind is "report" are resumed; anything else is skipped.
            if (a.kind != "report" || a.status != STATUS_PENDING) continue
            if (jobs[a.id]?.isActive == true) continue
            // Resumes by polling the existing requestId, so no new start request is sent.
            launch(c.id, a) { api.getAnalysis(a.requestId) }
        }
    }

    /**
     * False both for an unknown id and for a job that has ended.
     */
    fun isRunning(analysisId: String): Boolean = jobs[analysisId]?.isActive == true

    private fun launch(consultationId: String, a: Analysis, first: suspend () -> ApiResult<AnalysisDto>) {
        // A new launch for the same id replaces the stored job reference without cancelling the
        // old one.
        jobs[a.id] = scope.launch {
            var elapsed = 0L
            var current = first()
            while (true) {
                // Reloaded every round; if the consultation or analysis has been removed, the job
                // ends without writing.
                val cur = repo.consultation(consultationId)?.analyses?.find { it.id == a.id } ?: return@launch
                when (current) {
                    is ApiResult.Ok -> {
                        val dto = current.value
                        // Any server status other than "done" is handled as still pending and
                        // falls through to the poll wait.
                        if (dto.status == "done") {
                            repo.updateAnalysis(
                                consultationId,
                                cur.copy(
                                    status = STATUS_DONE,
                                    content = dto.content,
                                    model = dto.model,
                                    promptVersion = dto.promptVersion,
                                    responseFormat = dto.responseFormat,
                                    inputTokens = dto.usage.inputTokens,
                                    outputTokens = dto.usage.outputTokens,
                                    finishedAt = now(),
                                ),
                            )
                            repo.flush()
                            return@launch
                        }
                        // pending: ошибки предыдущей попытки больше не актуальны.
                        if (cur.errorCode.isNotEmpty()) {
                            repo.updateAnalysis(consultationId, cur.copy(errorCode = "", errorMessage = ""))
                        }
                    }
                    is ApiResult.Err -> when {
                        // Checked before the HTTP code, so a "network" error ends the job with the
                        // record still pending, where resumePending can pick it up again.
                        current.code == "network" -> {
                            // Статус не трогаем — анализ остаётся в прежнем состоянии.
                            repo.updateAnalysis(
                                consultationId,
                                cur.copy(errorCode = current.code, errorMessage = current.message),
                            )
                            return@launch
                        }
                        // Expired keeps the earlier finishedAt. Only failed and done set it.
                        current.httpCode == 410 -> {
                            repo.updateAnalysis(
                                consultationId,
                                cur.copy(
                                    status = STATUS_EXPIRED,
                                    errorCode = current.code,
                                    errorMessage = current.message,
                                ),
                            )
                            repo.flush()
                            return@launch
                        }
                        else -> {
                            repo.updateAnalysis(
                                consultationId,
                                cur.copy(
                                    status = STATUS_FAILED,
                                    errorCode = current.code,
                                    errorMessage = current.message,
                                    finishedAt = now(),
                                ),
                            )
                            repo.flush()
                            return@launch
                        }
                    }
                }
                // pending → ждём и идём опрашивать.
                if (elapsed > MAX_POLL_MS) return@launch
                // elapsed is checked before each wait. With 5 000 ms steps it reaches 540 000
                // without stopping, so the loop polls once more at 545 000 and then exits. That
                // gives 109 polls after the first request, and a timed-out record stays pending.
                delay(POLL_MS)
                elapsed += POLL_MS
                current = api.getAnalysis(a.requestId)
            }
        }
    }

    companion object {
        const val STATUS_PENDING = "pending"
        const val STATUS_DONE = "done"
        const val STATUS_FAILED = "failed"
        const val STATUS_EXPIRED = "expired"

        private const val POLL_MS = 5_000L
        /**
         * 9 × 60 × 1000 = 540 000 ms, the polling budget compared against elapsed.
         */
        private const val MAX_POLL_MS = 9 * 60 * 1000L
    }
}
