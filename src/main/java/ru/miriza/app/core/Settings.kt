/*
 * Holds the app's serializable configuration: server address and sign-in token, doctor and clinic
 * details, memo templates, recording consent text and weather location. Every field has a default,
 * so an empty constructor call gives a usable instance.
 */
package ru.miriza.app.core

import kotlinx.serialization.Serializable

/**
 * kotlinx.serialization fills any field missing from decoded data with its default value.
 */
@Serializable
data class Settings(
    val serverUrl: String = DEFAULT_SERVER_URL,
    val token: String = "",
    val email: String = "",
    val doctorName: String = "",
    val doctorTitle: String = "",
    val clinicName: String = "",
    val clinicAddress: String = "",
    val clinicPhone: String = "",
    val clinicMessenger: String = "",
    val clinicHours: String = "",
    val memoTemplates: List<MemoTemplate> = ClinicDefaults.templates,
    val consentText: String =
        "Разговор на приёме будет записываться на телефон врача для подготовки " +
            "протокола приёма, упрощения заполнения медицинской документации и " +
            "контроля качества оказываемых услуг.",
    val weatherCity: String = DEFAULT_CITY,
    val weatherLat: Double = DEFAULT_LAT,
    val weatherLon: Double = DEFAULT_LON,
) {
    /**
     * True for any non-empty token; the token's validity is not checked here.
     */
    val signedIn: Boolean get() = token.isNotEmpty()

    companion object {
        const val DEFAULT_SERVER_URL = "https://api.server.example"
        const val DEFAULT_CITY = "Санкт-Петербург"
        // DEFAULT_LAT and DEFAULT_LON are the coordinates used with DEFAULT_CITY.
        const val DEFAULT_LAT = 59.9386
        const val DEFAULT_LON = 30.3141
    }
}
