/*
 * Stand-in for the app's own server (api/TrueVoiceApi.kt, weather/WeatherService.kt), which can't
 * be had here. It answers on loopback what the app calls and reads: sign-in by a 6-digit e-mail
 * code (printed on the console instead of mailed), the account and its billing, the weather
 * forecast (a plain formula of latitude, longitude and date instead of a weather service) and
 * city search (StubCities.kt), and the AI analyses (StubAnalysis.kt instead of a language model).
 * Billing always answers unpaid: every e-mail has a trial of a few analyses, then analyses are
 * refused with 402; nothing a client sends makes it paid, and deleting the account and signing in
 * again with the same e-mail does not renew the trial. Errors come as
 * {"error":{"code","message"}} with the HTTP status. State lives in memory and survives
 * stop()/start() of the same instance.
 */
package ru.miriza.stub

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.SecureRandom
import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.ZoneOffset
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.roundToInt
import kotlin.math.roundToLong
import kotlin.math.sin

class StubServer {
    /** An account: its e-mail and the days on which each charged analysis of that e-mail started. */
    private class Account(val email: String, val charged: MutableList<LocalDate>)

    /** A started analysis: whose it is, the consultationKey it came with, and its result. */
    private class Run(val requestId: String, val email: String, val kind: String, val key: String, val content: String, val inputTokens: Int)

    private class Fail(val status: Int, val code: String, message: String) : Exception(message)

    private val codes = HashMap<String, String>()
    private val accounts = HashMap<String, Account>()
    /** The trial's use per e-mail, kept when the account is deleted. */
    private val charges = HashMap<String, MutableList<LocalDate>>()
    private val tokens = HashMap<String, String>()
    private val runs = HashMap<String, Run>()
    private val random = SecureRandom()
    private var http: HttpServer? = null

    /** "http://127.0.0.1:PORT" of the running server. */
    val url: String get() = "http://127.0.0.1:" + checkNotNull(http) { "not started" }.address.port

    /** Listens on 127.0.0.1:[port] (0: a free port). */
    fun start(port: Int = 0) {
        val s = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0)
        s.createContext("/") { ex -> try { answer(ex) } finally { ex.close() } }
        s.start()
        http = s
    }

    fun stop() {
        http?.stop(0)
        http = null
    }

    /** The sign-in code last issued for [email] and not yet used, or null. */
    fun codeFor(email: String): String? = synchronized(this) { codes[email.trim().lowercase()] }

    // ---- HTTP ---------------------------------------------------------------

    private fun answer(ex: HttpExchange) {
        val body = ex.requestBody.readBytes().toString(Charsets.UTF_8)
        val (status, json) = try {
            synchronized(this) { 200 to route(ex, body) }
        } catch (e: Fail) {
            e.status to buildJsonObject { putJsonObject("error") { put("code", e.code); put("message", e.message) } }
        } catch (e: RuntimeException) {
            400 to buildJsonObject { putJsonObject("error") { put("code", "bad_request"); put("message", "Неверный запрос.") } }
        }
        val bytes = json.toString().toByteArray(Charsets.UTF_8)
        ex.responseHeaders.set("Content-Type", "application/json; charset=utf-8")
        ex.sendResponseHeaders(status, bytes.size.toLong())
        ex.responseBody.write(bytes)
    }

    private fun route(ex: HttpExchange, body: String): JsonObject {
        val path = ex.requestURI.path.trimEnd('/')
        val query = ex.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }
            .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), Charsets.UTF_8) }
        val method = ex.requestMethod
        fun auth(): Account {
            val token = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.trim().orEmpty()
            return tokens[token]?.let { accounts[it] } ?: throw Fail(401, "unauthorized", "Сеанс завершён. Войдите заново.")
        }
        fun expect(m: String) { if (method != m) throw Fail(405, "method_not_allowed", "Метод $method здесь не поддерживается.") }
        return when {
            path == "/v1/health" -> { expect("GET"); buildJsonObject { put("status", "ok") } }
            path == "/v1/auth/request-code" -> { expect("POST"); requestCode(obj(body)) }
            path == "/v1/auth/verify" -> { expect("POST"); verify(obj(body)) }
            path == "/v1/me" -> { expect("GET"); me(auth()) }
            path == "/v1/auth/logout" -> {
                expect("POST"); auth()
                tokens.remove(ex.requestHeaders.getFirst("Authorization")!!.removePrefix("Bearer ").trim())
                buildJsonObject { put("ok", true) }
            }
            path == "/v1/account" -> {
                expect("DELETE")
                val a = auth()
                accounts.remove(a.email)
                tokens.values.removeAll { it == a.email }
                runs.values.removeAll { it.email == a.email }
                buildJsonObject { put("ok", true) }
            }
            path == "/v1/weather/forecast" -> { expect("GET"); forecast(coord(query["lat"], 90.0), coord(query["lon"], 180.0)) }
            path == "/v1/weather/geocode" -> {
                expect("GET")
                buildJsonObject {
                    putJsonArray("results") {
                        StubCities.search(query["name"].orEmpty()).forEach { c ->
                            addJsonObject {
                                put("name", c.name); put("admin1", c.admin1); put("country", c.country)
                                put("latitude", c.latitude); put("longitude", c.longitude)
                            }
                        }
                    }
                }
            }
            path == "/v1/analyses" -> { expect("POST"); startAnalysis(auth(), obj(body)) }
            path.startsWith("/v1/analyses/") -> {
                expect("GET")
                val a = auth()
                val run = runs[path.removePrefix("/v1/analyses/")]
                    ?: throw Fail(410, "expired", "Результат больше не хранится на сервере.")
                view(owned(run, a), done = true)
            }
            else -> throw Fail(404, "not_found", "Нет такого адреса: $path")
        }
    }

    // ---- sign-in and account ------------------------------------------------

    private fun requestCode(b: JsonObject): JsonObject {
        val email = b.str("email").trim().lowercase()
        if (!EMAIL.matches(email)) throw Fail(400, "bad_email", "Проверьте адрес почты.")
        val code = "%06d".format(random.nextInt(1_000_000))
        codes[email] = code
        println("Код входа для $email: $code")
        return buildJsonObject { put("ok", true) }
    }

    private fun verify(b: JsonObject): JsonObject {
        val email = b.str("email").trim().lowercase()
        val code = codes[email]
        if (code == null || code != b.str("code").trim()) throw Fail(400, "bad_code", "Неверный код. Проверьте письмо или запросите новый код.")
        codes.remove(email)
        val isNew = email !in accounts
        val account = accounts.getOrPut(email) { Account(email, charges.getOrPut(email) { mutableListOf() }) }
        val token = ByteArray(24).also(random::nextBytes).joinToString("") { "%02x".format(it) }
        tokens[token] = email
        return buildJsonObject { put("token", token); put("isNewAccount", isNew); put("account", me(account)) }
    }

    /** The account as /v1/me answers it: always the unpaid trial, refused once it is used up. */
    private fun me(a: Account): JsonObject {
        val today = LocalDate.now(ZoneOffset.UTC)
        val used = a.charged.size
        val over = used >= TRIAL_LIMIT
        return buildJsonObject {
            put("email", a.email)
            putJsonObject("plan") { put("code", "trial"); put("name", "Пробный"); put("model", MODEL) }
            put("status", if (over) "trial_over" else "trial")
            put("statusText", if (over) "Пробные анализы израсходованы" else "Пробный период")
            put("canAnalyze", !over)
            put("denyCode", if (over) JsonPrimitive("trial_over") else JsonNull)
            put("denyMessage", if (over) JsonPrimitive(DENY_MESSAGE) else JsonNull)
            put("paidUntil", JsonNull)
            put("usedThisMonth", a.charged.count { it.year == today.year && it.month == today.month })
            put("monthlyLimit", TRIAL_LIMIT)
            put("usedToday", a.charged.count { it == today })
            put("dailyLimit", TRIAL_LIMIT)
            put("periodEnd", today.withDayOfMonth(today.lengthOfMonth()).toString())
            put("isTrial", true)
            put("trialUsed", used)
            put("trialLimit", TRIAL_LIMIT)
            put("isStaff", false)
        }
    }

    // ---- analyses -----------------------------------------------------------

    /**
     * Computes the result at once but answers "pending": the app gets it "done" from the next
     * GET. A consultation or a short report uses one trial analysis; follow-ups (verify,
     * communication, memo) are free only for a consultationKey of one of the account's own
     * consultation analyses, and charged like one otherwise. A requestId sent again answers its
     * run unchanged.
     */
    private fun startAnalysis(a: Account, b: JsonObject): JsonObject {
        val requestId = b.str("requestId").ifBlank { throw Fail(400, "bad_request", "Нет requestId.") }
        runs[requestId]?.let { return view(owned(it, a), done = true) }
        val kind = (b["kind"] as? JsonPrimitive)?.contentOrNull ?: "report"
        val key = b.str("consultationKey")
        val charged = kind == "report" || kind == "consultation" ||
            runs.values.none { it.email == a.email && it.kind == "consultation" && it.key == key }
        if (charged && a.charged.size >= TRIAL_LIMIT) throw Fail(402, "trial_over", DENY_MESSAGE)
        val given = (b["roles"] as? JsonArray).orEmpty().mapNotNull { r ->
            val o = r as? JsonObject ?: return@mapNotNull null
            val id = (o["id"] as? JsonPrimitive)?.intOrNull ?: return@mapNotNull null
            id to o.str("role")
        }.toMap()
        val segments = (b["segments"] as? JsonArray).orEmpty().map { s ->
            val o = s.jsonObject
            val id = requireNotNull((o["id"] as? JsonPrimitive)?.intOrNull)
            StubSegment(id, o.num("start"), o.num("end"), o.str("text"), StubAnalysis.roleOf(id, given))
        }
        fun protocol() = b["protocol"] as? JsonObject ?: throw Fail(400, "bad_request", "Нет протокола.")
        if (kind != "report" && kind != "memo" && segments.isEmpty()) throw Fail(400, "empty", "Нет реплик для анализа.")
        val result = when (kind) {
            "report" -> StubAnalysis.report(b.str("text").ifBlank { throw Fail(400, "empty", "Пустой текст — нечего анализировать.") }, b.str("sourceLabel"))
            "consultation" -> StubAnalysis.consultation(segments)
            "verify" -> StubAnalysis.verify(segments, protocol())
            "communication" -> StubAnalysis.communication(segments)
            "memo" -> StubAnalysis.memo(protocol(), (b["templates"] as? JsonArray).orEmpty().map { t ->
                t.jsonObject.str("id") to t.jsonObject.str("title")
            })
            else -> throw Fail(400, "bad_kind", "Неизвестный вид анализа: $kind.")
        }
        if (charged) a.charged += LocalDate.now(ZoneOffset.UTC)
        val input = b.str("text").length + segments.sumOf { it.text.length } + (b["protocol"]?.toString()?.length ?: 0)
        val run = Run(requestId, a.email, kind, key, result.toString(), input / 4 + 1)
        runs[requestId] = run
        return view(run, done = false)
    }

    private fun owned(run: Run, a: Account): Run =
        if (run.email == a.email) run else throw Fail(403, "forbidden", "Этот анализ запущен из другого аккаунта.")

    private fun view(run: Run, done: Boolean): JsonObject = buildJsonObject {
        put("requestId", run.requestId)
        put("status", if (done) "done" else "pending")
        put("model", MODEL)
        put("promptVersion", "rules-${run.kind}-1")
        put("responseFormat", "json")
        put("content", if (done) run.content else "")
        putJsonObject("usage") {
            put("inputTokens", run.inputTokens)
            put("outputTokens", if (done) run.content.length / 4 + 1 else 0)
        }
    }

    // ---- weather ------------------------------------------------------------

    /**
     * Seven days from today (UTC): the day's high follows the season, colder and with a wider
     * swing the farther from the equator, plus a small wobble by date and place; the weather code
     * and the wind come from the same numbers.
     */
    private fun forecast(lat: Double, lon: Double): JsonObject {
        val now = OffsetDateTime.now(ZoneOffset.UTC)
        val days = (0 until 7).map { now.toLocalDate().plusDays(it.toLong()) }
        fun max(d: LocalDate): Double {
            val season = cos(2 * PI * (d.dayOfYear - 200) / 365.25) * (if (lat >= 0) 1 else -1)
            return 30 - 0.35 * abs(lat) + 0.22 * abs(lat) * season + 3 * sin(d.toEpochDay() * 1.3 + lon * 0.1 + lat * 0.07)
        }
        fun min(d: LocalDate) = max(d) - (6 + 2 * cos(d.toEpochDay() * 0.7 + lon * 0.05))
        fun code(d: LocalDate): Int {
            val mix = (d.toEpochDay() * 2654435761L) xor ((lat * 100).roundToLong() * 40503L + (lon * 100).roundToLong())
            val c = CODES[Math.floorMod(mix xor (mix ushr 13), CODES.size.toLong()).toInt()].let { if (it == 95 && max(d) < 15) 63 else it }
            return if (max(d) < 1 && c in RAIN_TO_SNOW) RAIN_TO_SNOW.getValue(c) else c
        }
        val today = days.first()
        val hour = (now.hour + now.minute / 60.0 + lon / 15 + 24) % 24
        val temp = min(today) + (max(today) - min(today)) * (1 - cos(2 * PI * (hour - 4) / 24)) / 2
        val wind = 2 + 6 * abs(sin(today.toEpochDay() * 0.9 + lat))
        fun r(x: Double) = (x * 10).roundToInt() / 10.0
        return buildJsonObject {
            putJsonObject("current") {
                put("temperature_2m", r(temp))
                put("apparent_temperature", r(temp - 0.3 * wind))
                put("weather_code", code(today))
                put("is_day", if (hour >= 6 && hour < 21) 1 else 0)
                put("wind_speed_10m", r(wind))
            }
            putJsonObject("daily") {
                putJsonArray("time") { days.forEach { add(JsonPrimitive(it.toString())) } }
                putJsonArray("weather_code") { days.forEach { add(JsonPrimitive(code(it))) } }
                putJsonArray("temperature_2m_max") { days.forEach { add(JsonPrimitive(r(max(it)))) } }
                putJsonArray("temperature_2m_min") { days.forEach { add(JsonPrimitive(r(min(it)))) } }
            }
        }
    }

    private fun coord(s: String?, limit: Double): Double =
        s?.toDoubleOrNull()?.takeIf { abs(it) <= limit }
            ?: throw Fail(400, "bad_coordinates", "Координаты вне допустимого диапазона: ${s.orEmpty()}.")

    // ---- helpers ------------------------------------------------------------

    private fun obj(body: String): JsonObject = runCatching { Json.parseToJsonElement(body).jsonObject }
        .getOrElse { throw Fail(400, "bad_request", "Тело запроса — не JSON-объект.") }

    private fun JsonObject.str(key: String): String = (this[key] as? JsonPrimitive)?.contentOrNull.orEmpty()

    private fun JsonObject.num(key: String): Double = (this[key] as? JsonPrimitive)?.doubleOrNull ?: 0.0

    private fun JsonArray?.orEmpty(): List<JsonElement> = this ?: emptyList()

    private companion object {
        const val TRIAL_LIMIT = 3
        const val MODEL = "rules-stand-in"
        const val DENY_MESSAGE = "Бесплатные анализы закончились. Чтобы продолжить, оформите подписку."
        val EMAIL = Regex("""[^@\s]+@[^@\s]+\.[^@\s]+""")
        val CODES = listOf(0, 1, 2, 3, 3, 45, 61, 80, 63, 95)
        val RAIN_TO_SNOW = mapOf(61 to 71, 63 to 73, 80 to 85)
    }
}

/** Runs the stand-in by hand: port from args[0] (default 8080); sign-in codes appear on the console. */
fun main(args: Array<String>) {
    val server = StubServer()
    server.start(args.firstOrNull()?.toIntOrNull() ?: 8080)
    println("Сервер-заглушка: ${server.url} (коды входа печатаются здесь; остановка — Ctrl+C)")
    Thread.currentThread().join()
}
