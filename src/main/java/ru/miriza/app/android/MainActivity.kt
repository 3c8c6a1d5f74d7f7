/*
 * Hosts the Compose UI and drives the microphone and notification permission flow. It registers
 * itself in app.platform for its lifetime, routes the system back button to app.graph.nav,
 * refreshes weather on start and flushes the repository on stop. requestMic either runs the
 * caller's callback at once or parks it in pendingMic. It then launches the permissions launcher,
 * whose result callback takes pendingMic exactly once. With the microphone granted, the callback
 * runs; otherwise the user sees a toast or a dialog leading to the app's settings screen.
 * onDestroy drops the activity reference and releases any hidden print WebView.
 */
package ru.miriza.app.android

import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.MotionEvent
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.OnBackPressedCallback
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import ru.miriza.app.App
import ru.miriza.app.R

/** Единственная Activity приложения: показывает Compose-интерфейс и
 * запрашивает разрешения на микрофон и уведомления. */
class MainActivity : ComponentActivity() {

    /**
     * Cast on every access, so an application class other than TrueVoiceApplication fails with
     * ClassCastException at the first use.
     */
    private val app: TrueVoiceApplication get() = application as TrueVoiceApplication

    /** Колбэк, ожидающий результата системного запроса RECORD_AUDIO. */
    private var pendingMic: (() -> Unit)? = null

    /** Запрос RECORD_AUDIO и (API ≥ 33) POST_NOTIFICATIONS одним диалогом.
     * По итогу: микрофон выдан — запускается отложенный колбэк; иначе либо
     * подсказка, либо (если система больше не покажет диалог) путь в настройки. */
    private val permissions = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
    ) {
        // With no parked callback the result is ignored entirely. This happens when only
        // notifications were requested, because onGranted already ran inside requestMic.
        val action = pendingMic ?: return@registerForActivityResult
        // Cleared before running, so a later result cannot run the same callback twice.
        pendingMic = null
        // The live permission state is re-read instead of the result map, so the decision reflects
        // what the system currently grants.
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.RECORD_AUDIO) ==
            PackageManager.PERMISSION_GRANTED
        ) {
            action()
            return@registerForActivityResult
        }
        // rationale=false после отказа: диалог подавлен навсегда — остаётся
        // только отправить пользователя в настройки.
        val retryable = shouldShowRequestPermissionRationale(android.Manifest.permission.RECORD_AUDIO)
        if (!retryable) {
            // Runs only when the system will no longer show the dialog, so settings are the only
            // route left.
            showMicrophoneDenied()
            return@registerForActivityResult
        }
        Toast.makeText(
            this,
            "Без доступа к микрофону запись невозможна",
            Toast.LENGTH_LONG,
        ).show()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)
        // Registered again on every onCreate. onDestroy compares by identity, so destroying an
        // older instance does not wipe a newer one's registration.
        app.platform.activity = this
        // Системный back — назад по навигации приложения; если идти некуда,
        // задача уходит в фон, а не закрывается.
        onBackPressedDispatcher.addCallback(
            this,
            object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    // When back() returns false, the task goes to the background instead of
                    // finishing, and the activity survives.
                    if (!app.graph.nav.back()) moveTaskToBack(true)
                }
            },
        )
        setContent { App(app.graph) }
    }

    override fun onStart() {
        super.onStart()
        // Called on every start, including a return from the background; refreshIfStale decides
        // whether anything is fetched.
        app.graph.weather.refreshIfStale()
    }

    override fun onStop() {
        // Flushed before super.onStop, on every stop, including the one caused by moveTaskToBack.
        app.graph.repo.flush()
        super.onStop()
    }

    override fun onDestroy() {
        // Не оставлять ссылку на уничтоженную Activity.
        if (app.platform.activity === this) app.platform.activity = null
        // Освободить скрытый WebView печати, если Activity уничтожается посреди печати.
        MemoPrint.release()
        super.onDestroy()
    }

    /** Передаёт координаты касания слушателю [RobotTouch] на ACTION_DOWN и
     * ACTION_MOVE; само событие обрабатывается как обычно. */
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        when (ev.actionMasked) {
            // Only raw screen coordinates are passed on, and nothing happens when no listener is
            // set. The event is never consumed here.
            MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE -> RobotTouch.listener?.invoke(ev.rawX, ev.rawY)
        }
        return super.dispatchTouchEvent(ev)
    }

    /** Диалог с подсказкой, как включить микрофон в настройках, и кнопкой перехода туда. */
    private fun showMicrophoneDenied() {
        // Skips the dialog when the result arrives while the window is going away.
        if (isFinishing || isDestroyed) return
        AlertDialog.Builder(this)
            .setTitle("Нет доступа к микрофону")
            .setMessage(
                "Разрешите доступ: Настройки → Приложения → ${getString(R.string.app_name)} → " +
                    "Разрешения → Микрофон.",
            )
            .setNegativeButton("Отмена", null)
            .setPositiveButton("Настройки") { _, _ ->
                runCatching {
                    // runCatching swallows the failure if no settings screen resolves.
                    // FLAG_ACTIVITY_NEW_TASK opens settings in its own task.
                    startActivity(
                        Intent(
                            Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                            Uri.fromParts("package", packageName, null),
                        ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                    )
                }
            }
            .show()
    }

    /** Запрашивает недостающие RECORD_AUDIO и POST_NOTIFICATIONS. Если микрофон
     * уже выдан, [onGranted] вызывается сразу; иначе — после выдачи разрешения. */
    fun requestMic(onGranted: () -> Unit) {
        val micGranted = ContextCompat.checkSelfPermission(this, android.Manifest.permission.RECORD_AUDIO) ==
            PackageManager.PERMISSION_GRANTED
        // Below API 33 there is no runtime notification permission, so it counts as granted.
        val notifGranted = Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
            ContextCompat.checkSelfPermission(this, android.Manifest.permission.POST_NOTIFICATIONS) ==
            PackageManager.PERMISSION_GRANTED
        if (micGranted && notifGranted) {
            onGranted()
            return
        }
        // Не хватает только уведомлений — запись можно начинать, не дожидаясь диалога.
        if (micGranted) onGranted() else pendingMic = onGranted
        // For example, on API 34 with the microphone granted and notifications not, perms is
        // [POST_NOTIFICATIONS], onGranted has already run and pendingMic stays null.
        val perms = buildList {
            if (!micGranted) add(android.Manifest.permission.RECORD_AUDIO)
            if (!notifGranted && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                add(android.Manifest.permission.POST_NOTIFICATIONS)
            }
        }.toTypedArray()
        // Marked before launch, so MicCheck reports "denied" instead of "undetermined" afterwards,
        // even if the dialog is dismissed.
        if (!micGranted) MicPermission.markAsked(this)
        permissions.launch(perms)
    }
}
