/*
 * Tests the rules beneath ad identification directly on FrequencyLimitManager, IdentifyRecord and
 * StringMasker, with no provider or observers involved. Records live in shared preferences named
 * per day, so yesterday's entries come from the yesterday helper and today's from the record
 * calls. Limit splits use integer division, and each share is capped at the app's installed
 * activity count.
 */
package app.rennenia

import android.app.Application
import app.broadcast.StringMasker
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The rules beneath ad identification: daily split, limits, per-day records, masking. */
@RunWith(RobolectricTestRunner::class)
class AdIdentifyRulesTest {
    private val app: Application = RuntimeEnvironment.getApplication()

    @Test
    fun dailySplitWeighsYesterdaysUseAndSharesTheRest() {
        listOf("a", "b", "c", "d").forEach { install(app, "com.example.$it", 5) }
        val pkgs = listOf("com.example.a", "com.example.b", "com.example.c", "com.example.d")
        // A forced update over an empty list leaves the day unstamped.
        FrequencyLimitManager.updateDailyPackageLimit(app, emptyList(), true)
        assertFalse(FrequencyLimitManager.isConfigToday(app))
        // no use yesterday: only the day is stamped, every app keeps the default 1
        FrequencyLimitManager.updateDailyPackageLimit(app, pkgs, false)
        assertTrue(FrequencyLimitManager.isConfigToday(app))

        yesterday(app, "com.example.a;1", "com.example.a;2", "com.example.a;3", "com.example.b;1")
        // Not forced and already stamped today, so yesterday's use is not applied and a keeps 1.
        FrequencyLimitManager.updateDailyPackageLimit(app, pkgs, false)
        assertEquals(1, FrequencyLimitManager.getPackageDailyLimit(app, "com.example.a"))
        // forced, limit 10 over 4 entries: a 3*10/4+1 = 8 capped at 5 activities, b 10/4+1 = 3,
        // c and d share the 2 left: 2/2+1 = 2
        FrequencyLimitManager.updateDailyPackageLimit(app, pkgs, true)
        assertEquals(listOf(5, 3, 2, 2), pkgs.map { FrequencyLimitManager.getPackageDailyLimit(app, it) })
        // limit 4: a 4, b 2 already take it all, so each unused app gets 1
        FrequencyLimitManager.saveAdConfig(app, FrequencyLimitManager.AdConfig(true, 4, 0f, 30, 38f, 2, null))
        FrequencyLimitManager.updateDailyPackageLimit(app, pkgs, true)
        assertEquals(listOf(4, 2, 1, 1), pkgs.map { FrequencyLimitManager.getPackageDailyLimit(app, it) })
    }

    @Test
    fun limitsStopAtActivityAppAndTotalCountsUnlessControlIsOff() {
        // A total limit of 2 and a sample rate of 0.
        FrequencyLimitManager.saveAdConfig(app, FrequencyLimitManager.AdConfig(true, 2, 0f, 30, 38f, 2, null))
        assertFalse(FrequencyLimitManager.isFrequencyLimited(app, "com.example.a", "A1"))
        IdentifyRecord.recordIdentify(app, "com.example.a", "A1")
        assertTrue(FrequencyLimitManager.isActivityFrequencyLimited(app, "com.example.a", "A1"))
        // A2 is new, but a has reached its default app limit of 1.
        assertTrue(FrequencyLimitManager.isFrequencyLimited(app, "com.example.a", "A2"))
        // b has no identification yet, and the total stands at 1 of 2.
        assertFalse(FrequencyLimitManager.isFrequencyLimited(app, "com.example.b", "B1"))
        IdentifyRecord.recordIdentify(app, "com.example.b", "B1")
        // With a and b recorded the total reaches 2, so c is limited with none of its own.
        assertTrue(FrequencyLimitManager.isFrequencyLimited(app, "com.example.c", "C1"))
        assertFalse(FrequencyLimitManager.isInSample(app))
        // Frequency control is a static switch, turned back on in finally so a failing assertion
        // cannot carry it into other tests.
        FrequencyLimitManager.setFrequencyControlEnabled(false)
        try {
            assertFalse(FrequencyLimitManager.isFrequencyLimited(app, "com.example.a", "A1"))
            // With control off, sampling passes even at a rate of 0.
            assertTrue(FrequencyLimitManager.isInSample(app))
        } finally {
            FrequencyLimitManager.setFrequencyControlEnabled(true)
        }
        assertFalse(FrequencyLimitManager.isNotificationIgnoredRecently(app))
    }

    @Test
    fun identifyRecordCountsPerDay() {
        IdentifyRecord.recordEnter(app, "com.example.a", "x")
        IdentifyRecord.recordEnter(app, "com.example.a", "x")
        // ranking reads yesterday's record only, one count per distinct activity
        assertTrue(IdentifyRecord.countEnterActivities(app).isEmpty())
        yesterday(app, "com.example.a;x", "com.example.a;y", "com.example.b;z")
        // a has the distinct activities x and y, b only z.
        assertEquals(mapOf("com.example.a" to 2, "com.example.b" to 1), IdentifyRecord.countEnterActivities(app))

        IdentifyRecord.recordIdentify(app, "com.example.a", "x")
        IdentifyRecord.recordIdentify(app, "com.example.a", "y")
        IdentifyRecord.recordIdentify(app, "com.example.b", "x")
        assertEquals(3, IdentifyRecord.getTotalIdentifyCount(app))
        assertEquals(2, IdentifyRecord.getAppIdentifyCount(app, "com.example.a"))
        assertTrue(IdentifyRecord.isActivityIdentified(app, "com.example.b", "x"))
        // Identification is tracked per package and activity, so b:y is not identified although
        // a:y is.
        assertFalse(IdentifyRecord.isActivityIdentified(app, "com.example.b", "y"))
    }

    @Test
    fun maskMiddleHidesTheMiddleThird() {
        // The outputs fit length/3 stars starting at index length/3: 9 characters give 3 stars
        // from index 3, 4 give 1 star at index 1, 2 give none, and null gives an empty string.
        assertEquals("abc***ghi", StringMasker.maskMiddle("abcdefghi"))
        assertEquals("a*cd", StringMasker.maskMiddle("abcd"))
        assertEquals("ab", StringMasker.maskMiddle("ab"))
        assertEquals("", StringMasker.maskMiddle(null))
    }
}
