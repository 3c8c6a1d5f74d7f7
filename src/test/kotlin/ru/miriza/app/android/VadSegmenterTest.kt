package ru.miriza.app.android

import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules the recording rests on: how speech is cut into phrases and how audio is kept. */
@RunWith(RobolectricTestRunner::class)
class VadSegmenterTest {
    private fun segments(vararg parts: Pair<Double, Float>): List<Segment> {
        val out = mutableListOf<Segment>()
        val seg = VadSegmenter(ApplicationProvider.getApplicationContext(), onSegment = { out += it })
        for ((sec, amp) in parts) {
            val x = FloatArray((sec * 16000).toInt()) { if (it % 2 == 0) amp else -amp }
            x.asList().chunked(1600).forEach { seg.accept(it.toFloatArray()) }
        }
        seg.flush()
        return out
    }

    @Test fun phrasesFollowMinSpeechMinSilenceAndMaxSpeech() {
        // A 0.1 s click is no speech; a 0.3 s pause does not end a phrase; 0.6 s of silence does;
        // speech still going at the end comes out on flush.
        val s = segments(2.0 to 0f, 0.1 to 0.2f, 1.0 to 0f, 1.0 to 0.2f, 0.3 to 0f, 1.0 to 0.2f, 1.0 to 0f, 0.5 to 0.2f)
        assertEquals(2, s.size)
        assertEquals(6.4 * 16000, s[1].speechStart.toDouble(), 1024.0)
        // Start counted from the first sample, padded 0.3 s before and 0.2 s after the speech.
        assertEquals(3.1 * 16000, s[0].speechStart.toDouble(), 1024.0)
        assertEquals(2.3 * 16000, s[0].speechEnd - s[0].speechStart.toDouble(), 1024.0)
        assertEquals(s[0].speechStart - 4800, s[0].fromSample)
        assertEquals(s[0].speechEnd + 3200, s[0].toSample)
        assertEquals((s[0].toSample - s[0].fromSample).toInt(), s[0].samples.size)
        // Unbroken speech is cut at 20 s.
        val long = segments(45.0 to 0.2f)
        assertEquals(3, long.size)
        assertEquals(listOf(320000, 320000), long.take(2).map { (it.speechEnd - it.speechStart).toInt() })
    }

    @Test fun ringReadsAcrossTheWrapAndRefusesLostAudio() {
        val ring = AudioRing(100)
        ring.write(FloatArray(250) { it.toFloat() })
        assertEquals(listOf(180f, 181f), ring.read(180, 182)!!.toList())
        assertEquals(listOf(198f, 199f, 200f, 201f), ring.read(198, 202)!!.toList())
        assertNull(ring.read(149, 160))
        assertNull(ring.read(240, 251))
    }
}
