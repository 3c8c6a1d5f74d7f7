package ru.miriza.app.android

import kotlin.math.exp
import kotlin.math.log10
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sqrt

/**
 * Индикатор уровня входного звука в реалтайме. Считается на каждый блок PCM,
 * плюс энергия грубо раскладывается однополюсными фильтрами на low/mid/high
 * полосы для окраски орба.
 *
 * Значения хранятся в @Volatile-полях: пишет поток записи, читает UI.
 */
object VoiceLevel {
    @Volatile var level: Float = 0f; private set
    @Volatile var low: Float = 0f; private set
    @Volatile var mid: Float = 0f; private set
    @Volatile var high: Float = 0f; private set
    @Volatile var capturing: Boolean = false; private set
    // Последнее решение VAD о наличии речи; пишет VadSegmenter после каждого окна.
    @Volatile var vadSpeech: Boolean = false

    @Volatile var updatedAtNanos: Long = 0; private set

    fun start() {
        // Опорная полоса шума начинает с исходного уровня и дальше адаптируется к фону.
        noiseFloorDb = FLOOR_START_DB
        lpLow = 0.0; lpHigh = 0.0
        level = 0f; low = 0f; mid = 0f; high = 0f
        vadSpeech = false
        capturing = true
        updatedAtNanos = System.nanoTime()
    }

    fun stop() {
        capturing = false
        vadSpeech = false
        level = 0f
    }

    private const val SUB_BLOCK = 320  // 20 мс при 16 кГц.

    private const val FLOOR_START_DB = -60.0
    // Ширина шкалы уровня над опорной полосой, дБ.
    private const val RANGE_DB = 32.0
    private const val SPEECH_LEVEL = 0.18f
    /**
     * One-pole coefficient a = 1 - exp(-2π·fc/fs). At 16 kHz it is about 0.111 for 300 Hz and
     * 0.544 for 2 kHz.
     */
    private val aLow = 1.0 - exp(-2.0 * Math.PI * 300.0 / SpeechConfig.SAMPLE_RATE)
    private val aHigh = 1.0 - exp(-2.0 * Math.PI * 2_000.0 / SpeechConfig.SAMPLE_RATE)

    private var noiseFloorDb = FLOOR_START_DB
    private var lpLow = 0.0
    private var lpHigh = 0.0

    fun feed(buf: ShortArray, n: Int) {
        // A zero or negative length leaves every published value unchanged.
        if (n <= 0) return
        var peakRmsDb = -120.0
        var lowFrac = 0.0; var midFrac = 0.0; var highFrac = 0.0
        var off = 0
        while (off < n) {
            val end = minOf(n, off + SUB_BLOCK)
            var sumRms2 = 0.0; var sumLow = 0.0; var sumHigh = 0.0
            for (i in off until end) {
                val v = buf[i] / 32768.0
                lpLow += aLow * (v - lpLow)
                lpHigh += aHigh * (v - lpHigh)
                val lo = lpLow
                // The high band is the signal minus its 2 kHz low-pass.
                val hi = v - lpHigh
                sumRms2 += v * v; sumLow += lo * lo; sumHigh += hi * hi
            }
            val subN = (end - off).toDouble()
            val rms = sqrt(sumRms2 / subN)
            // A silent sub-block reads as -120 dB instead of log10(0).
            val rmsDb = if (rms > 1e-9) 20.0 * log10(rms) else -120.0
            // Цвет считаем по самому громкому подблоку, а не по среднему за весь блок.
            if (rmsDb > peakRmsDb) {
                val den = max(sumRms2, 1e-12)
                lowFrac = min(1.0, sumLow / den)
                highFrac = min(1.0, sumHigh / den)
                // Mid is the energy left after low and high. The bands can overlap, so it is
                // floored at 0.
                midFrac = max(0.0, 1.0 - lowFrac - highFrac)
                peakRmsDb = rmsDb
            }
            // Опорная полоса шума: сразу падает к более тихому подблоку, иначе медленно поднимается.
            noiseFloorDb = (if (rmsDb < noiseFloorDb) rmsDb else noiseFloorDb + 0.06).coerceIn(-90.0, -20.0)
            off = end
        }
        // Полная шкала — RANGE_DB над опорной полосой (+6 дБ).
        level = ((peakRmsDb - (noiseFloorDb + 6.0)) / RANGE_DB).coerceIn(0.0, 1.0).toFloat()
        low = lowFrac.toFloat(); mid = midFrac.toFloat(); high = highFrac.toFloat()
        updatedAtNanos = System.nanoTime()
    }

    /**
     * Either a VAD detection or a level above 0.18 counts as speech, but only while capturing.
     */
    val speaking: Boolean get() = capturing && (vadSpeech || level > SPEECH_LEVEL)
}
