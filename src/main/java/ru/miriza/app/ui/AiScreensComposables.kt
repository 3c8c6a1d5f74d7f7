/*
 * Holds composable content lambdas as shared object values, so each caller reuses one instance
 * instead of building a new one.
 */
package ru.miriza.app.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

object AiScreensComposables {

    /**
     * Row without a chevron stating the reviewer found no omissions.
     */
    internal val noOmissionsFoundLambda: @Composable ColumnScope.() -> Unit = {
        IosRow(label = "Проверяющий не нашёл пропусков", showChevron = false)
    }

    internal val analysisDeletedLambda: @Composable ColumnScope.() -> Unit = {
        EmptyState(title = "Анализ удалён", "")
    }

    internal val emptyLambda: @Composable () -> Unit = {
    }

}
