package ru.miriza.app.pipeline

/** Clinic template reference: a titled entry with its recommendations and red-flag texts. */
data class ClinicRef(
    val id: String,
    val title: String,
    val recommendations: String,
    val redFlags: String,
)
