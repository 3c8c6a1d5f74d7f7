/*
 * A serializable root object for patients and consultations, where a missing field decodes as
 * version 1 or an empty list.
 */
package ru.miriza.app.core

import kotlinx.serialization.Serializable

@Serializable
data class AppData(
    val version: Int = 1,
    val patients: List<Patient> = emptyList(),
    val consultations: List<Consultation> = emptyList(),
)
