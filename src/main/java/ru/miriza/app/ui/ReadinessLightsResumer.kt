package ru.miriza.app.ui

import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation

internal class ReadinessLightsResumer(
    private val cont: CancellableContinuation<String?>,
) : (String, Float) -> Unit {
    override fun invoke(status: String, level: Float) {
        // The isActive guard ignores calls after the first resume or a cancellation; the level is
        // dropped.
        if (cont.isActive) cont.resume(status)
    }
}
