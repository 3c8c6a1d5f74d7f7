/*
 * Prints HTML by rendering it in a hidden, locked-down WebView and opening the system print dialog
 * once the page has loaded. The single current WebView is shared state. print replaces it, and
 * release, also called from MainActivity.onDestroy, stops and destroys it. The print adapter is
 * created from that WebView, so the WebView is kept in current until the next print or release
 * rather than dropped after the dialog opens. A per-call started flag ensures each print call
 * opens at most one dialog.
 */
package ru.miriza.app.android

import android.app.Activity
import android.content.Context
import android.print.PrintAttributes
import android.print.PrintManager
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast
import java.io.ByteArrayInputStream

/**
 * Печать памятки через системный `PrintManager`: HTML загружается в скрытый
 * WebView, а после загрузки страницы открывается системное окно печати.
 * WebView изолирован: без JS, сети, доступа к файлам и контенту; внешние
 * подресурсы отбрасываются.
 */
object MemoPrint {

    /** Текущий скрытый WebView печати, чтобы его можно было освободить. */
    private var current: WebView? = null

    /** Останавливает и уничтожает текущий WebView печати. Идемпотентно. */
    fun release() {
        // runCatching keeps a failing stop or destroy from blocking the reset of current.
        current?.let {
            runCatching {
                it.stopLoading()
                it.destroy()
            }
        }
        current = null
    }

    /**
     * Открывает системное окно печати/сохранения в PDF для [html]; имя задания —
     * [fileName] без расширения `.pdf`.
     */
    fun print(activity: Activity, html: String, fileName: String) {
        // Прежний WebView уничтожается, чтобы не держать его ресурсы.
        release()
        // For example, "report.pdf" gives "report", while "  .pdf" leaves "  ", which is blank and
        // falls back to the default name.
        val jobName = fileName.removeSuffix(".pdf").ifBlank { "Памятка" }

        // Built with the activity context, which is why it must be released when the activity is
        // destroyed.
        val web = WebView(activity).apply {
            settings.javaScriptEnabled = false
            settings.blockNetworkLoads = true
            settings.allowFileAccess = false
            settings.allowContentAccess = false
        }
        var started = false
        web.webViewClient = object : WebViewClient() {
            override fun shouldInterceptRequest(
                view: WebView,
                request: WebResourceRequest,
            ): WebResourceResponse? {
                // A null URL becomes "" and is treated as foreign, so it gets the empty response.
                val url = request.url?.toString().orEmpty()
                // Пропускаются только data: и about:blank, остальное получает пустой ответ.
                val isForeign = !url.startsWith("data:") && url != "about:blank"
                // Returning null lets the WebView load the resource normally.
                if (!isForeign) return null
                // A zero-byte text/plain response replaces every other subresource, so nothing is
                // fetched.
                return WebResourceResponse(
                    "text/plain",
                    "utf-8",
                    ByteArrayInputStream(ByteArray(0)),
                )
            }

            override fun onPageFinished(v: WebView, url: String?) {
                // onPageFinished can fire more than once; started limits it to one dialog.
                if (started) return
                // started is not set here, so a later finish callback could still print if the
                // activity were usable again.
                if (activity.isFinishing || activity.isDestroyed) return
                started = true
                runCatching {
                    val pm = activity.getSystemService(Context.PRINT_SERVICE) as PrintManager
                    val attrs = PrintAttributes.Builder()
                        .setMediaSize(PrintAttributes.MediaSize.ISO_A4)
                        .setColorMode(PrintAttributes.COLOR_MODE_COLOR)
                        .build()
                    // jobName names both the print job and the adapter's document. A4 colour is
                    // the preset.
                    pm.print(jobName, v.createPrintDocumentAdapter(jobName), attrs)!!
                }.onFailure { e ->
                    Toast.makeText(
                        activity,
                        "Не удалось открыть печать: ${e.message ?: e.javaClass.simpleName}",
                        Toast.LENGTH_LONG,
                    ).show()
                }
            }

            // Любая навигация внутри WebView запрещена.
            override fun shouldOverrideUrlLoading(
                view: WebView,
                request: WebResourceRequest,
            ): Boolean = true
        }
        // Stored before loading, so release can stop a load still in progress.
        current = web
        // With a null base URL the page loads as about:blank, which is why the interceptor lets
        // that URL through.
        web.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null)
    }
}
