/*
 * Turns key/value counters into statistics events, where each event's name and its one map entry
 * share the same key. reportRecords drains two stored records and uploads only those that hold
 * data.
 */
package util;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

import app.broadcast.DcsUploader;
import app.prefs2.SharedPreferencesUtil;

/**
 * Reports the sample SDK's counters through the statistics uploader.
 */
public class TrackUtil {
    /**
     * Sends one event named key with the map {key: value}.
     */
    public static void reportCommonData(Context context, String key, String value) {
        Map<String, String> map = new HashMap<>();
        map.put(key, value);
        LogUtil.debug("TrackUtil", "reportCommonData " + key + ":" + value);
        DcsUploader.upload(context, key, map);
    }

    /**
     * Exports and clears the day's risk and USB records, and reports each that is not empty.
     */
    public static void reportRecords(Context context) {
        for (String record : new String[]{"risk_record", "usb_record"}) {
            String value = SharedPreferencesUtil.exportAndClear(record, context);
            // Skips both an empty string and an empty JSON object, so a day with nothing recorded
            // sends no event. The exported value must not be null.
            if (!value.isEmpty() && !value.equals("{}")) {
                reportCommonData(context, record, value);
            }
        }
    }
}
