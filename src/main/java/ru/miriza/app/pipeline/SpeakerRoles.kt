package ru.miriza.app.pipeline

// Роли спикеров.
const val ROLE_PATIENT = "patient"
const val ROLE_DOCTOR = "doctor"
const val ROLE_OTHER = "other"
/**
 * ROLE_UNKNOWN has no title and renders as "?" like any unlisted value.
 */
const val ROLE_UNKNOWN = "unknown"

/** Локализованный титул категории спикера для отображения. */
fun roleTitle(role: String): String = when (role) {
    ROLE_PATIENT -> "пациент"
    ROLE_DOCTOR -> "врач"
    ROLE_OTHER -> "другой"
    else -> "?"
}
