package ru.miriza.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.long
import kotlinx.serialization.json.longOrNull
import ru.miriza.app.AppGraph
import ru.miriza.app.core.AiLine
import ru.miriza.app.core.AiPipeline
import ru.miriza.app.core.ProtocolVersion
import ru.miriza.app.data.PipelineRunner
import ru.miriza.app.data.appJson
import ru.miriza.app.pipeline.ClinicRef
import ru.miriza.app.pipeline.MemoBuilder
import ru.miriza.app.pipeline.MemoInput
import ru.miriza.app.pipeline.PlanMath
import ru.miriza.app.pipeline.ProtocolFields
import ru.miriza.app.pipeline.ProtocolOps
import ru.miriza.app.pipeline.SimpleDate
import ru.miriza.app.pipeline.TranscriptIndex
import ru.miriza.app.pipeline.TranscriptLine
import ru.miriza.app.pipeline.Translit
import ru.miriza.app.report.Node

/**
 * Анализ консультации: протокол (правка и утверждение), проверка на пропуски, коммуникация и
 * метрики, памятка пациенту и транскрипт по ролям.
 */
@Composable
fun AiAnalysisScreen(g: AppGraph, consultationId: String, analysisId: String) {
    val data by g.repo.data.collectAsState()
    val settings by g.repo.settings.collectAsState()
    val c = data.consultations.firstOrNull { it.id == consultationId }
    val a = c?.analyses?.firstOrNull { it.id == analysisId }
    val p = a?.pipeline
    if (c == null || a == null || p == null) {
        IosScreen("Анализ ИИ", "Назад", onBack = { g.nav.back() }) { AiScreensComposables.analysisDeletedLambda(this) }
        return
    }
    val patientName = data.patients.firstOrNull { it.id == c.patientId }?.fullName.orEmpty()
    val colors = Ios.colors
    var error by remember { mutableStateOf<String?>(null) }
    var confirmDelete by remember { mutableStateOf(false) }
    var highlight by remember { mutableStateOf<Int?>(null) }
    val listState = rememberLazyListState()
    val scope = rememberCoroutineScope()
    val start = { kind: String -> error = g.pipeline.startFollowUp(c.id, a.id, kind, patientName) }

    IosScreen("Анализ ИИ", "Консультация", onBack = { g.nav.back() }) {
        error?.let { IosFootnote(it, color = colors.red) }
        when (a.status) {
            "pending" -> IosSection(footer = a.errorMessage.ifBlank { null }) {
                IosRow("Протокол готовится…")
                // A run stopped by a network error has no job left; this re-attaches polling.
                if (!g.pipeline.isRunning(a.requestId)) {
                    IosDivider()
                    IosRow("Повторить", onClick = { g.pipeline.resumePending() })
                }
            }
            "done" -> {
                val latest = p.latest
                if (latest != null) {
                    val saved = remember(latest) { obj(latest.fields) }
                    var draft by remember(latest) { mutableStateOf(saved) }
                    IosSection("Протокол · версия ${latest.version}") {
                        IosRow(if (latest.approved) "Утверждён" else "Черновик", value = latest.approvedBy.ifBlank { null })
                    }
                    JsonEditor(draft, ProtocolFields.ORDER) { draft = it }
                    VSpace(16)
                    Box(Modifier.padding(horizontal = 16.dp)) {
                        if (draft != saved) IosButton("Сохранить", onClick = {
                            val meta = ProtocolOps.markEdited(obj(latest.fieldMeta), ProtocolOps.changedFields(saved, draft))
                            saveVersion(g, c.id, a.id, latest, draft, meta)
                        })
                        else if (!latest.approved) IosButton("Утвердить", onClick = {
                            g.repo.updatePipeline(c.id, a.id) { pl ->
                                pl.copy(protocolVersions = pl.protocolVersions.map {
                                    if (it.version != latest.version) it else it.copy(
                                        status = ProtocolVersion.STATUS_APPROVED,
                                        approvedAt = g.platform.nowMillis(),
                                        approvedBy = settings.doctorName,
                                    )
                                })
                            }
                            g.repo.flush()
                        })
                    }

                    // Verification: omissions the checker found, less those already resolved.
                    IosSection("Проверка протокола", footer = p.failed(PipelineRunner.KIND_VERIFY)?.errorMessage
                        ?: p.verificationError.ifBlank { null }) {
                        FollowUpRow(g, p, PipelineRunner.KIND_VERIFY, "Проверить протокол") { start(it) }
                    }
                    val omissions = (parse(p.verification) as? JsonArray).orEmpty()
                    if (p.verification.isNotBlank()) IosSection("Возможные пропуски") {
                        val open = omissions.withIndex().filter { it.index !in p.resolvedOmissions }
                        if (open.isEmpty()) AiScreensComposables.noOmissionsFoundLambda(this)
                        open.forEachIndexed { n, (i, e) ->
                            val o = e as? JsonObject ?: return@forEachIndexed
                            if (n > 0) IosDivider()
                            Omission(o, colors,
                                onQuote = { quote ->
                                    val lines = p.transcript.map { TranscriptLine(it.id, it.start, it.end, it.text, it.role) }
                                    val line = TranscriptIndex(lines).lineOf(quote)
                                    highlight = line?.id
                                    val at = p.transcript.indexOfFirst { it.id == line?.id }
                                    if (at >= 0) scope.launch { listState.scrollToItem(at) }
                                },
                                onAdd = {
                                    val (proto, slot) = ProtocolOps.insertSuggestion(
                                        obj(latest.fields), str(o, "field"), str(o, "category"), str(o, "suggestion"), str(o, "quote"),
                                    )
                                    saveVersion(g, c.id, a.id, latest, proto,
                                        ProtocolOps.markSupported(obj(latest.fieldMeta), slot, str(o, "quote")), i)
                                },
                                onPresent = {
                                    saveVersion(g, c.id, a.id, latest, obj(latest.fields),
                                        ProtocolOps.markSupported(obj(latest.fieldMeta), str(o, "field"), str(o, "quote")), i)
                                },
                                onDismiss = {
                                    g.repo.updatePipeline(c.id, a.id) { it.copy(resolvedOmissions = it.resolvedOmissions + i) }
                                    g.repo.flush()
                                },
                            )
                        }
                    }
                }

                IosSection("Коммуникация и метрики", footer = p.failed(PipelineRunner.KIND_COMMUNICATION)?.errorMessage
                    ?: p.communicationError.ifBlank { null }) {
                    FollowUpRow(g, p, PipelineRunner.KIND_COMMUNICATION, "Оценить коммуникацию") { start(it) }
                }
                JsonCard("Коммуникация", p.communication)
                JsonCard("Метрики", p.metrics)

                MemoPart(g, c.id, a.id, p, patientName, c.createdAt) { start(it) }

                IosSection("Транскрипт") {
                    LazyColumn(Modifier.fillMaxWidth().heightIn(max = 480.dp).padding(horizontal = 8.dp), listState) {
                        val content = TranscriptItemContent(p.transcript, highlight, colors)
                        items(
                            p.transcript.size,
                            TranscriptItemKey({ _, line -> (line as AiLine).id }, p.transcript),
                            TranscriptItemContentType(p.transcript),
                        ) { content(this, it) }
                    }
                }
            }
            else -> IosSection(footer = a.errorMessage.ifBlank { null }) {
                IosRow(if (a.status == "expired") "Результат не получен" else "Анализ не выполнен")
            }
        }
        VSpace(24)
        Box(Modifier.padding(horizontal = 16.dp)) {
            IosTintedButton("Удалить анализ", color = colors.red, onClick = { confirmDelete = true })
        }
        VSpace(32)
    }
    if (confirmDelete) {
        IosAlert("Удалить анализ?", "Протокол, проверка и памятка этого анализа будут удалены.", "Удалить",
            onConfirm = { g.repo.deleteAnalysis(c.id, a.id); g.repo.flush(); g.nav.back() },
            onDismiss = { confirmDelete = false })
    }
}

/** Запуск дополнительного шага либо его состояние, пока он выполняется. */
@Composable
private fun FollowUpRow(g: AppGraph, p: AiPipeline, kind: String, title: String, start: (String) -> Unit) {
    val pending = p.pending(kind)
    when {
        pending == null -> IosRow(title, onClick = { start(kind) })
        // Polling stopped by a network error leaves the step pending with no job.
        !g.pipeline.isRunning(pending.requestId) ->
            IosRow("Повторить", subtitle = pending.errorMessage.ifBlank { null }, onClick = { g.pipeline.resumePending() })
        else -> IosRow("Готовится…")
    }
}

/** Одно расхождение проверки: что добавить, откуда цитата и три решения врача. */
@Composable
private fun Omission(
    o: JsonObject, colors: IosColors,
    onQuote: (String) -> Unit, onAdd: () -> Unit, onPresent: () -> Unit, onDismiss: () -> Unit,
) {
    val category = str(o, "category")
    Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 10.dp)) {
        IosText(str(o, "suggestion"))
        IosText(ProtocolFields.CATEGORY_TITLES[category] ?: ProtocolFields.title(str(o, "field")), Ios.footnote, colors.secondaryLabel)
        val quote = str(o, "quote")
        if (quote.isNotBlank()) {
            IosText("«$quote»", Ios.footnote, colors.accent, Modifier.padding(top = 4.dp).iosClickable { onQuote(quote) })
        }
        Row(Modifier.padding(top = 6.dp), horizontalArrangement = Arrangement.spacedBy(16.dp)) {
            IosText("Добавить", Ios.subhead, colors.accent, Modifier.iosClickable(onClick = onAdd))
            IosText("Уже есть", Ios.subhead, colors.accent, Modifier.iosClickable(onClick = onPresent))
            IosText("Отклонить", Ios.subhead, colors.red, Modifier.iosClickable(onClick = onDismiss))
        }
    }
}

/** JSON коммуникации или метрик в общем виде отчёта. */
@Composable
private fun JsonCard(title: String, json: String) {
    val e = parse(json) as? JsonObject ?: return
    IosSection(title) {
        Column(Modifier.fillMaxWidth().padding(16.dp)) { Node(e, 0) }
    }
}

/** Памятка: запуск, вопросы, шаблоны, цены этапов и дата визита, которые в неё войдут, печать. */
@Composable
private fun MemoPart(
    g: AppGraph, cid: String, aid: String, p: AiPipeline, patientName: String, visitAt: Long, start: (String) -> Unit,
) {
    val s by g.repo.settings.collectAsState()
    IosSection("Памятка пациенту", footer = p.failed(PipelineRunner.KIND_MEMO)?.errorMessage) {
        FollowUpRow(g, p, PipelineRunner.KIND_MEMO, if (p.memo == null) "Составить памятку" else "Составить заново", start)
    }
    val memo = p.memo ?: return
    val m = obj(memo.content)
    fun update(f: (ru.miriza.app.core.MemoState) -> ru.miriza.app.core.MemoState) {
        g.repo.updatePipeline(cid, aid) { pl -> pl.copy(memo = pl.memo?.let(f)) }
    }
    // Indexed like MemoBuilder: object entries of patientQuestions only.
    val questions = (m["patientQuestions"] as? JsonArray).orEmpty().filterIsInstance<JsonObject>()
    if (questions.isNotEmpty()) IosSection("Вопросы пациента", footer = "Отмеченные войдут в памятку.") {
        IosRows(questions.withIndex().toList()) { (i, q) ->
            val kept = i in memo.keptQuestions
            IosRow(str(q, "question"), subtitle = str(q, "answer"), value = if (kept) "✓" else "", onClick = {
                update { it.copy(keptQuestions = if (kept) it.keptQuestions - i else it.keptQuestions + i) }
            })
        }
    }
    if (s.memoTemplates.isNotEmpty()) IosSection("Шаблоны рекомендаций") {
        IosRows(s.memoTemplates) { t ->
            val on = t.id in memo.templateIds
            IosRow(t.title, value = if (on) "✓" else "", onClick = {
                update { it.copy(templateIds = if (on) it.templateIds - t.id else it.templateIds + t.id) }
            })
        }
    }
    val base = p.protocolVersions.firstOrNull { it.version == memo.protocolVersion } ?: p.latestApproved
    // Stages whose price the doctor confirms, keyed by order as MemoBuilder.includedAmount matches them.
    val stages = ((obj(base?.fields.orEmpty())["agreedPlan"] as? JsonObject)?.get("stages") as? JsonArray).orEmpty()
        .filterIsInstance<JsonObject>().filter {
            str(it, "title").isNotBlank() && (it["priceAmount"] as? JsonPrimitive)?.longOrNull != null &&
                (it["needsDoctorConfirmation"] as? JsonPrimitive)?.booleanOrNull == true
        }
    if (stages.isNotEmpty()) IosSection("Стоимость этапов", footer = "Отмеченные цены войдут в памятку.") {
        IosRows(stages) { st ->
            val order = (st["order"] as? JsonPrimitive)?.longOrNull?.toInt() ?: 0
            val on = order in memo.confirmedStageCosts
            IosRow(str(st, "title"), subtitle = PlanMath.rub((st["priceAmount"] as JsonPrimitive).long), value = if (on) "✓" else "", onClick = {
                update { it.copy(confirmedStageCosts = if (on) it.confirmedStageCosts - order else it.confirmedStageCosts + order) }
            })
        }
    }
    IosSection("Следующий визит") {
        IosField(memo.confirmedVisit, { v -> update { it.copy(confirmedVisit = v) } }, "Подтверждённые дата и время")
    }
    VSpace(16)
    Box(Modifier.padding(horizontal = 16.dp)) {
        IosButton("Печать / PDF", onClick = {
            val d = g.platform.dateParts(visitAt)
            val date = SimpleDate(d.year, d.month, d.day)
            val doc = MemoBuilder.build(MemoInput(
                s.clinicName, s.clinicAddress, s.clinicPhone, s.clinicMessenger, s.clinicHours,
                s.doctorName, s.doctorTitle, patientName, date, obj(base?.fields.orEmpty()), m,
                memo.confirmedVisit.ifBlank { null }, memo.confirmedStageCosts.toSet(),
                s.memoTemplates.filter { it.id in memo.templateIds }.map { ClinicRef(it.id, it.title, it.recommendations, it.redFlags) },
                memo.keptQuestions.toSet(),
            ))
            g.platform.sharePdf(MemoBuilder.toHtml(doc), Translit.memoFileName(patientName, date), MemoBuilder.toPlainText(doc))
            update { it.copy(issuedAt = g.platform.nowMillis()) }
            g.repo.flush()
        })
    }
    if (memo.issuedAt > 0) IosFootnote("Выдана: ${g.platform.formatDateTime(memo.issuedAt)}")
}

/**
 * Stores [fields] and [meta] over [base] and marks omission [resolved] as handled. Changing the
 * fields of an approved version adds a new draft version instead.
 */
private fun saveVersion(
    g: AppGraph, cid: String, aid: String, base: ProtocolVersion, fields: JsonObject, meta: JsonObject, resolved: Int? = null,
) {
    g.repo.updatePipeline(cid, aid) { pl ->
        val versions = if (base.approved && fields.toString() != base.fields) {
            pl.protocolVersions + ProtocolVersion(pl.protocolVersions.maxOf { it.version } + 1, ProtocolVersion.STATUS_DRAFT,
                g.platform.nowMillis(), fields = fields.toString(), fieldMeta = meta.toString())
        } else pl.protocolVersions.map {
            if (it.version == base.version) it.copy(fields = fields.toString(), fieldMeta = meta.toString()) else it
        }
        pl.copy(protocolVersions = versions, resolvedOmissions = pl.resolvedOmissions + listOfNotNull(resolved))
    }
    g.repo.flush()
}

private fun parse(s: String) = runCatching { appJson.parseToJsonElement(s) }.getOrNull()

private fun obj(s: String): JsonObject = parse(s) as? JsonObject ?: JsonObject(emptyMap())

private fun str(o: JsonObject, key: String): String = (o[key] as? JsonPrimitive)?.takeIf { it.isString }?.content.orEmpty()
