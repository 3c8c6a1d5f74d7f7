/*
 * Logs out on the server, then blanks the stored token but keeps the email.
 */
package ru.miriza.app.ui

import ru.miriza.app.AppGraph

internal suspend fun logoutAccount(graph: AppGraph) {
    graph.api.logout()
    graph.repo.updateSettings { it.copy(token = "") }
}
