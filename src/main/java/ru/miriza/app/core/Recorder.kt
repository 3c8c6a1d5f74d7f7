package ru.miriza.app.core

import kotlinx.coroutines.flow.StateFlow

/**
 * Захват на устройстве: записывает консультацию и публикует её состояние.
 */
interface Recorder {
    /** Receives the captured segments. */
    var sink: SegmentSink?
    /**
     * StateFlow always holds a value, so new collectors get the latest state immediately.
     */
    val state: StateFlow<RecorderState>

    /** Begin capture for [consultationId]. */
    fun start(consultationId: String)

    /** Stop capture. */
    fun stop()
}
