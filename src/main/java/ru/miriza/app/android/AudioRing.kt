/*
 * Fixed-size circular buffer of float samples addressed by absolute sample index. Writes wrap
 * around the array and advance total. Reads copy out any range still held, splitting the copy at
 * the wrap point.
 */
package ru.miriza.app.android

/** Кольцо PCM: [total] — сквозной счётчик записанных сэмплов (абсолютные границы). */
class AudioRing(private val capacity: Int) {
    private val buf = FloatArray(capacity)
    var total = 0L
        private set

    fun write(x: FloatArray, n: Int = x.size) {
        var off = 0
        while (off < n) {
            // E.g. with capacity 4 and total 3, writing 3 samples fills index 3 first, then wraps
            // to indices 0 and 1, leaving total at 6.
            val pos = (total % capacity).toInt()
            val chunk = minOf(n - off, capacity - pos)
            System.arraycopy(x, off, buf, pos, chunk)
            off += chunk
            total += chunk
        }
    }

    /** Сэмплы [from, to); null, если выкатились за кольцо или в будущем. */
    fun read(from: Long, to: Long): FloatArray? {
        // Only the last capacity samples are readable: with total 10 and capacity 4, read(6, 10)
        // succeeds while read(5, 10) returns null.
        if (from >= to || to > total || from < total - capacity || from < 0) return null
        val out = FloatArray((to - from).toInt())
        var written = 0
        var p = from
        while (written < out.size) {
            val pos = (p % capacity).toInt()
            val chunk = minOf(out.size - written, capacity - pos)
            System.arraycopy(buf, pos, out, written, chunk)
            written += chunk
            p += chunk
        }
        return out
    }
}
