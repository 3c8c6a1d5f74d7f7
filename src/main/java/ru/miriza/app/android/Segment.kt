package ru.miriza.app.android

/** A span of captured audio, with the bounds of the detected speech inside it. */
class Segment(
    val fromSample: Long,
    val toSample: Long,
    val speechStart: Long,
    val speechEnd: Long,
    val samples: FloatArray,
)
