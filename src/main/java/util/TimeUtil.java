/*
 * Derives time-based values in milliseconds: a stamp offset, an age in started hours, a risk level
 * by install age, and a once-a-day gate kept in shared preferences. The age-based methods read
 * System.currentTimeMillis, so changing the device clock shifts their results.
 */
package util;

import android.content.Context;

import java.util.concurrent.TimeUnit;

import app.config.TransferHelper;
import app.prefs2.SharedPreferencesUtil;

/**
 * Time helpers of the sample SDK.
 */
public class TimeUtil {
    private static final long DAY = TimeUnit.DAYS.toMillis(1);

    /**
     * The stamp amount units before time, e.g. 72 hours before now.
     */
    public static long stampBefore(long time, long amount, TimeUnit unit) {
        // The amount is not checked, so a negative amount gives a later stamp. For example,
        // stampBefore(t, -1, HOURS) is t + 3600000.
        return time - unit.toMillis(amount);
    }

    /**
     * The age of a detection in started hours: 1 within its first hour, 2 within the second, and
     * so on, so a detection never reads as "0" (no risk).
     */
    public static int getStampPeriod(long time) {
        // Clamping at 0 makes a future time read as period 1. toHours truncates, so 59 minutes
        // gives 0 + 1 = 1 and 61 minutes gives 2.
        long age = Math.max(0, System.currentTimeMillis() - time);
        return (int) TimeUnit.MILLISECONDS.toHours(age) + 1;
    }

    /**
     * The risk level of an app by how recently it was installed or updated: 3 within a day, 2
     * within three days, 1 within seven days, 0 for older; -1 for a time of 0 or less or in the
     * future.
     */
    public static int getRiskByInstallTime(long lastUpdateTime) {
        long age = System.currentTimeMillis() - lastUpdateTime;
        // A future time is rejected here rather than counted as a fresh install.
        if (lastUpdateTime <= 0 || age < 0) {
            return -1;
        }
        // The bounds are exclusive. An app exactly 24 hours old falls into the next band and gives
        // 2, and one exactly seven days old gives 0.
        if (age < DAY) {
            return 3;
        } else if (age < 3 * DAY) {
            return 2;
        } else if (age < 7 * DAY) {
            return 1;
        }
        return 0;
    }

    /**
     * True on the first call of a new day, when today's date is saved as the cold date.
     */
    public static boolean checkAndSaveDate(Context context) {
        String today = TransferHelper.todayDate();
        // The exact string from todayDate decides what counts as a new day.
        if (today.equals(SharedPreferencesUtil.getColdRusDate(context))) {
            return false;
        }
        // Saving here is what makes any later call on the same date return false.
        SharedPreferencesUtil.putColdRusDate(context, today);
        return true;
    }
}
