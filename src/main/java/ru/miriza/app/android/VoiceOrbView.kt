/*
 * Hosts the orb GL renderer and paces its redraws. The surface draws only on request. While pacing
 * is true, a Choreographer callback reposts itself every frame and calls requestRender once at
 * least MIN_FRAME_NANOS have passed. Window visibility and detachment call onResume and onPause
 * through the running flag, so each resume is matched by one pause.
 */
package ru.miriza.app.android

import android.content.Context
import android.opengl.GLSurfaceView
import android.util.AttributeSet
import android.view.Choreographer
import android.view.View

/**
 * GLSurfaceView в режиме "рисуй только когда попросят": пока вид на экране, колбэк Choreographer
 * запрашивает кадр не чаще, чем раз в MIN_FRAME_NANOS.
 *
 * preserveEGLContextOnPause = true: GL-контекст сохраняется при паузе.
 */
class VoiceOrbView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : GLSurfaceView(context, attrs) {
    private val renderer = OrbRenderer()

    /**
     * Tracks whether the visibility handling has already resumed the view, which keeps pauses and
     * resumes paired.
     */
    private var running = false
    private var pacing = false
    private var lastRequestNanos = 0L
    private val frameCallback: Choreographer.FrameCallback = object : Choreographer.FrameCallback {
        override fun doFrame(frameTimeNanos: Long) {
            // A callback that was already queued exits here without reposting once pacing is off.
            if (!pacing) return
            // On a 120 Hz display, frames are about 8.3 ms apart, so only every second frame
            // passes the 15.5 ms gap.
            if (frameTimeNanos - lastRequestNanos >= MIN_FRAME_NANOS) {
                lastRequestNanos = frameTimeNanos
                requestRender()
            }
            // Choreographer callbacks fire once, so the callback must repost itself to keep
            // pacing.
            Choreographer.getInstance().postFrameCallback(this)
        }
    }

    init {
        setEGLContextClientVersion(2)
        // RGBA with 8 bits per channel, a 16-bit depth buffer and no stencil.
        setEGLConfigChooser(8, 8, 8, 8, 16, 0)
        setPreserveEGLContextOnPause(true)
        setRenderer(renderer)
        // The render mode has to be set after setRenderer, which creates the GL thread it applies
        // to.
        renderMode = RENDERMODE_WHEN_DIRTY
        contentDescription = "Анимация голоса во время записи"
    }

    override fun onResume() {
        super.onResume()
        // The guard prevents a second frame callback from being posted if onResume runs twice.
        if (!pacing) {
            pacing = true
            Choreographer.getInstance().postFrameCallback(frameCallback)
        }
    }

    override fun onPause() {
        pacing = false
        // Removing the pending callback stops render requests before the GL thread pauses.
        Choreographer.getInstance().removeFrameCallback(frameCallback)
        super.onPause()
    }

    override fun onWindowVisibilityChanged(visibility: Int) {
        super.onWindowVisibilityChanged(visibility)
        if (visibility == View.VISIBLE) {
            if (!running) { running = true; onResume() }
        } else if (running) {
            running = false
            onPause()
        }
    }

    override fun onDetachedFromWindow() {
        // This also pauses a view that is detached while still visible.
        if (running) { running = false; onPause() }
        super.onDetachedFromWindow()
    }

    private companion object {
        // Не чаще ~64 кадров в секунду, даже на экранах с большей частотой обновления.
        const val MIN_FRAME_NANOS = 15_500_000L
    }
}
