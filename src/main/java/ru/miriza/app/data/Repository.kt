/*
 * Keeps patients, their consultations, recordings and analyses in one AppData held in a StateFlow,
 * with the settings in a second StateFlow, both read from JSON files at construction. Each data
 * mutation goes through change, which swaps in a new immutable AppData and arranges a disk write
 * about a second later, so a burst of edits ends in one write of the latest snapshot. flush writes
 * at once and drops any pending write, and finishing a recording calls it. As a SegmentSink it
 * receives transcribed phrases, storing each segment under its recording and appending a
 * timestamped line to the consultation's text. Settings changes skip the delay and are written
 * straight away.
 */
package ru.miriza.app.data

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import ru.miriza.app.core.AiPipeline
import ru.miriza.app.core.Analysis
import ru.miriza.app.core.AppData
import ru.miriza.app.core.ClinicDefaults
import ru.miriza.app.core.Consent
import ru.miriza.app.core.Consultation
import ru.miriza.app.core.FileStore
import ru.miriza.app.core.Patient
import ru.miriza.app.core.Recording
import ru.miriza.app.core.Segment
import ru.miriza.app.core.SegmentSink
import ru.miriza.app.core.Settings

/**
 * Источник данных приложения. Состояние — в [StateFlow]; изменения данных
 * планируют сохранение в JSON на диск (с дебаунсом).
 */
class Repository(
    private val files: FileStore,
    private val scope: CoroutineScope,
    private val now: () -> Long,
) : SegmentSink {

    /**
     * The file is read synchronously during construction, so building the repository does disk I/O
     * on the calling thread.
     */
    private val _data = MutableStateFlow(load())
    val data: StateFlow<AppData> = _data.asStateFlow()

    private val _settings = MutableStateFlow(loadSettings())
    val settings: StateFlow<Settings> = _settings.asStateFlow()

    /**
     * The pending delayed write, or null once flush has run; scheduleSave checks it to avoid
     * starting a second timer.
     */
    private var saveJob: Job? = null

    // ---- сохранение на диск (дебаунс 1 сек) ----

    private fun load(): AppData {
        // A missing or undecodable file yields an empty AppData. An undecodable one is first kept
        // as a copy named by the time, since the next save writes over the file.
        val raw = files.read(DATA_FILE) ?: return AppData()
        return runCatching { appJson.decodeFromString(AppData.serializer(), raw) }
            .getOrElse { files.write("$DATA_FILE.${now()}.bak", raw); AppData() }
    }

    /**
     * A missing or undecodable settings file yields default Settings; unlike load, no backup copy
     * of the bad file is kept.
     */
    private fun loadSettings(): Settings {
        val raw = files.read(SETTINGS_FILE)
        val s = raw?.let {
            runCatching { appJson.decodeFromString(Settings.serializer(), it) }.getOrNull()
        } ?: Settings()
        // Миграция: если сохранён старый шаблон согласия — заменить на новый.
        return if (s.consentText in ClinicDefaults.OLD_CONSENT_TEXTS) {
            // The replaced text lives only in memory until updateSettings next writes
            // settings.json.
            s.copy(consentText = "\u0420\u0430\u0437\u0433\u043e\u0432\u043e\u0440 \u043d\u0430 \u043f\u0440\u0438\u0451\u043c\u0435 \u0431\u0443\u0434\u0435\u0442 \u0437\u0430\u043f\u0438\u0441\u044b\u0432\u0430\u0442\u044c\u0441\u044f \u043d\u0430 \u0442\u0435\u043b\u0435\u0444\u043e\u043d \u0432\u0440\u0430\u0447\u0430 \u0434\u043b\u044f \u043f\u043e\u0434\u0433\u043e\u0442\u043e\u0432\u043a\u0438 \u043f\u0440\u043e\u0442\u043e\u043a\u043e\u043b\u0430 \u043f\u0440\u0438\u0451\u043c\u0430, \u0443\u043f\u0440\u043e\u0449\u0435\u043d\u0438\u044f \u0437\u0430\u043f\u043e\u043b\u043d\u0435\u043d\u0438\u044f \u043c\u0435\u0434\u0438\u0446\u0438\u043d\u0441\u043a\u043e\u0439 \u0434\u043e\u043a\u0443\u043c\u0435\u043d\u0442\u0430\u0446\u0438\u0438 \u0438 \u043a\u043e\u043d\u0442\u0440\u043e\u043b\u044f \u043a\u0430\u0447\u0435\u0441\u0442\u0432\u0430 \u043e\u043a\u0430\u0437\u044b\u0432\u0430\u0435\u043c\u044b\u0445 \u0443\u0441\u043b\u0443\u0433.")
        } else s
    }

    private fun scheduleSave() {
        // While a write is waiting, further changes start no new timer; the waiting write picks
        // them up because it reads the state only after the delay.
        if (saveJob?.isActive == true) return
        saveJob = scope.launch {
            delay(SAVE_DEBOUNCE_MS)
            // Edits that arrive later than this read are written by the write that the next change
            // schedules.
            files.write(DATA_FILE, appJson.encodeToString(AppData.serializer(), _data.value))
        }
    }

    /**
     * Cancelling first keeps a pending job from repeating the write that follows.
     */
    fun flush() {
        saveJob?.cancel()
        saveJob = null
        files.write(DATA_FILE, appJson.encodeToString(AppData.serializer(), _data.value))
    }

    /**
     * Every data mutation passes through here so that none escapes being saved.
     */
    private fun change(f: (AppData) -> AppData) {
        _data.update(f)
        scheduleSave()
    }

    // ---- пациенты ----

    fun addPatient(fullName: String, birthDate: String, phone: String, note: String): Patient {
        // Text fields are trimmed before storing; the id comes from newId and the creation time
        // from the injected clock.
        val p = Patient(newId(), fullName.trim(), birthDate.trim(), phone.trim(), note.trim(), now())
        change { it.copy(patients = it.patients + p) }
        return p
    }

    fun updatePatient(p: Patient) =
        change { d -> d.copy(patients = d.patients.map { if (it.id == p.id) p else it }) }

    /**
     * The patient's consultations are removed in the same update, so none is left pointing at a
     * missing patient.
     */
    fun deletePatient(id: String) = change { d ->
        d.copy(
            patients = d.patients.filter { it.id != id },
            consultations = d.consultations.filter { it.patientId != id },
        )
    }

    fun patient(id: String) = _data.value.patients.find { it.id == id }

    // ---- консультации ----

    fun addConsultation(patientId: String): Consultation {
        val c = Consultation(newId(), patientId, now())
        change { it.copy(consultations = it.consultations + c) }
        return c
    }

    fun consultation(id: String) = _data.value.consultations.find { it.id == id }

    /**
     * Newest first, ordered by createdAt.
     */
    fun consultationsOf(patientId: String) =
        _data.value.consultations.filter { it.patientId == patientId }.sortedByDescending { it.createdAt }

    fun setText(consultationId: String, text: String) =
        updateConsultation(consultationId) { it.copy(text = text) }

    fun setTitle(consultationId: String, title: String) =
        updateConsultation(consultationId) { it.copy(title = title.trim()) }

    fun deleteConsultation(id: String) =
        change { d -> d.copy(consultations = d.consultations.filter { it.id != id }) }

    // ---- запись ----

    override fun onPhrase(consultationId: String, recordingId: String, recordingStartedAt: Long, segment: Segment) {
        // The first phrase with an unknown recordingId creates that Recording; later phrases
        // append to its segments.
        updateConsultation(consultationId) { c ->
            val recExists = c.recordings.any { it.id == recordingId }
            val recs = if (!recExists) {
                c.recordings + Recording(recordingId, recordingStartedAt, segments = listOf(segment))
            } else {
                c.recordings.map {
                    if (it.id == recordingId) it.copy(segments = it.segments + segment) else it
                }
            }
            // A divider appears only when a new recording starts and the consultation already has
            // recordings; with two already stored, the third gets "— Запись 3 —".
            val marker =
                if (!recExists && c.recordings.isNotEmpty()) "— Запись ${c.recordings.size + 1} —\n" else ""
            val stamp = "[${timecode(segment.startSec)}]"
            val line = marker + "$stamp ${segment.text}"
            // A blank text becomes just the new line, marker included; a new recording on existing
            // text is set off by an empty line, and any other phrase starts a new line.
            val newText = when {
                c.text.isBlank() -> line
                marker.isNotEmpty() -> c.text.trimEnd() + "\n\n" + marker + "$stamp ${segment.text}"
                else -> c.text.trimEnd() + "\n" + line
            }
            c.copy(recordings = recs, text = newText)
        }
    }

    /**
     * A recordingId not in the list leaves the consultation unchanged, but the save still runs.
     */
    override fun onRecordingFinished(consultationId: String, recordingId: String, durationSec: Double) {
        updateConsultation(consultationId) { c ->
            c.copy(recordings = c.recordings.map {
                if (it.id == recordingId) it.copy(durationSec = durationSec, finished = true) else it
            })
        }
        flush() // запись завершена — сохранить сразу
    }

    // ---- анализы ----

    fun addAnalysis(consultationId: String, a: Analysis) =
        updateConsultation(consultationId) { it.copy(analyses = it.analyses + a) }

    fun updateAnalysis(consultationId: String, a: Analysis) =
        updateConsultation(consultationId) { c ->
            c.copy(analyses = c.analyses.map { if (it.id == a.id) a else it })
        }

    /** Изменить пайплайн документа, если он есть. */
    fun updatePipeline(consultationId: String, analysisId: String, f: (AiPipeline) -> AiPipeline) =
        updateConsultation(consultationId) { c ->
            c.copy(analyses = c.analyses.map {
                // Analyses whose pipeline is null are left as they are, so f never sees a null.
                if (it.id == analysisId && it.pipeline != null) it.copy(pipeline = f(it.pipeline)) else it
            })
        }

    fun setConsent(consultationId: String, consent: Consent?) =
        updateConsultation(consultationId) { it.copy(consent = consent) }

    fun deleteAnalysis(consultationId: String, analysisId: String) =
        updateConsultation(consultationId) { c ->
            c.copy(analyses = c.analyses.filter { it.id != analysisId })
        }

    /**
     * An unknown id changes nothing, though a save is still scheduled.
     */
    private fun updateConsultation(id: String, f: (Consultation) -> Consultation) =
        change { d -> d.copy(consultations = d.consultations.map { if (it.id == id) f(it) else it }) }

    // ---- настройки ----

    fun updateSettings(f: (Settings) -> Settings) {
        // The file is rewritten synchronously on every call, with no delay.
        _settings.update(f)
        files.write(SETTINGS_FILE, appJson.encodeToString(Settings.serializer(), _settings.value))
    }

    /**
     * The two file names are passed to FileStore unchanged; the delay is in milliseconds.
     */
    private companion object {
        const val DATA_FILE = "data.json"
        const val SETTINGS_FILE = "settings.json"
        const val SAVE_DEBOUNCE_MS = 1_000L
    }
}
