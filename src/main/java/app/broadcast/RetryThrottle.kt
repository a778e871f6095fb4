package app.broadcast

object RetryThrottle {
    private const val COOLDOWN_MS = 2_000L

    @Volatile private var lastFailureTime = 0L
    @Volatile private var probing = false

    // 0 when probing starts within the cooldown after a failure, 1 otherwise
    @JvmStatic
    fun tryAcquire(): Int {
        synchronized(this) {
            // Once probing is set, every call returns 1 until recordFailure clears it.
            if (probing) return 1
            probing = true
            // Example: after a failure at t, a call at t+1500 returns 0 and one at t+2500 returns
            // 1. With no failure recorded, the epoch comparison gives 1.
            return if (System.currentTimeMillis() - lastFailureTime > COOLDOWN_MS) 1 else 0
        }
    }

    @JvmStatic
    fun recordFailure() {
        synchronized(this) {
            // Only the first failure is stored. Later calls leave lastFailureTime and probing
            // unchanged.
            if (lastFailureTime == 0L) {
                lastFailureTime = System.currentTimeMillis()
                probing = false
            }
        }
    }
}
