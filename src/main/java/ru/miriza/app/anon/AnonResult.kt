/*
 * Carries the anonymized text and the number of replacements Anonymizer.apply made, counted before
 * adjacent patient tokens are merged.
 */
package ru.miriza.app.anon

data class AnonResult(val text: String, val replaced: Int)
