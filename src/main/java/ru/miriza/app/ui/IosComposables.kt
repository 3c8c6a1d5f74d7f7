/*
 * Provides a shared row-content lambda that draws nothing.
 */
package ru.miriza.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

object IosComposables {

    internal val emptyRowLambda: @Composable RowScope.() -> Unit = {
    }

}
