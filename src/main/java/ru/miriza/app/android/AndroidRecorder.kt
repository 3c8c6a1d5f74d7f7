/*
 * Singleton that starts and stops RecordingService and exposes recorder state as a StateFlow. It
 * also keeps a separate flow of recently recognised phrases. init must be called with a context
 * before start or stop. The internal methods update, phrase, beginTranscript and finished let the
 * rest of the module push progress in. phrase forwards each segment to the current sink and
 * appends its trimmed text to the transcript.
 */
package ru.miriza.app.android

import android.content.Context

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

import ru.miriza.app.core.Recorder
import ru.miriza.app.core.RecorderState
import ru.miriza.app.core.Segment
import ru.miriza.app.core.SegmentSink

/**
 * Фасад записи для shared UI: платформо-агностичный [Recorder] плюс
 * Android-only поток транскрипции.
 */
object AndroidRecorder : Recorder {
    private lateinit var app: Context
    fun init(context: Context) {
        // Only the application context is kept, so the singleton holds no activity.
        app = context.applicationContext
    }

    /** Куда уходят распознанные фразы. */
    @Volatile
    override var sink: SegmentSink? = null

    private val _state = MutableStateFlow(RecorderState())
    override val state: StateFlow<RecorderState> = _state

    // Android-only: поток транскрипции.
    private val _transcript = MutableStateFlow(RobotTranscript())
    val transcript: StateFlow<RobotTranscript> = _transcript
    internal fun beginTranscript(recordingId: String) {
        _transcript.value = RobotTranscript(recordingId)
    }

    internal fun phrase(consultationId: String, recordingId: String, startedAt: Long, segment: Segment) {
        sink?.onPhrase(consultationId, recordingId, startedAt, segment)
        val t = segment.text.trim()
        // Blank phrases still reach the sink but leave the transcript unchanged. Each non-blank
        // one bumps seq and only the last 12 are kept; e.g. the 13th phrase pushes out the first.
        if (t.isNotEmpty()) _transcript.update { it.copy(seq = it.seq + 1, recent = (it.recent + t).takeLast(ROBOT_PHRASES)) }
    }

    override fun start(consultationId: String) {
        // A repeated start while active is ignored, and state is set active before the service
        // call, so back-to-back calls start the service only once.
        if (_state.value.active) return
        _state.value = RecorderState(active = true, consultationId = consultationId, phase = "Подготовка…")
        RecordingService.start(app, consultationId)
    }

    override fun stop() {
        // stop only changes phase; active stays true until finished replaces the state.
        if (!_state.value.active) return
        update { it.copy(phase = "Остановка…") }
        RecordingService.stop(app)
    }

    // Атомарно обновляет состояние записи.
    internal fun update(f: (RecorderState) -> RecorderState) = _state.update(f)

    internal fun finished(error: String?) {
        // Replaces the whole state, dropping consultationId and phase.
        _state.value = RecorderState(active = false, error = error)
    }

    /** Сколько последних фраз держит транскрипт. */
    private const val ROBOT_PHRASES = 12
}
