/*
 * Initializes SDK dependencies and maintains a stored cold-start count. When checkAndSaveDate
 * returns true, the previous record is exported and cleared, reported if it holds data, and the
 * count restarts at 1. Otherwise the stored count is incremented by one.
 */
package app.sample;

import android.content.Context;

import app.init.Initializer;
import app.prefs2.SharedPreferencesUtil;
import com.oplus.secstatuschecks.SecurityChecks;
import util.LogUtil;
import util.TimeUtil;
import util.TrackUtil;

public class SdkHelper {
    public static void initSdk(Context context) {
        Initializer.initialize(context);
        SecurityChecks.init(context);
        if (TimeUtil.checkAndSaveDate(context)) {
            String coldRecord = SharedPreferencesUtil.exportAndClear("cold_record", context);
            // An empty string or "{}" means nothing was recorded, so no report is sent.
            if (!coldRecord.isEmpty() && !coldRecord.equals("{}")) {
                TrackUtil.reportCommonData(context, "cold_all", coldRecord);
            }
            SharedPreferencesUtil.putColdRecord(context, 1);
        } else {
            int coldCount = SharedPreferencesUtil.getColdRecord(context);
            LogUtil.verbose("SdkHelper", "init start .cold_all:" + coldCount);
            SharedPreferencesUtil.putColdRecord(context, coldCount + 1);
        }
    }
}
