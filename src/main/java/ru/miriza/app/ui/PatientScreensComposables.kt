/*
 * Supplies a shared empty-state column content that is shown when a patient has been deleted.
 */
package ru.miriza.app.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

object PatientScreensComposables {

    internal val patientDeletedLambda: @Composable ColumnScope.() -> Unit = {
        EmptyState(title = "Пациент удалён", "")
    }

}
