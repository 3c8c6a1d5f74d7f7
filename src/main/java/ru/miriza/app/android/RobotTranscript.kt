package ru.miriza.app.android

/**
 * What gets forwarded into the robot view: the recent phrases of a recording, with [seq]
 * numbering the batches.
 */
data class RobotTranscript(
    val recordingId: String = "",
    val seq: Int = 0,
    val recent: List<String> = emptyList(),
)
