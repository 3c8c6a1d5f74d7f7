/*
 * Publishes model state as a StateFlow, with refresh and download actions.
 */
package ru.miriza.app.core

import kotlinx.coroutines.flow.StateFlow

interface SpeechModel {
    val state: StateFlow<SpeechModelState>
    fun refresh()
    fun download()
}
