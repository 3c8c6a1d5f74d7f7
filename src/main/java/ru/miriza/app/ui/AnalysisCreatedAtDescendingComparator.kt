/*
 * Orders analyses newest first, because the arguments are swapped so a later createdAt sorts
 * before an earlier one.
 */
package ru.miriza.app.ui

import ru.miriza.app.core.Analysis

internal class AnalysisCreatedAtDescendingComparator : Comparator<Analysis> {
    override fun compare(a: Analysis, b: Analysis): Int {
        return compareValues(b.createdAt, a.createdAt)
    }
}
