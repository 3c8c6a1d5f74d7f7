package ru.miriza.app.android

import android.content.Context
import androidx.core.content.edit
import java.util.UUID

/** Стабильный ключ этой установки: случайный UUID, хранится в SharedPreferences приложения. */
object DeviceKey {
    private const val PREFS = "device"

    /** Created on first call and kept until the app's data is cleared. */
    @Synchronized
    fun value(context: Context): String {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        prefs.getString("device_key", null)?.let { return it }
        val key = UUID.randomUUID().toString()
        prefs.edit { putString("device_key", key) }
        return key
    }
}
