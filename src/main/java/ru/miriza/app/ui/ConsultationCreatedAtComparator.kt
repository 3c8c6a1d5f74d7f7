/*
 * Orders consultations oldest first by passing createdAt to compareValues in natural argument
 * order.
 */
package ru.miriza.app.ui

import ru.miriza.app.core.Consultation

internal class ConsultationCreatedAtComparator : Comparator<Consultation> {
    override fun compare(a: Consultation, b: Consultation): Int {
        return compareValues(a.createdAt, b.createdAt)
    }
}
