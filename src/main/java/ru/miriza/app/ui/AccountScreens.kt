/*
 * Two Compose screens for the account flow: an e-mail login done in two steps with a six-digit
 * code, and a settings screen that edits local settings and shows the account plan. Both read
 * `g.repo.settings` as state and write through `g.repo.updateSettings`, so a saved token or field
 * change recomposes them. The login screen passes its `MutableState` holders to suspend helpers
 * that update the fields. The settings screen reloads the account each time the token or server
 * changes.
 */
package ru.miriza.app.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import ru.miriza.app.AppGraph
import ru.miriza.app.Screen
import ru.miriza.app.api.ApiResult
import ru.miriza.app.api.MeDto

@Composable
fun LoginScreen(g: AppGraph) {
    val scope = rememberCoroutineScope()
    val settings by g.repo.settings.collectAsState()
    // Seeded once from the stored e-mail and then owned by the screen, so later settings changes
    // do not overwrite what the user typed.
    val emailState = remember { mutableStateOf(settings.email) }
    // The holders are kept as values, not only as delegates, so the suspend helpers can write
    // code, sent-flag, error and busy back into this screen.
    val codeState = remember { mutableStateOf("") }
    val codeSentState = remember { mutableStateOf(false) }
    val busyState = remember { mutableStateOf(false) }
    val errorState = remember { mutableStateOf<String?>(null) }
    var email by emailState
    var code by codeState
    var codeSent by codeSentState
    var busy by busyState
    var error by errorState
    val colors = Ios.colors

    IosScreen("Вход", "Назад", onBack = { g.nav.back() }) {
        IosFootnote("Аккаунт нужен только для ИИ-анализа. Запись, распознавание и пациенты работают без него.")

        // The footer switches to name the address the code went to once step two starts.
        IosSection("E-mail", footer = if (codeSent) "Код отправлен на $email." else "Пришлём шестизначный код для входа.") {
            IosField(
                value = email,
                onValueChange = { email = it.trim() },
                placeholder = "name@example.ru",
                enabled = !codeSent,
                keyboard = KeyboardOptions(keyboardType = KeyboardType.Email),
            )
        }

        if (codeSent) {
            IosSection("Код из письма") {
                IosField(
                    value = code,
                    onValueChange = { v -> code = v.filter { it.isDigit() }.take(6) },
                    placeholder = "000000",
                    keyboard = KeyboardOptions(keyboardType = KeyboardType.Number),
                )
            }
        }

        // Shows any error left in `errorState` by the helpers, in red under the fields.
        error?.let { IosFootnote(it, color = colors.red, padding = PaddingValues(horizontal = 32.dp, vertical = 10.dp)) }

        VSpace(20)
        Box(Modifier.padding(horizontal = 16.dp)) {
            if (!codeSent) {
                // The only check on the address is that it contains '@'. `busy` stays true until
                // the request finishes, so a second tap cannot start a parallel request.
                val enabled = !busy && email.contains('@')
                IosButton("Получить код", enabled = enabled, onClick = {
                    busy = true; error = null
                    scope.launch {
                        // An error's message becomes the red footnote. codeSent stays false, so
                        // the e-mail can be edited and sent again.
                        requestLoginCode(g, emailState, codeSentState, errorState, busyState)
                    }
                })
            } else {
                // Sign-in is offered only for exactly six digits; the field filter above keeps
                // longer input out.
                val enabled = !busy && code.length == 6
                IosButton("Войти", enabled = enabled, onClick = {
                    busy = true; error = null
                    scope.launch {
                        // The token and e-mail are saved before leaving, so the previous screen
                        // already sees the new settings.
                        verifyLogin(g, emailState, codeState, errorState, busyState)
                    }
                })
            }
        }
        if (codeSent) {
            VSpace(8)
            Box(Modifier.padding(horizontal = 16.dp)) {
                // Goes back to step one: the e-mail field opens again and the old code is
                // discarded. The e-mail itself is kept.
                IosBarButton("Изменить e-mail или отправить код ещё раз", onClick = {
                    codeSent = false; code = ""
                })
            }
        }
        VSpace(32)
    }
}

@Composable
fun SettingsScreen(g: AppGraph) {
    val scope = rememberCoroutineScope()
    val settings by g.repo.settings.collectAsState()
    var me by remember { mutableStateOf<MeDto?>(null) }
    var meError by remember { mutableStateOf<String?>(null) }
    var logoutDialog by remember { mutableStateOf(false) }
    var deleteDialog by remember { mutableStateOf(false) }
    val deleteErrorState = remember { mutableStateOf<String?>(null) }
    var deleteError by deleteErrorState
    val colors = Ios.colors

    // Keyed on token and server URL, so signing in, signing out, a 401 reset or a server change
    // each rerun the load. Typing in other settings fields does not rerun it.
    LaunchedEffect(settings.token, settings.serverUrl) {
        // Перечитываем возможность распознавания и забираем свежий план.
        g.platform.speechModel.refresh()
        // Stale plan data and errors are cleared first, so a signed-out screen or a reload never
        // shows the previous account.
        me = null; meError = null
        if (!settings.signedIn) return@LaunchedEffect
        when (val r = g.api.me()) {
            is ApiResult.Ok -> me = r.value
            is ApiResult.Err -> {
                meError = r.message
                // On 401 the token is blanked. That changes `settings.token`, so this effect
                // starts again with the new settings.
                if (r.httpCode == 401) g.repo.updateSettings { it.copy(token = "") }
            }
        }
    }

    IosScreen("Настройки", "Главная", onBack = { g.nav.back() }) {
        IosSection("Врач") {
            // Every keystroke writes a full copy of the settings with just this field replaced.
            // The field shows the stored value, so edits go round-trip through the repository.
            IosField(settings.doctorName, { v -> g.repo.updateSettings { it.copy(doctorName = v) } }, "ФИО", keyboard = KeyboardOptions(capitalization = KeyboardCapitalization.Words))
            IosDivider()
            IosField(settings.doctorTitle, { v -> g.repo.updateSettings { it.copy(doctorTitle = v) } }, "Специальность, например: стоматолог-ортопед", keyboard = KeyboardOptions(capitalization = KeyboardCapitalization.Sentences))
        }

        IosSection("Клиника", footer = "Показывается на главном экране. Хранится только на телефоне.") {
            IosField(settings.clinicName, { v -> g.repo.updateSettings { it.copy(clinicName = v) } }, "Название", keyboard = KeyboardOptions(capitalization = KeyboardCapitalization.Sentences))
            IosDivider()
            IosField(settings.clinicAddress, { v -> g.repo.updateSettings { it.copy(clinicAddress = v) } }, "Адрес", keyboard = KeyboardOptions(capitalization = KeyboardCapitalization.Sentences))
        }

        IosSection(
            "Памятка пациенту",
            footer = "Контакты печатаются в памятке после консультации. Тексты рекомендаций и «когда срочно обращаться» утверждает главный врач — памятка выводит их дословно.",
        ) {
            IosField(settings.clinicPhone, { v -> g.repo.updateSettings { it.copy(clinicPhone = v) } }, "Телефон клиники", keyboard = KeyboardOptions(keyboardType = KeyboardType.Phone))
            IosDivider()
            IosField(settings.clinicMessenger, { v -> g.repo.updateSettings { it.copy(clinicMessenger = v) } }, "Мессенджер (необязательно)")
            IosDivider()
            IosField(settings.clinicHours, { v -> g.repo.updateSettings { it.copy(clinicHours = v) } }, "Часы работы, например: пн–сб 9–21")
            IosDivider()
            // The row shows how many templates are stored; tapping it opens the template list.
            IosRow(label = "Шаблоны рекомендаций", value = settings.memoTemplates.size.toString(), onClick = { g.nav.go(Screen.MemoTemplates) })
        }

        IosSection("Запись приёма") {
            IosRow(label = "Текст согласия на запись", onClick = { g.nav.go(Screen.ConsentTextEdit) })
        }

        IosSection("Погода") {
            IosRow(label = "Город", value = settings.weatherCity, onClick = { g.nav.go(Screen.WeatherCity) })
        }

        if (!settings.signedIn) {
            IosSection("Аккаунт", footer = "ИИ-анализ доступен после входа.") {
                IosRow("Войти", labelColor = colors.accent, onClick = { g.nav.go(Screen.Login) })
            }
        } else {
            // The footer picks, in order: the load error; then, if analysis is denied, the
            // server's reason or a fixed fallback; otherwise no footer.
            IosSection("Аккаунт", footer = meError ?: me?.takeIf { !it.canAnalyze }?.let { it.denyMessage ?: "Анализ недоступен" }) {
                IosRow(
                    label = settings.email,
                    trailing = { IosAvatar(settings.email.substringBefore('@'), 36.dp) },
                )
                // Nothing is shown here until `me` loads. Staff is checked before trial, so a
                // staff account never shows trial counts.
                me?.let { m ->
                    if (m.isStaff) {
                        IosDivider()
                        IosRow("Сотрудник клиники", value = "без ограничений")
                    } else if (m.isTrial) {
                        IosDivider()
                        IosRow("Бесплатные анализы", value = "осталось ${m.trialLeft} из ${m.trialLimit}")
                    } else {
                        IosDivider(); IosRow("Тариф", value = m.plan.name)
                        IosDivider(); IosRow("Статус", value = m.statusText)
                        // The paid-until row appears only when the server sent a date.
                        if (m.paidUntil != null) { IosDivider(); IosRow("Оплачено до", value = formatPaidUntil(m.paidUntil)) }
                        IosDivider(); IosRow("Анализов за месяц", value = "${m.usedThisMonth} из ${m.monthlyLimit}")
                        IosDivider(); IosRow("Анализов сегодня", value = "${m.usedToday} из ${m.dailyLimit}")
                    }
                }
            }
            IosSection(
                footer = deleteError ?: "Удаление аккаунта стирает его на сервере. Пациенты, тексты и отчёты на телефоне останутся.",
            ) {
                IosRow("Выйти", labelColor = colors.red, showChevron = false, onClick = {
                    logoutDialog = true
                })
                IosDivider()
                IosRow("Удалить аккаунт", labelColor = colors.red, showChevron = false, onClick = {
                    deleteDialog = true
                })
            }
        }

        IosSection(
            "О программе",
            footer = "Пациенты, тексты и отчёты хранятся только на этом телефоне.",
        ) {
            IosRow("Версия", value = g.platform.appVersion)
            IosDivider()
            IosRow("Устройство", value = g.platform.deviceName)
        }

        VSpace(32)
    }

    if (logoutDialog) {
        IosAlert(
            title = "Выйти из аккаунта?",
            message = "Данные на телефоне останутся. Для ИИ-анализа потребуется войти снова.",
            confirmLabel = "Выйти",
            onDismiss = { logoutDialog = false },
            onConfirm = {
                scope.launch {
                    // Only the token is cleared. Local patients, texts and reports are left as
                    // they are.
                    logoutAccount(g)
                    g.nav.back()
                }
            },
        )
    }
    if (deleteDialog) {
        IosAlert(
            title = "Удалить аккаунт?",
            message = "Аккаунт ${settings.email} будет удалён с сервера вместе с остатком бесплатных анализов и оплаченным доступом. Пациенты, тексты и отчёты на телефоне останутся.",
            confirmLabel = "Удалить",
            onDismiss = { deleteDialog = false },
            onConfirm = {
                deleteError = null
                scope.launch {
                    deleteAccount(g, deleteErrorState)
                    // `deleteError` reads the current state after `deleteAccount` returns. Any
                    // error it stored keeps the user here and shows in the footer.
                    if (deleteError == null) g.nav.back()
                }
            },
        )
    }
}

// ГГГГ-ММ-ДД… → ДД.ММ.ГГГГ; иначе строка без изменений.
private fun formatPaidUntil(iso: String): String {
    // Only the first ten characters are split on '-', so a time part after the date is ignored.
    // The parts are not checked to be numbers.
    val p = iso.take(10).split('-')
    // Any three dash-separated parts are reversed, e.g. "aa-bb-cc" gives "cc.bb.aa". A string with
    // no dash gives one part and comes back unchanged.
    return if (p.size == 3) "${p[2]}.${p[1]}.${p[0]}" else iso
}
