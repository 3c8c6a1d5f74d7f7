/*
 * Compose screens for listing, viewing, creating, editing and deleting patients. They read the
 * repository's data flow through g.repo and move between screens through g.nav. Because each
 * screen collects repo.data as state, any repository change recomposes it. The edit screen keeps
 * birth date and phone as bare digits in local state, and formats them with formatBirthDate and
 * formatPhone only when saving. The helpers at the bottom strip a leading 7 or 8 country code from
 * phone numbers and build the masked strings shown to the user.
 */
package ru.miriza.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

import ru.miriza.app.AppGraph
import ru.miriza.app.Screen
import ru.miriza.app.core.Patient

// ---------- Patients ----------

@Composable
fun PatientListScreen(g: AppGraph) {
    // collectAsState subscribes to the repository flow, so filtering and sorting below run again
    // on every emission and on every keystroke that changes query.
    val data by g.repo.data.collectAsState()
    var query by remember { mutableStateOf("") }
    val q = query.trim()
    // An empty query keeps everyone. Names match case-insensitively, phones match as a raw
    // substring, and phoneMatches also compares digits only. For example, query "916 123" has
    // digits "916123", which are found in the digits "79161234567" of a phone stored as
    // "+7(916)123-45-67".
    val list = data.patients
        .filter { q.isEmpty() || it.fullName.contains(q, true) || it.phone.contains(q) || phoneMatches(it.phone, q) }
        .sortedBy { it.fullName.lowercase() }

    IosScreen(
        title = "Пациенты",
        backLabel = "Главная",
        onBack = { g.nav.back() },
        trailing = { IosBarButton("＋", prominent = true, onClick = { g.nav.go(Screen.PatientEdit(null)) }) }
    ) {
        IosSearchField(value = query, onValueChange = { query = it }, placeholder = "Поиск по ФИО или телефону")

        // This checks the unfiltered data.patients, so the add prompt appears only when no
        // patients exist at all. return@IosScreen ends the content lambda early.
        if (data.patients.isEmpty()) {
            EmptyState(
                "Пациентов пока нет",
                "Нажмите «＋», чтобы добавить первого. Данные хранятся только на этом телефоне."
            )
            Box(Modifier.padding(horizontal = 16.dp)) {
                IosButton("Новый пациент", onClick = { g.nav.go(Screen.PatientEdit(null)) })
            }
            return@IosScreen
        }

        // Patients exist here, but none pass the filter, so a separate not-found message is shown
        // instead of the add prompt.
        if (list.isEmpty()) {
            EmptyState("Ничего не найдено", "Проверьте написание ФИО или номер телефона.")
            return@IosScreen
        }

        // Секции по первой букве.
        val groups = linkedMapOf<Char, MutableList<Patient>>()
        // linkedMapOf keeps insertion order, and list is already sorted by name, so sections come
        // out in the order of their first patient. A blank name falls into the '#' section.
        for (p in list) {
            val letter = p.fullName.trim().firstOrNull()?.uppercaseChar() ?: '#'
            groups.getOrPut(letter) { mutableListOf() }.add(p)
        }
        for ((letter, items) in groups) {
            IosSection(title = letter.toString()) {
                // For each row, all consultations are scanned to count this patient's visits, and
                // the count is shown only when above zero. Birth date and phone are joined with "
                // · " with blanks dropped, so the subtitle is null when both are blank.
                IosRows(items, 68.dp) { p ->
                    val consultationCount = data.consultations.count { it.patientId == p.id }
                    val meta = listOf(p.birthDate, p.phone).filter { it.isNotBlank() }.joinToString(" · ")
                    IosRow(
                        label = p.fullName,
                        subtitle = meta.ifBlank { null },
                        value = consultationCount.takeIf { it > 0 }?.toString(),
                        leading = { IosAvatar(p.fullName) },
                        onClick = { g.nav.go(Screen.PatientCard(p.id)) }
                    )
                }
            }
        }
        VSpace(32)
    }
}

@Composable
fun PatientCardScreen(g: AppGraph, patientId: String) {
    val data by g.repo.data.collectAsState()
    val patient = data.patients.firstOrNull { it.id == patientId }
    // An unknown id (a deleted patient) shows the deleted placeholder; the only action is Back.
    if (patient == null) {
        IosScreen("Пациент", "Пациенты", onBack = { g.nav.back() }, content = PatientScreensComposables.patientDeletedLambda)
        return
    }
    // Only this patient's consultations are kept, newest first by createdAt.
    val consultations = data.consultations
        .filter { it.patientId == patientId }
        .sortedByDescending { it.createdAt }

    IosScreen(
        title = "",
        backLabel = "Пациенты",
        onBack = { g.nav.back() },
        trailing = {
            IosBarButton("Изменить", onClick = { g.nav.go(Screen.PatientEdit(patientId)) })
        }
    ) {
        // Шапка: аватар, имя, реквизиты
        Column(
            modifier = Modifier.fillMaxWidth().padding(top = 8.dp, bottom = 4.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = androidx.compose.ui.Alignment.CenterHorizontally
        ) {
            IosAvatar(patient.fullName, size = 84.dp)
            VSpace(10)
            IosText(patient.fullName, Ios.title2, modifier = Modifier.padding(horizontal = 24.dp))
            val meta = listOf(patient.birthDate, patient.phone).filter { it.isNotBlank() }.joinToString(" · ")
            if (meta.isNotEmpty()) {
                IosText(meta, Ios.subhead, color = Ios.colors.secondaryLabel)
            }
        }

        // Заметка пациента
        if (patient.note.isNotBlank()) {
            IosSection("Заметка") {
                IosText(patient.note, modifier = Modifier.padding(horizontal = 16.dp, vertical = 11.dp))
            }
        }

        VSpace(16)
        Box(Modifier.padding(horizontal = 16.dp)) {
            // addConsultation stores a new consultation right away and returns it. Its id is then
            // used to open the consultation view.
            IosButton("Новая консультация", onClick = {
                val c = g.repo.addConsultation(patientId)
                g.nav.go(Screen.ConsultationView(c.id))
            })
        }

        // The footer and the grey placeholder row both appear only when the patient has no
        // consultations.
        IosSection("Консультации", footer = if (consultations.isEmpty()) "Пока нет ни одной консультации." else null) {
            if (consultations.isEmpty()) {
                IosRow(
                    "Нет консультаций",
                    subtitle = null,
                    value = null,
                    labelColor = Ios.colors.secondaryLabel,
                    onClick = null
                )
            } else {
                IosRows(consultations) { c ->
                    val date = g.platform.formatDateTime(c.createdAt)
                    // The value shows the number of AI analyses, e.g. two analyses give "ИИ: 2". A
                    // consultation without analyses shows no value.
                    IosRow(
                        label = date,
                        subtitle = null,
                        value = if (c.analyses.isNotEmpty()) "ИИ: ${c.analyses.size}" else null,
                        onClick = { g.nav.go(Screen.ConsultationView(c.id)) }
                    )
                }
            }
        }
        VSpace(32)
    }
}

@Composable
fun PatientEditScreen(g: AppGraph, patientId: String?) {
    // remember initializers run only on first composition, so later repository changes don't
    // overwrite edits in progress. Birth date is kept as at most 8 digits, e.g. "01.02.1990"
    // becomes "01021990". Phone is kept as 10 digits, e.g. "+7(916)123-45-67" becomes
    // "9161234567".
    val existing = patientId?.let { g.repo.patient(it) }
    var name by remember { mutableStateOf(existing?.fullName ?: "") }
    var birth by remember { mutableStateOf(existing?.birthDate?.filter { it.isDigit() }?.take(8) ?: "") }
    var phone by remember { mutableStateOf(phoneDigits(existing?.phone ?: "")) }
    var note by remember { mutableStateOf(existing?.note ?: "") }
    var confirmDelete by remember { mutableStateOf(false) }

    // A new patient is added and the edit screen is replaced by the new card, so Back from the
    // card doesn't return to the form. For an existing patient, copy keeps the id and other
    // fields, then Back returns to the card. Both paths trim the text and reformat the digits.
    fun save() {
        if (existing == null) {
            val created = g.repo.addPatient(
                fullName = name.trim(),
                birthDate = formatBirthDate(birth),
                phone = formatPhone(phone),
                note = note.trim()
            )
            g.nav.replace(Screen.PatientCard(created.id))
        } else {
            g.repo.updatePatient(
                existing.copy(
                    fullName = name.trim(),
                    birthDate = formatBirthDate(birth),
                    phone = formatPhone(phone),
                    note = note.trim()
                )
            )
            g.nav.back()
        }
    }

    // The Done button is enabled only while name is non-blank, so save is not reached through it
    // with an empty name.
    IosScreen(
        title = if (existing == null) "Новый пациент" else "Пациент",
        backLabel = "Отмена",
        onBack = { g.nav.back() },
        trailing = {
            IosBarButton("Готово", prominent = true, enabled = name.isNotBlank(), onClick = { save() })
        }
    ) {
        IosSection {
            IosField(
                value = name,
                onValueChange = { name = it },
                placeholder = "ФИО",
                keyboard = KeyboardOptions(capitalization = KeyboardCapitalization.Words)
            )
            IosDivider()
            // Input is cut to at most 8 digits, and DateMask handles the dotted display, so state
            // never holds separators.
            IosField(
                value = birth,
                onValueChange = { v -> birth = v.filter { it.isDigit() }.take(8) },
                placeholder = "Дата рождения (дд.мм.гггг)",
                keyboard = KeyboardOptions(keyboardType = KeyboardType.Number),
                transformation = DateMask
            )
            IosDivider()
            // phoneDigits runs on every change, so pasting "8 916 123 45 67" stores "9161234567".
            // PhoneMask draws the +7 format.
            IosField(
                value = phone,
                onValueChange = { phone = phoneDigits(it) },
                placeholder = "Телефон +7(000)000-00-00",
                keyboard = KeyboardOptions(keyboardType = KeyboardType.Phone),
                transformation = PhoneMask
            )
        }
        IosSection(
            "Заметка",
            footer = "ФИО и телефон хранятся только на телефоне и перед ИИ-анализом заменяются метками."
        ) {
            IosField(
                value = note,
                onValueChange = { note = it },
                placeholder = "Например: аллергия, особенности",
                minHeight = 88.dp,
                singleLine = false
            )
        }
        // Deletion is offered only when editing an existing patient.
        if (existing != null) {
            IosSection {
                IosRow(
                    "Удалить пациента",
                    labelColor = Ios.colors.red,
                    showChevron = false,
                    onClick = { confirmDelete = true }
                )
            }
        }
        VSpace(32)
    }

    // The alert shows while confirmDelete is true. Confirming deletes the patient, flushes the
    // repository, then pops back to the patient list, past both this form and the deleted
    // patient's card.
    if (confirmDelete && existing != null) {
        IosAlert(
            title = "Удалить пациента?",
            message = "Будут удалены карточка, все консультации, тексты и анализы этого пациента. Восстановить их будет нельзя.",
            confirmLabel = "Удалить",
            onConfirm = {
                g.repo.deletePatient(existing.id)
                g.repo.flush()
                g.nav.backTo { it == Screen.PatientList }
            },
            onDismiss = { confirmDelete = false }
        )
    }
}

// ---------- Общее ----------

@Composable
fun EmptyState(title: String, text: String) {
    // When text is blank, both the 6-unit gap and the secondary text are omitted.
    Column(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 32.dp, vertical = 48.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = androidx.compose.ui.Alignment.CenterHorizontally
    ) {
        IosText(title, Ios.title3, color = Ios.colors.label)
        if (text.isNotBlank()) {
            VSpace(6)
            androidx.compose.material3.Text(
                text = text,
                color = Ios.colors.secondaryLabel,
                style = Ios.subhead,
                textAlign = androidx.compose.ui.text.style.TextAlign.Center
            )
        }
    }
}

/**
 * Non-digits are dropped and the rest is capped at 8 digits, with dots inserted as digits arrive.
 * "01021990" gives "01.02.1990", "010" gives "01.0", and "" gives "".
 */
fun formatBirthDate(digits: String): String {
    val d = digits.filter { it.isDigit() }.take(8)
    val sb = StringBuilder(d.take(2))
    if (d.length > 2) sb.append('.').append(d.substring(2, minOf(4, d.length)))
    if (d.length > 4) sb.append('.').append(d.substring(4))
    return sb.toString()
}

/**
 * Only 11-digit input starting with 7 or 8 loses its first digit; any other input is simply cut to
 * its first 10 digits. "+7 916 123-45-67" gives "79161234567" and then "9161234567".
 */
fun phoneDigits(raw: String): String {
    // Храним только 10 цифр РФ-номера без кода страны
    val d = raw.filter { it.isDigit() }
    val withoutCountryCode = if (d.length == 11 && (d[0] == '7' || d[0] == '8')) d.drop(1) else d
    return withoutCountryCode.take(10)
}

/**
 * Input goes through phoneDigits first, so already formatted text is accepted. "9161234567" gives
 * "+7(916)123-45-67", a partial "91612" gives "+7(916)12", and no digits give "".
 */
fun formatPhone(digits: String): String {
    val d = phoneDigits(digits)
    if (d.isEmpty()) return ""
    val sb = StringBuilder("+7(").append(d.take(3))
    if (d.length > 3) sb.append(')').append(d.substring(3, minOf(6, d.length)))
    if (d.length > 6) sb.append('-').append(d.substring(6, minOf(8, d.length)))
    if (d.length > 8) sb.append('-').append(d.substring(8))
    return sb.toString()
}

/**
 * A query with fewer than 3 digits never matches here. The stored digits still include the country
 * code 7, so the query "7916" matches "+7(916)…".
 */
private fun phoneMatches(stored: String, query: String): Boolean {
    val q = query.filter { it.isDigit() }
    if (q.length < 3) return false
    return stored.filter { it.isDigit() }.contains(q)
}
