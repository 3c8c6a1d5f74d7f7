package ru.miriza.app.pipeline

import kotlinx.serialization.json.JsonObject

/** Memo builder inputs. */
data class MemoInput(
    val clinicName: String,
    val clinicAddress: String,
    val clinicPhone: String,
    val clinicMessenger: String,
    val clinicHours: String,
    val doctorName: String,
    val doctorTitle: String,
    val patientName: String,
    val visitDate: SimpleDate,
    val protocol: JsonObject,
    val memo: JsonObject,
    val confirmedVisit: String?,
    val confirmedStageCosts: Set<Int>,
    val templates: List<ClinicRef>,
    val keptQuestions: Set<Int>,
)
