package ru.miriza.app.android

import android.content.Context
import android.graphics.Color
import android.os.SystemClock
import android.view.ViewGroup
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import java.io.ByteArrayInputStream
import java.util.Locale

/**
 * A 3D character rendered inside an Android WebView and driven by small `TV.*` calls over
 * `evaluateJavascript`. The page is bundled in the APK (`assets/robot/`) and network loads
 * are blocked.
 *
 * The host pushes state with [setRecording], [addText], [setLevel] and
 * [setScreenBackground]; touches are followed by the character's gaze (via [RobotTouch]).
 * It pauses when not visible, and [destroy] tears the WebView down.
 */
class RobotView(context: Context) : FrameLayout(context) {

    private var web: WebView? = null
    private var loaded = false
    private var destroyed = false
    private var hidden = false
    private var recording = false
    private var lastLook = 0L
    private val pending = ArrayList<String>()      // calls issued before the page has loaded
    private val recentText = ArrayList<String>()   // replayed into a fresh WebView after a renderer crash

    /**
     * Kept as one field so onDetachedFromWindow can check by identity that the registration is
     * still this view's own.
     */
    private val touchListener: (Float, Float) -> Unit = { x, y -> follow(x, y) }

    init {
        clipChildren = true
        createWebView()
    }

    // --- Host-facing API -----------------------------------------------------

    /** Sets the color shown behind the transparent WebView. */
    fun setScreenBackground(argb: Int) {
        setBackgroundColor(argb)
    }

    /** Tells the page whether recording is on. */
    fun setRecording(on: Boolean) {
        recording = on
        run("TV.recording(${if (on) "true" else "false"})")
    }

    /**
     * Ignores blank input and remembers only the last MAX_TEXT (12) trimmed lines, so a recreated
     * page can be re-seeded with them.
     */
    fun addText(text: String) {
        val trimmed = text.trim()
        if (trimmed.isEmpty()) return
        recentText.add(trimmed)
        // Oldest first: adding a 13th line drops the first.
        while (recentText.size > MAX_TEXT) recentText.removeAt(0)
        run("TV.text(${jsString(trimmed)}, '')")
    }

    fun clearText() {
        recentText.clear()
        run("TV.clearText()")
    }

    /** Passes the microphone level to the page; dropped until the page has loaded. */
    fun setLevel(level: Float) {
        // Levels are never queued, so only live values reach the page.
        if (!loaded || destroyed) return
        // NaN and infinities become 0 and the rest is clamped: 1.7 is sent as "1.000". Locale.US
        // keeps the decimal point a '.' that JS can parse.
        val safe = if (level.isFinite()) level.coerceIn(0f, 1f) else 0f
        evaluate("TV.level(" + "%.3f".format(Locale.US, safe) + ")")
    }

    /** Pause the page, detach touch following and free the WebView. */
    fun destroy() {
        if (destroyed) return
        // Must come before destroyWebView, which clears web and makes evaluate a no-op.
        if (loaded) evaluate("TV.pause()")
        destroyed = true
        if (RobotTouch.listener === touchListener) RobotTouch.listener = null
        pending.clear()
        destroyWebView()
    }

    // --- Lifecycle -----------------------------------------------------------

    override fun onWindowVisibilityChanged(visibility: Int) {
        super.onWindowVisibilityChanged(visibility)
        val nowHidden = visibility != VISIBLE
        // The hidden flag is updated even when no WebView exists, so onPageFinished can apply the
        // pause later.
        if (nowHidden == hidden || destroyed) return
        hidden = nowHidden
        val wv = web ?: return
        if (nowHidden) {
            // Freeze the render loop while the character is off-screen.
            run("TV.pause()")
            wv.onPause()
        } else {
            wv.onResume()
            run("TV.resume()")
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // A destroyed view never registers again.
        if (!destroyed) RobotTouch.listener = touchListener
    }

    override fun onDetachedFromWindow() {
        // Only release our own registration; another view may have taken over meanwhile.
        if (RobotTouch.listener === touchListener) RobotTouch.listener = null
        super.onDetachedFromWindow()
    }

    // --- Internals -----------------------------------------------------------

    private fun follow(rawX: Float, rawY: Float) {
        // Gaze stays put while recording is on.
        if (!loaded || destroyed || recording) return
        if (width <= 0 || height <= 0) return
        val now = SystemClock.uptimeMillis()
        if (now - lastLook < 33) return // ~30 Hz is plenty for a smooth gaze
        lastLook = now

        // Raw touch coordinates are screen-based, so the center is taken in screen space too.
        val loc = IntArray(2)
        getLocationOnScreen(loc)
        val density = resources.displayMetrics.density
        val cx = loc[0] + width / 2f
        val cy = loc[1] + height / 2f
        // Saturate on a modest span so the head turns visibly without staring into a corner.
        val nx = ((rawX - cx) / maxOf(320f * density, width * 1.1f)).coerceIn(-1f, 1f)
        val ny = ((rawY - cy) / maxOf(300f * density, height * 1.1f)).coerceIn(-1f, 1f)
        evaluate("TV.look(" + "%.3f".format(Locale.US, nx) + "," + "%.3f".format(Locale.US, ny) + ")")
    }

    private fun createWebView() {
        val wv = WebView(context)
        // The WebView stays transparent and invisible until the page has loaded and faded in.
        wv.setBackgroundColor(Color.TRANSPARENT)
        wv.isVerticalScrollBarEnabled = false
        wv.isHorizontalScrollBarEnabled = false
        wv.overScrollMode = WebView.OVER_SCROLL_NEVER
        wv.isHapticFeedbackEnabled = false
        wv.isLongClickable = false
        // A long hold on the character must not open the system copy/paste menu.
        wv.setOnLongClickListener { true }
        wv.alpha = 0f

        wv.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = false
            allowFileAccess = false
            allowContentAccess = false
            blockNetworkLoads = true
            mediaPlaybackRequiresUserGesture = true
            setSupportZoom(false)
            builtInZoomControls = false
            displayZoomControls = false
            safeBrowsingEnabled = false
        }

        wv.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                // Never follow a link out of the bundled page.
                return true
            }

            override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? {
                // Serve only the bundled page and inline data/blob URLs; any other request
                // gets an empty response.
                val url = request.url?.toString().orEmpty()
                // Exact match only: the page URL with a query string, or another bundled file,
                // gets the empty body.
                val allowed = url == PAGE_URL || url.startsWith("data:") || url.startsWith("blob:")
                if (allowed) return null
                // A non-null response stops the WebView from fetching the URL itself.
                return WebResourceResponse("text/plain", "utf-8", ByteArrayInputStream(ByteArray(0)))
            }

            override fun onPageFinished(view: WebView, url: String?) {
                // Ignores callbacks from a WebView that was already replaced or torn down.
                if (destroyed || view !== web) return
                loaded = true
                // Replay the calls queued before the page had loaded, then fade the view in.
                val calls = pending.toList()
                pending.clear()
                for (call in calls) evaluate(call)
                // The re-seeded queue after a renderer crash has no pause, so a page that loads
                // while hidden is paused here.
                if (hidden) evaluate("TV.pause()")
                // Fades in over 350 ms after a 100 ms delay.
                view.animate().alpha(1f).setStartDelay(100).setDuration(350).start()
            }

            override fun onRenderProcessGone(view: WebView, detail: RenderProcessGoneDetail?): Boolean {
                // A crashed renderer must never take the app down: swap in a fresh WebView
                // (which reloads the bundled page) rather than leaving a dead view on screen.
                if (destroyed) return true
                destroyWebView()
                // Calls queued for the dead page are dropped; only the state below is rebuilt.
                pending.clear()
                // Re-seed the recording state and recent text for the new page.
                pending.add("TV.recording(${if (recording) "true" else "false"})")
                for (text in recentText) pending.add("TV.text(${jsString(text)}, '')")
                createWebView()
                return true
            }
        }

        web = wv
        // Until the new page finishes, run() queues instead of evaluating.
        loaded = false
        addView(wv, LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        wv.loadUrl(PAGE_URL)
    }

    private fun destroyWebView() {
        val wv = web ?: return
        // Cleared first so any evaluate during teardown does nothing.
        web = null
        loaded = false
        wv.animate().cancel()
        removeView(wv)
        runCatching {
            wv.stopLoading()
            // Swapping in a plain client keeps this client's callbacks, including the crash
            // handler, from acting on the discarded view.
            wv.webViewClient = WebViewClient()
            wv.destroy()
        }
    }

    private fun run(js: String) {
        if (destroyed) return
        if (loaded) {
            evaluate(js)
        } else {
            // Bound the queue so a prolonged pre-load burst can never grow without limit.
            if (pending.size < MAX_PENDING) pending.add(js)
        }
    }

    private fun evaluate(js: String) {
        val wv = web ?: return
        // If the page has not defined TV, the expression short-circuits instead of throwing a
        // ReferenceError.
        wv.evaluateJavascript("window.TV && $js", null)
    }

    companion object {
        const val PAGE_ASSET = "robot/robot.html"
        const val PAGE_URL = "file:///android_asset/robot/robot.html"
        private const val MAX_PENDING = 200
        private const val MAX_TEXT = 12

        /** The bundled page is present; defensive check before adopting the view. */
        fun isAvailable(context: Context): Boolean = runCatching {
            // Opening fails when the asset is missing, which yields false.
            context.assets.open(PAGE_ASSET).close()
        }.isSuccess

        /** Encode text as a JS string literal safe to embed in an evaluateJavascript call. */
        fun jsString(s: String): String {
            // Example: a"b plus a newline becomes "a\"b\n". U+2028 and U+2029 are escaped because
            // older JS treats them as line breaks inside literals.
            val sb = StringBuilder(s.length + 2).append('"')
            for (c in s) when (c) {
                '\\' -> sb.append("\\\\")
                '"' -> sb.append("\\\"")
                '<' -> sb.append("\\u003c")
                '\n' -> sb.append("\\n")
                '\r' -> sb.append("\\r")
                '\t' -> sb.append("\\t")
                '\u2028' -> sb.append("\\u2028")
                '\u2029' -> sb.append("\\u2029")
                else -> if (c.code < 0x20) sb.append(String.format(Locale.US, "\\u%04x", c.code)) else sb.append(c)
            }
            return sb.append('"').toString()
        }
    }
}
