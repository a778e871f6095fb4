package app.broadcast

object RetryThrottle {
    private const val COLD_START_WINDOW_MS = 2_000L

    @Volatile private var processStartTime = 0L
    @Volatile private var startTypeTaken = false

    // 0 when the first take comes within the window after the process start, 1 otherwise
    @JvmStatic
    fun takeStartType(): Int {
        synchronized(this) {
            // Once the start type is taken, every call returns 1 until recordProcessStart clears it.
            if (startTypeTaken) return 1
            startTypeTaken = true
            // Example: after a start at t, a call at t+1500 returns 0 and one at t+2500 returns
            // 1. With no start recorded, the epoch comparison gives 1.
            return if (System.currentTimeMillis() - processStartTime > COLD_START_WINDOW_MS) 1 else 0
        }
    }

    @JvmStatic
    fun recordProcessStart() {
        synchronized(this) {
            // Only the first start is stored. Later calls leave processStartTime and startTypeTaken
            // unchanged.
            if (processStartTime == 0L) {
                processStartTime = System.currentTimeMillis()
                startTypeTaken = false
            }
        }
    }
}
