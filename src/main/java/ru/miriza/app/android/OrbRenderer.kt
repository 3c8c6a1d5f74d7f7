/*
 * Stand-in for the voice orb's renderer, which is not rebuilt: each frame only clears the surface to
 * a colour driven by VoiceLevel: grey while idle, blue while capturing, brighter with the level,
 * and green while speech is heard.
 */
package ru.miriza.app.android

import android.opengl.GLES20
import android.opengl.GLSurfaceView
import javax.microedition.khronos.egl.EGLConfig
import javax.microedition.khronos.opengles.GL10

/** Рендерер орба [VoiceOrbView]: заливка цветом по уровню голоса. */
class OrbRenderer : GLSurfaceView.Renderer {
    override fun onSurfaceCreated(gl: GL10?, config: EGLConfig?) {}

    override fun onSurfaceChanged(gl: GL10?, width: Int, height: Int) {
        GLES20.glViewport(0, 0, width, height)
    }

    override fun onDrawFrame(gl: GL10?) {
        val l = VoiceLevel.level
        when {
            !VoiceLevel.capturing -> GLES20.glClearColor(0.55f, 0.55f, 0.58f, 1f)
            VoiceLevel.speaking -> GLES20.glClearColor(0.1f, 0.5f + 0.5f * l, 0.3f, 1f)
            else -> GLES20.glClearColor(0.1f, 0.3f, 0.6f + 0.4f * l, 1f)
        }
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT)
    }
}
