package ru.miriza.app.android

/**
 * Process-wide hook for touches on the native robot view, called with the touch position.
 */
object RobotTouch {
    /**
     * Volatile, so a listener set on one thread is seen on others.
     */
    @Volatile
    var listener: ((x: Float, y: Float) -> Unit)? = null
}
