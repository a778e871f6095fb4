/*
 * Stores the ad-identification configuration in one private preferences file, and for each
 * identification attempt answers whether sampling and the daily quotas allow it. saveAdConfig
 * writes the thresholds that the getters here and in FilterUtils read back. Each getter falls back
 * to a built-in default when nothing has been saved. updateDailyPackageLimit splits the
 * device-wide daily limit into per-package limits, at most once per day unless forced.
 * isFrequencyLimited then compares IdentifyRecord's counts against the total, per-package and
 * per-activity budgets. An in-memory switch bypasses both the quota checks and sampling. The same
 * file also holds the notification-ignore bookkeeping.
 */
package app.rennenia

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit
import app.broadcast.SgLogger
import app.broadcast.StringMasker
import app.broadcast.TimeUtil
import kotlin.random.Random

object FrequencyLimitManager {
    data class AdConfig(
        val enabled: Boolean,
        val totalLimit: Int,
        val sampleRate: Float,
        val maxObserveAppCount: Int,
        val maxExtractTemperature: Float,
        val maxExtractCpuPressureLevel: Int,
        val trustedPackages: Set<String>?
    ) {
        /**
         * Reports only the size of trustedPackages, not the package names.
         */
        override fun toString(): String {
            return "AdConfig(enabled=$enabled, totalLimit=$totalLimit, sampleRate=$sampleRate, " +
                    "maxObserveAppCount=$maxObserveAppCount, maxExtractTemperature=$maxExtractTemperature, " +
                    "maxExtractCpuPressureLevel=$maxExtractCpuPressureLevel, " +
                    "trustedPackages size=${trustedPackages?.size})"
        }
    }

    private const val PREF_AD_CONFIG_NAME = "ad_identify_config"

    private const val KEY_ENABLE = "enabled"
    private const val KEY_TOTAL_LIMIT = "total_daily_limit_count"
    private const val KEY_SAMPLE_RATE = "sample_rate"
    private const val KEY_MAX_OBSERVE_APP = "max_observe_app_count"
    private const val KEY_MAX_EXTRACT_TEMPERATURE = "max_extract_temperature"
    private const val KEY_MAX_EXTRACT_CPU_PRESSURE_LEVEL = "max_extract_cpu_pressure_level"
    private const val KEY_TRUSTED_APPS = "trusted_apps"
    private const val KEY_LAST_DAILY_CONFIG_TIME = "last_daily_config_time"
    /**
     * One preference per package: the key is this prefix followed by the package name, and the
     * value is that package's daily limit.
     */
    private const val KEY_PACKAGE_DAILY_LIMIT_PREFIX = "pkg_daily_limit_"

    private const val DEFAULT_TOTAL_LIMIT_PER_DAY = 10
    private const val DEFAULT_EXTRACT_TEMPERATURE = 38.0f
    private const val DEFAULT_CPU_PRESSURE_LEVEL = 2
    private const val DEFAULT_ALLOW_OBSERVE_APP_COUNT = 30
    private const val DEFAULT_ACTIVITY_IDENTIFY_LIMIT_PER_DAY = 1
    private const val DEFAULT_SAMPLE_RATE = 0.01f

    /**
     * Held only in memory and never persisted, so it returns to true whenever the process reloads
     * this object. It is independent of the stored "enabled" flag that isEnabled reads.
     */
    private var frequencyControlEnabled = true
    private fun Context.getPrefs(): SharedPreferences {
        return getSharedPreferences(PREF_AD_CONFIG_NAME, Context.MODE_PRIVATE)
    }

    fun saveAdConfig(context: Context, adConfig: AdConfig) {
        // commit = true writes to disk synchronously. A null trustedPackages leaves any previously
        // saved set in place rather than clearing it.
        context.getPrefs().edit(commit = true) {
            putBoolean(KEY_ENABLE, adConfig.enabled)
            putInt(KEY_TOTAL_LIMIT, adConfig.totalLimit)
            putFloat(KEY_SAMPLE_RATE, adConfig.sampleRate)
            putInt(KEY_MAX_OBSERVE_APP, adConfig.maxObserveAppCount)
            putFloat(
                KEY_MAX_EXTRACT_TEMPERATURE,
                adConfig.maxExtractTemperature
            )
            putInt(
                KEY_MAX_EXTRACT_CPU_PRESSURE_LEVEL,
                adConfig.maxExtractCpuPressureLevel
            )
            adConfig.trustedPackages?.let {
                putStringSet(KEY_TRUSTED_APPS, it)
            }
        }
    }

    /**
     * A package that updateDailyPackageLimit has never assigned a limit gets 1.
     */
    fun getPackageDailyLimit(context: Context, packageName: String): Int {
        return context.getPrefs().getInt(
            KEY_PACKAGE_DAILY_LIMIT_PREFIX + packageName,
            DEFAULT_ACTIVITY_IDENTIFY_LIMIT_PER_DAY
        )
    }

    fun isFrequencyControlEnabled() = frequencyControlEnabled

    fun setFrequencyControlEnabled(enabled: Boolean) {
        frequencyControlEnabled = enabled
    }

    fun getMaxExtractCpuLevel(context: Context): Int {
        return context.getPrefs().getInt(
            KEY_MAX_EXTRACT_CPU_PRESSURE_LEVEL,
            DEFAULT_CPU_PRESSURE_LEVEL
        )
    }

    fun getMaxExtractTemperature(context: Context): Float {
        return context.getPrefs().getFloat(
            KEY_MAX_EXTRACT_TEMPERATURE,
            DEFAULT_EXTRACT_TEMPERATURE
        )
    }

    fun getMaxObserveAppCount(context: Context): Int {
        return context.getPrefs().getInt(
            KEY_MAX_OBSERVE_APP,
            DEFAULT_ALLOW_OBSERVE_APP_COUNT
        )
    }

    fun isEnabled(context: Context): Boolean {
        return context.getPrefs().getBoolean(KEY_ENABLE, true)
    }

    fun getTotalDailyLimit(context: Context): Int {
        return context.getPrefs().getInt(
            KEY_TOTAL_LIMIT,
            DEFAULT_TOTAL_LIMIT_PER_DAY
        )
    }

    fun getTrustedPackages(context: Context): Set<String> {
        return context.getPrefs().getStringSet(
            KEY_TRUSTED_APPS,
            setOf()
        ) ?: setOf()
    }

    /**
     * A missing timestamp reads as 0 and is compared against the current time by
     * TimeUtil.isSameDay.
     */
    fun isConfigToday(context: Context): Boolean {
        val cfgTime = context.getPrefs().getLong(
            KEY_LAST_DAILY_CONFIG_TIME,
            0
        )
        val now = System.currentTimeMillis()
        return TimeUtil.isSameDay(
            cfgTime,
            now
        )
    }

    fun isTotalFrequencyLimited(context: Context): Boolean {
        val extract = IdentifyRecord.getTotalIdentifyCount(context)
        val limit = getTotalDailyLimit(context)
        SgLogger.debug(
            "FrequencyLimitManager",
            "isTotalFrequencyLimited extract=$extract, limit=$limit"
        )
        // Uses >=, so with the default limit of 10 the check turns true once 10 identifications
        // have been counted.
        return extract >= limit
    }

    fun isAppFrequencyLimited(context: Context, packageName: String): Boolean {
        val extract = IdentifyRecord.getAppIdentifyCount(context, packageName)
        val limit = getPackageDailyLimit(context, packageName)
        SgLogger.debug(
            "FrequencyLimitManager",
            "isAppFrequencyLimited extract=$extract, limit=$limit"
        )
        return extract >= limit
    }

    /**
     * Each activity has a budget of one: an activity that has already been identified is always
     * limited.
     */
    fun isActivityFrequencyLimited(context: Context, packageName: String, activityName: String): Boolean {
        val isIdentified = IdentifyRecord.isActivityIdentified(
            context,
            packageName,
            activityName
        )
        SgLogger.debug("FrequencyLimitManager", "isActivityFrequencyLimited result=$isIdentified")
        return isIdentified
    }

    fun isFrequencyLimited(context: Context, packageName: String, activityName: String): Boolean {
        if (!isFrequencyControlEnabled()) {
            SgLogger.debug(
                "FrequencyLimitManager",
                "isFrequencyLimited frequency control closed."
            )
            return false
        }
        // Checked in this order with short-circuiting, so once the total budget is exhausted the
        // per-package and per-activity records are not read.
        return isTotalFrequencyLimited(context)
                || isAppFrequencyLimited(context, packageName)
                || isActivityFrequencyLimited(context, packageName, activityName)
    }

    fun isInSample(context: Context): Boolean {
        if (!isFrequencyControlEnabled()) {
            SgLogger.debug(
                "FrequencyLimitManager",
                "isInSampleRating frequency control closed."
            )
            // When frequency control is switched off, every call is in the sample.
            return true
        }
        val rate = context.getPrefs().getFloat(
            KEY_SAMPLE_RATE,
            DEFAULT_SAMPLE_RATE
        )
        // Random.nextFloat draws from [0, 1), so the default rate of 0.01 admits about 1% of
        // calls, and a rate of 1.0 or more admits every call.
        return Random.nextFloat() <= rate
    }


    /**
     * Recomputes every listed package's daily limit from each package's share of the counts that
     * IdentifyRecord.countEnterActivities returns. Packages not in allIdentifyPkg keep whatever
     * limit they already had.
     */
    fun updateDailyPackageLimit(
        context: Context,
        allIdentifyPkg: List<String>,
        forceUpdate: Boolean
    ) {
        SgLogger.debug(
            "FrequencyLimitManager",
            "updateDailyPackageFrequencyLimit forceUpdate=$forceUpdate"
        )
        if (allIdentifyPkg.isEmpty()) {
            SgLogger.debug(
                "FrequencyLimitManager",
                "updateDailyPackageFrequencyLimit no package"
            )
            return
        }
        // forceUpdate bypasses the once-per-day guard; an empty package list returns before this
        // point even when forced.
        if (isConfigToday(context) && !forceUpdate) {
            SgLogger.debug(
                "FrequencyLimitManager",
                "updateDailyPackageFrequencyLimit hasConfigToday"
            )
            return
        }
        val deviceLimit = getTotalDailyLimit(context)
        val lastDayEnterCount = IdentifyRecord.countEnterActivities(context)
        // Sums every package in the count map, including packages that are not in allIdentifyPkg,
        // so those entries also dilute each listed package's share.
        val lastDayEnterSum = lastDayEnterCount.values.sum()
        // With no usage, only the config time is stamped and the existing per-package limits stay
        // untouched. This also keeps the division below from seeing a zero sum; commit = false
        // writes asynchronously.
        if (lastDayEnterSum == 0) {
            SgLogger.debug(
                "FrequencyLimitManager",
                "updateDailyPackageFrequencyLimit last day not used."
            )
            context.getPrefs().edit(commit = false) {
                putLong(
                    KEY_LAST_DAILY_CONFIG_TIME,
                    System.currentTimeMillis()
                )
            }
            return
        }

        var sumAppFrequencyLimit = 0
        // All per-package limits go into one editor and are applied together with the new config
        // timestamp at the end.
        val limitEdit = context.getPrefs().edit()
        val used = mutableListOf<String>()
        val unused = mutableListOf<String>()
        val pm = context.packageManager
        allIdentifyPkg.forEach { pkg ->
            val packageEnterCount = lastDayEnterCount[pkg] ?: 0
            if (packageEnterCount > 0) {
                val activityCount = FilterUtils.getActivityNames(pm, pkg).size
                // Share of the device limit weighted by last day's usage, capped by the activity count.
                val limit = (packageEnterCount * deviceLimit / lastDayEnterSum + 1)
                    .coerceAtMost(activityCount)
                SgLogger.debug(
                    "FrequencyLimitManager",
                    "updateDailyPackageFrequencyLimit for " +
                            "[${StringMasker.maskMiddle(pkg)}]," +
                            "weight=${(packageEnterCount * deviceLimit / lastDayEnterSum + 1)}, " +
                            "activityCount=$activityCount" +
                            " final=$limit"
                )
                sumAppFrequencyLimit += limit
                limitEdit.putInt(
                    KEY_PACKAGE_DAILY_LIMIT_PREFIX + pkg,
                    limit
                )
            }
            if (packageEnterCount > 0) {
                used.add(pkg)
            } else {
                unused.add(pkg)
            }
        }

        // The remaining budget is shared evenly among unused packages, plus one each. For example,
        // a device limit of 10 and a used sum of 4 with 2 unused packages gives 6 / 2 + 1 = 4
        // each. Because of the +1, the limits can add up to more than the device limit.
        val unusedEachLimit = if (unused.isEmpty() || sumAppFrequencyLimit >= deviceLimit) {
            1
        } else {
            (deviceLimit - sumAppFrequencyLimit) / unused.size + 1
        }
        SgLogger.debug(
            "FrequencyLimitManager",
            "updateDailyPackageFrequencyLimit " +
                    "sum limit count for used app = $sumAppFrequencyLimit, " +
                    "device limit=$deviceLimit,unused app limit count = $unusedEachLimit"
        )
        unused.forEach { pkg ->
            limitEdit.putInt(
                KEY_PACKAGE_DAILY_LIMIT_PREFIX + pkg,
                unusedEachLimit
            )
        }
        SgLogger.info(
            "FrequencyLimitManager",
            "updateDailyPackageFrequencyLimit usedSize=${used.size}, " +
                    "unusedSize=${unused.size}," +
                    "totalLimitCount=$deviceLimit, " +
                    "sumUsedLimitCount=$sumAppFrequencyLimit"
        )
        limitEdit.putLong(
            KEY_LAST_DAILY_CONFIG_TIME,
            System.currentTimeMillis()
        )
        // Asynchronous write, so the new limits and timestamp may not be on disk yet when this
        // returns.
        limitEdit.apply()
    }

    fun isNotificationIgnoredRecently(context: Context): Boolean {
        val lastIgnoreTime = context.getPrefs().getLong(
            "notification_last_ignore_time",
            0
        )
        val currentTime = System.currentTimeMillis()
        // A 24-hour window in milliseconds. With no recorded ignore the stored time is 0, so for
        // any current clock value past the first day this returns false.
        return (currentTime - lastIgnoreTime) <= (24 * 60 * 60 * 1000L)
    }

    fun recordNotificationIgnored(context: Context) {
        context.getPrefs().edit {
            putLong(
                "notification_last_ignore_time",
                System.currentTimeMillis()
            )
        }
    }

    /**
     * Reads the count and then writes count + 1 as two separate steps. A missing value starts from
     * 0.
     */
    fun incrementNotificationIgnoredCount(context: Context) {
        val prefs = context.getPrefs()
        val currentCount = prefs.getInt(
            "notification_ignored_count",
            0
        )
        prefs.edit {
            putInt(
                "notification_ignored_count",
                currentCount + 1
            )
        }
    }
}
