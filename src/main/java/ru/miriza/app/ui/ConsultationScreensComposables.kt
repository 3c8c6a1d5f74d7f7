/*
 * Supplies a shared empty-state column content that is shown when a consultation has been deleted.
 */
package ru.miriza.app.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

object ConsultationScreensComposables {

    internal val consultationDeletedLambda: @Composable ColumnScope.() -> Unit = {
        EmptyState(title = "Консультация удалена", "")
    }

}
