/*
 * Persists one boolean: MainActivity.requestMic sets it before the system dialog, and MicCheck
 * reads it to tell "denied" from "undetermined". Nothing here clears it.
 */
package ru.miriza.app.android

import android.content.Context
import androidx.core.content.edit

/** Хранит отметку о том, запрашивалось ли уже разрешение RECORD_AUDIO. */
object MicPermission {
    private const val PREFS = "truevoice_device"

    /** Запрашивалось ли разрешение на микрофон хотя бы раз. */
    fun wasAsked(context: Context): Boolean =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean("mic_asked", false)

    /** Отмечает, что разрешение на микрофон запрошено; ставится до запуска системного диалога. */
    fun markAsked(context: Context) {
        // edit applies asynchronously, so the in-memory value updates at once and the disk write
        // follows.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit { putBoolean("mic_asked", true) }
    }
}
