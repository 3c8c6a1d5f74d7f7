/*
 * Compose screens for clinic settings: a memo template list, an editor for one template, and an
 * editor for the consent text. Each screen reads settings from g.repo.settings as Compose state
 * and writes through g.repo.updateSettings with a copy-based transform. The list opens the editor
 * through Screen.MemoTemplateEdit, with null to create a template or an id to edit one. Edits stay
 * in local remembered state and are written only when the done button is tapped, so the back
 * button discards them.
 */
package ru.miriza.app.ui

import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.unit.dp

import ru.miriza.app.AppGraph
import ru.miriza.app.Screen
import ru.miriza.app.core.ClinicDefaults
import ru.miriza.app.core.MemoTemplate
import ru.miriza.app.data.newId

@Composable
fun MemoTemplatesScreen(g: AppGraph) {
    val settings by g.repo.settings.collectAsState()
    val c = Ios.colors
    // Dialog flag remembered without a key, so it survives recomposition but starts false again
    // whenever the screen is composed anew.
    val showResetConfirm = remember { mutableStateOf(false) }

    IosScreen(
        title = "Шаблоны",
        backLabel = "Настройки",
        onBack = { g.nav.back() },
        trailing = {
            IosBarButton("Добавить") {
                g.nav.go(Screen.MemoTemplateEdit(null))
            }
        },
    ) {
        IosFootnote(
            "Тексты — черновые. Проверьте и утвердите их с главным врачом клиники: " +
                "в памятку они попадают дословно."
        )
        IosSection {
            // With no templates, a single non-clickable placeholder row stands in for the list.
            if (settings.memoTemplates.isEmpty()) {
                IosRow(label = "Шаблонов нет", showChevron = false)
            } else {
                // The row value is the first line of the recommendations; an empty string still
                // yields one empty line, so the value is "" rather than null.
                IosRows(settings.memoTemplates) { item ->
                    IosRow(
                        label = item.title,
                        value = item.recommendations.lineSequence().firstOrNull(),
                        onClick = { g.nav.go(Screen.MemoTemplateEdit(item.id)) },
                    )
                }
            }
        }
        IosSection {
            IosRow(
                label = "Вернуть стандартные шаблоны",
                labelColor = c.accent,
                showChevron = false,
                onClick = { showResetConfirm.value = true },
            )
        }
        VSpace(32)
    }

    if (showResetConfirm.value) {
        IosAlert(
            title = "Вернуть стандартные шаблоны?",
            message = "Ваши правки в шаблонах будут заменены стандартными текстами.",
            confirmLabel = "Вернуть",
            onConfirm = {
                g.repo.updateSettings {
                    // Replaces the whole list with the defaults, so templates the user added are
                    // dropped along with the edits.
                    it.copy(memoTemplates = ClinicDefaults.templates)
                }
            },
            onDismiss = { showResetConfirm.value = false },
        )
    }
}

/** Creates a new template (templateId == null) or edits an existing one. */
@Composable
fun MemoTemplateEditScreen(g: AppGraph, templateId: String?) {
    val settings by g.repo.settings.collectAsState()
    // Null when templateId is null or no template has that id, for example after deletion; either
    // way the screen runs in create mode.
    val existing = settings.memoTemplates.firstOrNull { it.id == templateId }

    // Keyed on templateId, so the fields are reseeded when another template is opened; within one
    // template they are seeded once, and later settings updates do not overwrite typing.
    val title = remember(templateId) { mutableStateOf(existing?.title ?: "") }
    val recommendations = remember(templateId) {
        mutableStateOf(existing?.recommendations ?: "")
    }
    val redFlags = remember(templateId) { mutableStateOf(existing?.redFlags ?: "") }
    val showDeleteConfirm = remember { mutableStateOf(false) }
    val c = Ios.colors

    fun save() {
        // An existing template keeps its id so the map below can match it; a new one gets "t_"
        // plus the first 8 characters of newId().
        val id = existing?.id ?: ("t_" + newId().take(8))
        val newTemplate = MemoTemplate(
            id = id,
            title = title.value.trim(),
            recommendations = recommendations.value.trim(),
            redFlags = redFlags.value.trim(),
        )
        // Create appends to the end of the list; edit replaces the matching id in place, keeping
        // the order, and leaves the list unchanged if no element has that id.
        g.repo.updateSettings { s ->
            s.copy(
                memoTemplates = if (existing == null) s.memoTemplates + newTemplate
                else s.memoTemplates.map { if (it.id == newTemplate.id) newTemplate else it },
            )
        }
        g.nav.back()
    }

    // The done button uses isNotBlank, so a whitespace-only title cannot be saved; all three
    // fields are trimmed in save.
    IosScreen(
        title = if (existing == null) "Новый шаблон" else "Шаблон",
        backLabel = "Шаблоны",
        onBack = { g.nav.back() },
        contentPadding = false,
        trailing = {
            IosBarButton("Готово", prominent = true, enabled = title.value.isNotBlank()) { save() }
        },
    ) {
        IosSection("Процедура") {
            IosField(
                value = title.value,
                onValueChange = { title.value = it },
                placeholder = "Например: После удаления зуба",
                keyboard = KeyboardOptions(capitalization = KeyboardCapitalization.Sentences),
            )
        }
        IosSection(
            title = "Стандартные рекомендации",
            footer = "По одной на строку. Печатаются в памятке дословно.",
        ) {
            IosField(
                value = recommendations.value,
                onValueChange = { recommendations.value = it },
                placeholder = "Рекомендации после процедуры",
                singleLine = false,
                minHeight = 120.dp,
                keyboard = KeyboardOptions(capitalization = KeyboardCapitalization.Sentences),
            )
        }
        IosSection(
            title = "Когда срочно обратиться",
            footer = "Признаки, при которых пациенту нужно сразу позвонить или прийти. " +
                "Печатаются дословно, ИИ их не пишет.",
        ) {
            IosField(
                value = redFlags.value,
                onValueChange = { redFlags.value = it },
                placeholder = "Например: кровотечение не останавливается…",
                singleLine = false,
                minHeight = 120.dp,
                keyboard = KeyboardOptions(capitalization = KeyboardCapitalization.Sentences),
            )
        }
        // The delete row appears only in edit mode.
        if (existing != null) {
            IosSection {
                IosRow(
                    label = "Удалить шаблон",
                    labelColor = c.red,
                    showChevron = false,
                    onClick = { showDeleteConfirm.value = true },
                )
            }
        }
        VSpace(32)
    }

    // Checking existing here also lets the confirm lambda use it as non-null; confirming removes
    // the template by id and leaves the editor.
    if (showDeleteConfirm.value && existing != null) {
        IosAlert(
            title = "Удалить шаблон?",
            message = "«${existing.title}» больше не будет предлагаться в памятке.",
            confirmLabel = "Удалить",
            onConfirm = {
                g.repo.updateSettings { s ->
                    s.copy(memoTemplates = s.memoTemplates.filterNot { it.id == existing.id })
                }
                g.nav.back()
            },
            onDismiss = { showDeleteConfirm.value = false },
        )
    }
}

@Composable
fun ConsentTextScreen(g: AppGraph) {
    val settings by g.repo.settings.collectAsState()
    // Remembered without a key, so the field is seeded from consentText once and does not follow
    // later settings changes while open.
    val text = remember { mutableStateOf(settings.consentText) }

    IosScreen(
        title = "Согласие на запись",
        backLabel = "Настройки",
        onBack = { g.nav.back() },
        contentPadding = false,
        trailing = {
            IosBarButton("Готово", prominent = true, enabled = text.value.isNotBlank()) {
                // The button is disabled for blank text and the value is trimmed, so the stored
                // text is never empty from this screen.
                g.repo.updateSettings { it.copy(consentText = text.value.trim()) }
                g.nav.back()
            }
        },
    ) {
        IosFootnote(
            "Текст показывается пациенту перед первой записью консультации."
        )
        IosSection {
            IosField(
                value = text.value,
                onValueChange = { text.value = it },
                placeholder = "Текст согласия",
                singleLine = false,
                minHeight = 180.dp,
                keyboard = KeyboardOptions(capitalization = KeyboardCapitalization.Sentences),
            )
        }
        VSpace(32)
    }
}
