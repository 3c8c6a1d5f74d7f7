/*
 * Supplies shared empty-state column contents that are shown when an analysis or a consultation
 * has been deleted.
 */
package ru.miriza.app.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

object AnalysisScreensComposables {

    internal val analysisDeletedLambda: @Composable ColumnScope.() -> Unit = {
        EmptyState(title = "Анализ удалён", "")
    }

    internal val consultationDeletedLambda: @Composable ColumnScope.() -> Unit = {
        EmptyState(title = "Консультация удалена", "")
    }

}
