/*
 * Compares two epoch-millisecond instants by calendar date in the device's default time zone, so
 * 23:59 and 00:01 count as different days.
 */
package app.broadcast

import java.time.Instant
import java.time.ZoneId

object TimeUtil {
    @JvmStatic
    fun isSameDay(firstEpochMillis: Long, secondEpochMillis: Long): Boolean {
        val first = Instant.ofEpochMilli(firstEpochMillis)
            .atZone(ZoneId.systemDefault())
            .toLocalDate()
        val second = Instant.ofEpochMilli(secondEpochMillis)
            .atZone(ZoneId.systemDefault())
            .toLocalDate()
        return first == second
    }
}
