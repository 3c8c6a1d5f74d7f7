package ru.miriza.app.android

/** What [RobotHead] has already forwarded to its view: the recording and its last batch number. */
class RobotCursor {
    var recordingId: String = ""
    var seq: Int = 0
}
