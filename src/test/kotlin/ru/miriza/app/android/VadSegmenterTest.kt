package ru.miriza.app.android

import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import kotlin.math.abs

/** The rules the recording rests on: how a phrase is padded and how audio is kept. */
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

    @Test fun phraseIsPaddedAndReReadFromTheRing() {
        val s = segments(2.0 to 0f, 1.0 to 0.2f, 1.0 to 0f).single()
        // Start counted from the first sample, padded 0.3 s before and 0.2 s after the speech.
        assertEquals(2.0 * 16000, s.speechStart.toDouble(), 1024.0)
        assertEquals(s.speechStart - 4800, s.fromSample)
        assertEquals(s.speechEnd + 3200, s.toSample)
        // The padded span is re-read from the ring: it begins in the silence before the speech.
        assertEquals((s.toSample - s.fromSample).toInt(), s.samples.size)
        assertEquals(listOf(0f, 0.2f), listOf(s.samples[0], abs(s.samples[6000])))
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
