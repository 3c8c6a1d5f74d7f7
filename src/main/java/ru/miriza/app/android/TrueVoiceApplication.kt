/*
 * Builds the Android platform wrapper and the app graph once in onCreate; reading either property
 * before onCreate runs throws, because both are lateinit.
 */
package ru.miriza.app.android

import android.app.Application
import kotlinx.coroutines.MainScope
import ru.miriza.app.AppGraph

class TrueVoiceApplication : Application() {
    lateinit var platform: AndroidPlatform
        private set
    lateinit var graph: AppGraph
        private set

    override fun onCreate() {
        super.onCreate()
        platform = AndroidPlatform(this)
        graph = AppGraph(platform, MainScope())
    }
}
