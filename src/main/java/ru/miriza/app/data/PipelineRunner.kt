/*
 * Runs server-side analysis jobs for a consultation and keeps the repository's copy of each run in
 * step with the server. Each run is first stored as pending and flushed, then a coroutine sends
 * the start request and polls by requestId until the result is done, fails, or the local record
 * disappears. A finished consultation result is re-identified through the stored deidMap, its
 * quotes are rechecked against the transcript, and it is written as protocol version 1. Follow-ups
 * (verify, communication, memo) deidentify the protocol they send, add any new placeholders to the
 * same map, and merge their results into the pipeline. The jobs map, keyed by requestId, lets
 * resumePending skip runs that are already being polled.
 */
package ru.miriza.app.data

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import ru.miriza.app.api.AnalysisDto
import ru.miriza.app.api.ApiResult
import ru.miriza.app.api.PipelineBody
import ru.miriza.app.api.PipelineRoleDto
import ru.miriza.app.api.PipelineSegmentDto
import ru.miriza.app.api.PipelineTemplateDto
import ru.miriza.app.api.TrueVoiceApi
import ru.miriza.app.core.AiLine
import ru.miriza.app.core.AiPipeline
import ru.miriza.app.core.Analysis
import ru.miriza.app.core.FollowUp
import ru.miriza.app.core.MemoState
import ru.miriza.app.core.ProtocolVersion
import ru.miriza.app.pipeline.Deidentifier
import ru.miriza.app.pipeline.PipelineJson
import ru.miriza.app.pipeline.ProtocolOps
import ru.miriza.app.pipeline.TranscriptIndex
import ru.miriza.app.pipeline.TranscriptLine

/**
 * Starts server-side pipeline runs (consultation analysis and its follow-ups) and polls
 * them until they finish. Jobs are keyed by requestId; results are applied to a fresh
 * repository snapshot and follow-ups are resolved by their requestId.
 */
class PipelineRunner(
    private val repo: Repository,
    private val api: TrueVoiceApi,
    private val scope: CoroutineScope,
    private val now: () -> Long,
) {
    /**
     * Each launch overwrites the entry for its requestId; finished jobs stay in the map but no
     * longer count as running.
     */
    private val jobs = mutableMapOf<String, Job>()

    /**
     * False both when no job was ever launched for this requestId and when its job has completed
     * or been cancelled.
     */
    fun isRunning(requestId: String): Boolean = jobs[requestId]?.isActive == true

    /** Creates a pending consultation analysis, starts the pipeline and polls it until done. */
    fun startConsultation(consultationId: String, lines: List<AiLine>, map: Map<String, String>): Analysis {
        // The stored content is the sent text of every line joined by newlines, for example sent
        // values "a" and "b" give "a\nb".
        val analysis = Analysis(newId(), newId(), now(), "pending", lines.joinToString("\n") { it.sent },
            kind = "consultation", pipeline = AiPipeline(lines, map))
        // The record is saved and flushed before the network call, so a pending run survives a
        // restart and resumePending can pick it up.
        repo.addAnalysis(consultationId, analysis)
        repo.flush()
        val body = PipelineBody(analysis.requestId, "consultation", consultationId, segments(lines))
        // Only this first call starts the run on the server; every later poll uses getAnalysis
        // with the same requestId.
        launchConsultation(consultationId, analysis.id, analysis.requestId) { api.startPipeline(body) }
        return analysis
    }

    /** Starts a follow-up run; returns a user-facing error message, or null when started or already pending. */
    fun startFollowUp(consultationId: String, analysisId: String, kind: String, patientName: String): String? {
        val consultation = repo.consultation(consultationId) ?: return "Консультация удалена."
        val analysis = consultation.analyses.firstOrNull { it.id == analysisId } ?: return "Анализ удалён."
        val pipeline = analysis.pipeline ?: return "Это анализ старого формата."
        // A run of this kind is already pending, so no second run is started and no error is
        // reported.
        if (pipeline.pending(kind) != null) return null
        // Memo needs the latest approved protocol and verify the latest protocol; any other kind,
        // such as communication, sends no protocol.
        val base: ProtocolVersion? = when (kind) {
            KIND_MEMO -> pipeline.latestApproved ?: return "Сначала утвердите протокол."
            KIND_VERIFY -> pipeline.latest ?: return "Нет протокола."
            else -> null
        }
        // The deidentifier starts from the stored placeholder map, so names replaced in earlier
        // runs get the same placeholders.
        val deid = Deidentifier.fromMap(pipeline.deidMap, patientName)
        val protocol = if (base != null) {
            // An unparsable stored protocol stops the follow-up before anything is saved.
            val parsed = runCatching { appJson.parseToJsonElement(base.fields).jsonObject }.getOrNull()
                ?: return "Протокол повреждён."
            PipelineJson.deidentify(parsed, deid) as JsonObject
        } else null
        val templates = if (kind == KIND_MEMO) {
            repo.settings.value.memoTemplates.map { PipelineTemplateDto(it.id, it.title) }
        } else null
        // Communication runs have no base protocol and record version 0.
        val fu = FollowUp(newId(), kind, now(), base?.version ?: 0)
        // Read only after the protocol has been deidentified above, so any
        // placeholders that step added are included and can be reversed later through the stored
        // deidMap.
        val deidAdditions = deid.map
        // Replaces any earlier follow-up of the same kind.
        repo.updatePipeline(consultationId, analysisId) { pl ->
            pl.copy(deidMap = pl.deidMap + deidAdditions, followUps = pl.followUps.filter { it.kind != kind } + fu)
        }
        // Flushed before launching so the pending follow-up is on disk if polling is interrupted.
        repo.flush()
        val body = PipelineBody(fu.requestId, kind, consultationId, segments(pipeline.transcript),
            pipeline.transcript.map { PipelineRoleDto(it.id, it.role) }, protocol, templates)
        launchFollowUp(consultationId, analysisId, fu) { api.startPipeline(body) }
        return null
    }

    /** Re-attaches polling to every pending run that has no active job. */
    fun resumePending() { for (c in repo.data.value.consultations) for (a in c.analyses) {
        // Follow-ups are resumed only under consultation-kind analyses, and resumed runs call
        // getAnalysis, so no run is started twice on the server.
        if (a.kind == "consultation") {
            if (a.status == "pending" && !isRunning(a.requestId))
                launchConsultation(c.id, a.id, a.requestId) { api.getAnalysis(a.requestId) }
            a.pipeline?.followUps
                ?.filter { fu -> fu.status == "pending" && !isRunning(fu.requestId) }
                ?.forEach { fu -> launchFollowUp(c.id, a.id, fu) { api.getAnalysis(fu.requestId) } }
        }
    } }

    /**
     * A network error leaves the status pending and only records errorCode "network"; HTTP 410
     * marks the run expired, every other failure marks it failed. Pending responses clear a stale
     * error only when one is set, avoiding a needless write.
     */
    private fun launchConsultation(
        consultationId: String, analysisId: String, requestId: String,
        first: suspend () -> ApiResult<AnalysisDto>,
    ) = poll(requestId, first,
        stillExists = { repo.consultation(consultationId)?.analyses?.any { it.id == analysisId } == true },
        onDone = { applyConsultation(consultationId, analysisId, it) },
        onNetwork = { msg -> update(consultationId, analysisId) { it.copy(errorCode = "network", errorMessage = msg) } },
        onFail = { code, errCode, msg ->
            val s = if (code == 410) "expired" else "failed"
            update(consultationId, analysisId) { it.copy(status = s, errorCode = errCode, errorMessage = msg, finishedAt = now()) }
            repo.flush()
        },
        onPending = {
            update(consultationId, analysisId) { if (it.errorCode.isEmpty()) it else it.copy(errorCode = "", errorMessage = "") }
        },
    )

    /**
     * Unlike consultations, a finished follow-up is removed from the pipeline after its result is
     * applied; a failed one stays with status "failed" and its message.
     */
    private fun launchFollowUp(
        consultationId: String, analysisId: String, fu: FollowUp,
        first: suspend () -> ApiResult<AnalysisDto>,
    ) {
        // Replaces (or removes, when mutate returns null) this follow-up in the stored pipeline.
        fun setFu(mutate: (FollowUp) -> FollowUp?) =
            repo.updatePipeline(consultationId, analysisId) { p ->
                p.copy(followUps = p.followUps.mapNotNull { u ->
                    if (u.requestId == fu.requestId) mutate(u) else u
                })
            }

        poll(fu.requestId, first,
            stillExists = {
                repo.consultation(consultationId)?.analyses?.firstOrNull { it.id == analysisId }
                    ?.pipeline?.followUps?.any { it.requestId == fu.requestId } == true
            },
            onDone = { dto ->
                applyFollowUp(consultationId, analysisId, fu, dto.content)
                setFu { null }
                repo.flush()
            },
            onNetwork = { msg -> setFu { it.copy(errorMessage = msg) } },
            onFail = { _, _, msg ->
                setFu { it.copy(status = "failed", errorMessage = msg) }
                repo.flush()
            },
            onPending = {
                setFu { if (it.errorMessage.isNotEmpty()) it.copy(errorMessage = "") else it }
            },
        )
    }

    /**
     * Runs [first], then polls every [POLL_MS] until the run is done, fails, is removed
     * locally, or [MAX_POLL_MS] has elapsed.
     */
    private fun poll(
        requestId: String,
        first: suspend () -> ApiResult<AnalysisDto>,
        stillExists: () -> Boolean,
        onDone: (AnalysisDto) -> Unit,
        onNetwork: (String) -> Unit,
        onFail: (Int, String, String) -> Unit,
        onPending: () -> Unit,
    ) { jobs[requestId] = scope.launch {
        // Counts only the delays between polls, not the time spent in requests.
        var elapsed = 0L
        var result: ApiResult<AnalysisDto> = first()
        while (true) {
            // Checked after every response, including the first, so a run deleted locally is
            // dropped without writing anything.
            if (!stillExists()) return@launch            // deleted meanwhile
            when (val r = result) {
                is ApiResult.Err -> {
                    // A network error ends this job without retrying; the run stays pending and is
                    // picked up again only through resumePending.
                    if (r.code == "network") onNetwork(r.message) else onFail(r.httpCode, r.code, r.message)
                    return@launch
                }
                is ApiResult.Ok -> when (r.value.status) {
                    "done" -> { onDone(r.value); return@launch }
                    else -> {
                        // Any status other than "done" is treated as still running.
                        onPending()
                        // With a 5 000 ms step the check first passes once elapsed reaches 845
                        // 000, so about 169 polls happen before the job stops, leaving the run
                        // pending.
                        if (elapsed > MAX_POLL_MS) return@launch
                        delay(POLL_MS); elapsed += POLL_MS
                        result = api.getAnalysis(requestId)
                    }
                }
            }
        }
    } }

    // ── Consultation ──────────────────────────────────────────────────────────

    private fun update(cid: String, aid: String, transform: (Analysis) -> Analysis) {
        // Does nothing when the consultation or analysis is gone; the transform always receives
        // the currently stored copy.
        val a = repo.consultation(cid)?.analyses?.firstOrNull { it.id == aid } ?: return
        repo.updateAnalysis(cid, transform(a))
    }

    /** Applies a finished consultation run: roles, re-identified protocol, verification and communication. */
    private fun applyConsultation(cid: String, aid: String, dto: AnalysisDto) {
        val consultation = repo.consultation(cid) ?: return
        val analysis = consultation.analyses.firstOrNull { it.id == aid } ?: return
        val p = analysis.pipeline ?: return
        // The content is expected to be a JSON object; anything else marks the run failed with
        // bad_response.
        val json = runCatching { appJson.parseToJsonElement(dto.content).jsonObject }.getOrNull()
        if (json == null) {
            update(cid, aid) { it.copy(status = "failed", errorCode = "bad_response",
                errorMessage = "Сервер вернул непонятный ответ. Анализ не списан.", finishedAt = now()) }
            repo.flush(); return
        }
        val map = p.deidMap

        // Only keys holding a JSON object are re-identified; missing or non-object keys give null.
        fun reid(key: String): JsonObject? =
            (json[key] as? JsonObject)?.let { PipelineJson.reidentify(it, map) as JsonObject }

        // Entries without an integer id are dropped and a missing role becomes "unknown"; for
        // example [{"id":3,"role":"doctor"},{"role":"x"}] gives {3: "doctor"}. With duplicate ids
        // the last entry wins.
        val roleById = (json["roles"] as? JsonArray)
            ?.mapNotNull { el ->
                val obj = el as? JsonObject ?: return@mapNotNull null
                val id = (obj["id"] as? JsonPrimitive)?.intOrNull ?: return@mapNotNull null
                id to ((obj["role"] as? JsonPrimitive)?.contentOrNull ?: "unknown")
            }?.toMap().orEmpty()

        // Lines the server gave no role keep the role they already had.
        val roledTranscript = p.transcript.map { it.copy(role = roleById[it.id] ?: it.role) }
        // Quotes are rechecked against the transcript with the assigned roles.
        val index = TranscriptIndex(roledTranscript.map { TranscriptLine(it.id, it.start, it.end, it.text, it.role) })
        // recheckQuotes returns a pair and only its first part, the checked JSON, is kept; a
        // missing protocol is stored as an empty object.
        val protocol = reid("protocol")?.let { PipelineJson.recheckQuotes(it, index).first as JsonObject }
            ?: JsonObject(emptyMap())
        val fieldMeta = reid("fieldMeta") ?: JsonObject(emptyMap())
        // Omissions may be any JSON element and are re-identified as is.
        val omissions = (json["verification"] as? JsonObject)?.get("omissions")
            ?.let { PipelineJson.reidentify(it, map) }
        val communication = reid("communication")?.let { PipelineJson.recheckQuotes(it, index).first }
        // Builds on the analysis read at the start of this method and replaces all protocol
        // versions with a single draft version 1. content keeps the server text unchanged, while
        // the pipeline fields hold the re-identified forms. verificationVersion is 1 only when
        // omissions came back.
        repo.updateAnalysis(cid, analysis.copy(
            status = "done", content = dto.content,
            model = dto.model, promptVersion = dto.promptVersion, responseFormat = dto.responseFormat,
            errorCode = "", errorMessage = "",
            inputTokens = dto.usage.inputTokens, outputTokens = dto.usage.outputTokens, finishedAt = now(),
            pipeline = p.copy(
                transcript = roledTranscript,
                protocolVersions = listOf(ProtocolVersion(1, "draft", now(),
                    fields = protocol.toString(), fieldMeta = fieldMeta.toString())),
                verification = omissions?.toString().orEmpty(),
                verificationVersion = if (omissions != null) 1 else 0,
                verificationError = (json["verificationError"] as? JsonPrimitive)?.contentOrNull.orEmpty(),
                communication = communication?.toString().orEmpty(),
                metrics = (json["metrics"] as? JsonObject)?.toString().orEmpty(),
                communicationError = (json["communicationError"] as? JsonPrimitive)?.contentOrNull.orEmpty(),
            ),
        ))
        repo.flush()
    }

    // ── Follow-ups ────────────────────────────────────────────────────────────

    private fun applyFollowUp(cid: String, aid: String, fu: FollowUp, content: String) {
        // An unparsable result changes nothing here, yet the caller still removes the follow-up
        // afterwards.
        val json = runCatching { appJson.parseToJsonElement(content).jsonObject }.getOrNull() ?: return
        // Everything is computed inside the update so the map, transcript and versions come from
        // the current pipeline.
        repo.updatePipeline(cid, aid) { p ->
            val map = p.deidMap
            val index = TranscriptIndex(p.transcript.map { TranscriptLine(it.id, it.start, it.end, it.text, it.role) })
            when (fu.kind) {
                KIND_VERIFY -> {
                    val meta = (json["fieldMeta"] as? JsonObject)?.let { PipelineJson.reidentify(it, map) as JsonObject }
                        ?: JsonObject(emptyMap())
                    val omissions = (json["verification"] as? JsonObject)?.get("omissions")
                        ?.let { PipelineJson.reidentify(it, map) }
                    // The verified version gets the new field meta merged into its own.
                    val versions = p.protocolVersions.map { v ->
                        if (v.version == fu.protocolVersion) {
                            val old = runCatching { appJson.parseToJsonElement(v.fieldMeta).jsonObject }.getOrNull()
                                ?: JsonObject(emptyMap())
                            v.copy(fieldMeta = ProtocolOps.mergeMeta(meta, old).toString())
                        } else v
                    }
                    // Earlier resolved omissions are cleared. verificationVersion moves to the base
                    // version even when no omissions came back.
                    p.copy(protocolVersions = versions, verification = omissions?.toString().orEmpty(),
                        verificationVersion = fu.protocolVersion, verificationError = "",
                        resolvedOmissions = emptyList())
                }
                // Quotes are rechecked after re-identification, so they are compared with the
                // transcript's real text; metrics are stored without re-identification.
                KIND_COMMUNICATION -> {
                    val communication = (json["communication"] as? JsonObject)?.let {
                        PipelineJson.recheckQuotes(PipelineJson.reidentify(it, map), index).first
                    }
                    p.copy(communication = communication?.toString().orEmpty(),
                        metrics = (json["metrics"] as? JsonObject)?.toString().orEmpty(),
                        communicationError = "")
                }
                else -> {
                    // A result without a memo object leaves the pipeline unchanged.
                    val memo = (json["memo"] as? JsonObject)?.let { PipelineJson.reidentify(it, map) as JsonObject }
                    if (memo == null) {
                        p
                    } else {
                        // keptQuestions starts with every question index, for example 3 questions
                        // give [0, 1, 2].
                        val questions = (memo["patientQuestions"] as? JsonArray)?.size ?: 0
                        val templateIds = (memo["templateIds"] as? JsonArray)
                            ?.mapNotNull { (it as? JsonPrimitive)?.contentOrNull }.orEmpty()
                        // The dropped count is taken out of the stored memo JSON and kept in its
                        // own field, for example {"text":"…","extraRecommendationsDropped":2}
                        // stores the memo without that key and a count of 2.
                        val dropped = (memo["extraRecommendationsDropped"] as? JsonPrimitive)?.intOrNull ?: 0
                        p.copy(memo = MemoState(fu.protocolVersion, now(),
                            JsonObject(memo - "extraRecommendationsDropped").toString(),
                            templateIds = templateIds,
                            keptQuestions = (0 until questions).toList(),
                            extraRecommendationsDropped = dropped))
                    }
                }
            }
        }
    }

    /**
     * Segments carry the sent text of each line, not any other text the line holds.
     */
    private fun segments(lines: List<AiLine>): List<PipelineSegmentDto> =
        lines.map { PipelineSegmentDto(it.id, it.start, it.end, it.sent) }

    /**
     * The kind values are public so callers pass the same strings startFollowUp and applyFollowUp
     * compare against.
     */
    companion object {
        const val KIND_COMMUNICATION = "communication"
        const val KIND_MEMO = "memo"
        const val KIND_VERIFY = "verify"
        /**
         * 840 000 ms is 14 minutes of waiting between polls.
         */
        private const val MAX_POLL_MS = 840_000L
        private const val POLL_MS = 5_000L
    }
}
