/*
 * Keeps daily counters in a separate SharedPreferences file for each calendar day. recordEnter and
 * recordIdentify raise counters for a package and for a package;activity pair. The getters and
 * isActivityIdentified read today's file. countEnterActivities reads the previous day's file. Each
 * record call reads the current value and writes value + 1 through one editor, so the counters in
 * that call change together.
 */
package app.rennenia

import android.content.Context
import android.content.SharedPreferences
import android.icu.text.SimpleDateFormat
import android.text.format.DateUtils
import java.util.Date

object IdentifyRecord {

    private const val KEY_ENTER_APP_PREFIX = "enter_app_"
    /**
     * Activity keys are the prefix, the package, ';' and the activity, for example
     * enter_activity_com.a;Main.
     */
    private const val KEY_ENTER_ACTIVITY_PREFIX = "enter_activity_"
    private const val KEY_IDENTIFY_APP_PREFIX = "identify_app_"
    private const val KEY_IDENTIFY_ACTIVITY_PREFIX = "identify_activity_"
    private const val KEY_IDENTIFY_TOTAL = "total_identify_count"

    private fun getDailyPrefs(context: Context, time: Long = System.currentTimeMillis()): SharedPreferences {
        val dateStr = formatDate(time)
        // The name ends in the eight-digit yyyyMMdd form of time, so each calendar day gets its
        // own file and older files stay as they were.
        val prefsName = "daily_identify_record_$dateStr"
        return context.getSharedPreferences(prefsName, Context.MODE_PRIVATE)
    }

    private fun formatDate(time: Long): String {
        // The pattern is formatted in the default time zone, so the day boundary follows the
        // device's local midnight.
        val format = SimpleDateFormat("yyyyMMdd")
        return format.format(Date(time))
    }

    // Counts the recorded activity entries per package in yesterday's record.
    @JvmStatic
    fun countEnterActivities(context: Context): HashMap<String, Int> {
        val result = HashMap<String, Int>()
        // One day back, so this reads the previous date's file.
        val prefs = getDailyPrefs(context, System.currentTimeMillis() - DateUtils.DAY_IN_MILLIS)
        val allEntries = prefs.all
        
        for (key in allEntries.keys) {
            // Keys made by recordEnter always start with this prefix, so removePrefix strips it.
            // enter_app_ keys do not contain it and are skipped.
            if (key.contains(KEY_ENTER_ACTIVITY_PREFIX)) {
                val cleanKey = key.removePrefix(KEY_ENTER_ACTIVITY_PREFIX)
                // Takes the text up to the first ';', which is the package part of the key. A key
                // with no ';' yields the whole remainder.
                val pkg = cleanKey.substringBefore(";")
                val count = result[pkg] ?: 0
                // The code adds one per distinct activity key and ignores the stored counts. For
                // example, p;A=5 and p;B=1 give p→2.
                result[pkg] = count + 1
            }
        }
        return result
    }

    @JvmStatic
    fun getAppIdentifyCount(context: Context, packageName: String): Int {
        val prefs = getDailyPrefs(context, System.currentTimeMillis())
        // Reads today's file only. A package with no recordIdentify call today returns 0.
        val key = KEY_IDENTIFY_APP_PREFIX + packageName
        return prefs.getInt(key, 0)
    }

    @JvmStatic
    fun getTotalIdentifyCount(context: Context): Int {
        val prefs = getDailyPrefs(context, System.currentTimeMillis())
        return prefs.getInt(KEY_IDENTIFY_TOTAL, 0)
    }

    @JvmStatic
    fun isActivityIdentified(context: Context, packageName: String, activityName: String): Boolean {
        val prefs = getDailyPrefs(context, System.currentTimeMillis())
        // True once recordIdentify has run today for this exact package and activity pair.
        val key = KEY_IDENTIFY_ACTIVITY_PREFIX + packageName + ";" + activityName
        val count = prefs.getInt(key, 0)
        return count > 0
    }

    @JvmStatic
    fun recordEnter(context: Context, packageName: String, activityName: String) {
        val prefs = getDailyPrefs(context, System.currentTimeMillis())
        val enterAppKey = KEY_ENTER_APP_PREFIX + packageName
        val enterActivityKey = KEY_ENTER_ACTIVITY_PREFIX + packageName + ";" + activityName
        
        val enterCount = prefs.getInt(enterAppKey, 0)
        val activityCount = prefs.getInt(enterActivityKey, 0)
        
        // apply updates the in-memory values at once and writes to disk in the background, so a
        // read right after this in the same process sees count + 1.
        prefs.edit()
            .putInt(enterAppKey, enterCount + 1)
            .putInt(enterActivityKey, activityCount + 1)
            .apply()
    }

    @JvmStatic
    fun recordIdentify(context: Context, packageName: String, activityName: String) {
        val prefs = getDailyPrefs(context, System.currentTimeMillis())
        val identifyAppKey = KEY_IDENTIFY_APP_PREFIX + packageName
        val identifyActivityKey = KEY_IDENTIFY_ACTIVITY_PREFIX + packageName + ";" + activityName
        
        // The total, per-app and per-activity counters all rise by one in the same edit.
        val totalCount = prefs.getInt(KEY_IDENTIFY_TOTAL, 0)
        val appCount = prefs.getInt(identifyAppKey, 0)
        val activityCount = prefs.getInt(identifyActivityKey, 0)
        
        prefs.edit()
            .putInt(KEY_IDENTIFY_TOTAL, totalCount + 1)
            .putInt(identifyAppKey, appCount + 1)
            .putInt(identifyActivityKey, activityCount + 1)
            .apply()
    }
}
