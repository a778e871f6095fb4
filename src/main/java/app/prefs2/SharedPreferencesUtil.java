/*
 * Reads and writes small values in several private SharedPreferences files, each picked by a fixed
 * file name and key. The "sample_rus_date" file holds two keys, rus_date and xml_hash, while the
 * cold date and count live in files of their own. Getters return "" or 0 when a key is absent or a
 * call throws, and setters log the error and carry on. Writes go through apply(), so the in-memory
 * value changes at once and the disk write runs later. exportAndClear dumps any whole file to a
 * JSON string and then empties it.
 */
package app.prefs2;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

import util.LogUtil;

public class SharedPreferencesUtil {

    /**
     * Copies every entry of the given preferences file into a JSON string, then clears the file.
     */
    public static String exportAndClear(String prefsName, Context context) {
        // An unknown file name still gives an instance with no entries, so the method returns "{}"
        // in that case.
        SharedPreferences sp = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        // getAll returns a snapshot map that must not be modified, so the loop below only reads
        // it.
        Map<String, ?> entries = sp.getAll();
        JSONObject json = new JSONObject();
        Set<String> keys = entries.keySet();
        for (String key : keys) {
            Object value = entries.get(key);
            // JSONObject.put throws for values it cannot hold, such as a NaN or infinite float.
            // Such an entry is skipped without a log and is missing from the result.
            try {
                json.put(key, value);
            } catch (Exception e) {
            }

        }
        // The clear runs after the snapshot and whether or not any entry was skipped, so a skipped
        // value is gone for good. apply() empties memory at once and writes to disk later.
        SharedPreferences.Editor editor = sp.edit();
        editor.clear();
        editor.apply();
        return json.toString();
    }

    /**
     * Uses the same "rus_date" key as getRusDate, but in a separate file, so the two dates never
     * overwrite each other. A value stored under that key with a non-String type makes getString
     * throw, and the method then returns "".
     */
    public static String getColdRusDate(Context context) {
        try {
            return context.getSharedPreferences("sample_rus_date_cold", Context.MODE_PRIVATE)
                    .getString("rus_date", "");
        } catch (Exception e) {
            LogUtil.error("SharedPreferencesUtil", e.getMessage());
            return "";
        }
    }

    /**
     * Returns 0 both when nothing is stored and when the stored value is not an int. Callers
     * cannot tell either case from a real count of 0.
     */
    public static int getColdRecord(Context context) {
        try {
            return context.getSharedPreferences("cold_record", Context.MODE_PRIVATE)
                    .getInt("cold_record_key", 0);
        } catch (Exception e) {
            LogUtil.error("SharedPreferencesUtil", e.getMessage());
            return 0;
        }
    }

    public static String getRusDate(Context context) {
        try {
            return context.getSharedPreferences("sample_rus_date", Context.MODE_PRIVATE)
                    .getString("rus_date", "");
        } catch (Exception e) {
            LogUtil.error("SharedPreferencesUtil", e.getMessage());
            return "";
        }
    }

    /**
     * Reads from the same file as getRusDate. Clearing "sample_rus_date" through exportAndClear
     * therefore wipes both values.
     */
    public static String getXmlHash(Context context) {
        try {
            return context.getSharedPreferences("sample_rus_date", Context.MODE_PRIVATE)
                    .getString("xml_hash", "");
        } catch (Exception e) {
            LogUtil.error("SharedPreferencesUtil", e.getMessage());
            return "";
        }
    }

    /**
     * Any key can be passed, and all of them share the "risk_record" file. A missing key yields 0,
     * the same as putRiskInfo(context, key, 0).
     */
    public static int getRiskInfo(Context context, String key) {
        try {
            return context.getSharedPreferences("risk_record", Context.MODE_PRIVATE).getInt(
                    key, 0);
        } catch (Exception e) {
            LogUtil.error("SharedPreferencesUtil", e.getMessage());
            return 0;
        }
    }

    public static void putColdRusDate(Context context, String rusDate) {
        try {
            context.getSharedPreferences("sample_rus_date_cold", Context.MODE_PRIVATE)
                    .edit().putString("rus_date", rusDate).apply();
        } catch (Exception e) {
            LogUtil.error("SharedPreferencesUtil", e.getMessage());
        }
    }

    /**
     * The count is logged at verbose level before it is stored.
     */
    public static void putColdRecord(Context context, int count) {
        try {
            LogUtil.verbose("SharedPreferencesUtil", "putColdInfo value:" + count);
            context.getSharedPreferences("cold_record", Context.MODE_PRIVATE).edit().putInt(
                    "cold_record_key", count).apply();
        } catch (Exception e) {
            LogUtil.error("SharedPreferencesUtil", e.getMessage());
        }
    }

    public static void putRusDate(Context context, String rusDate) {
        try {
            context.getSharedPreferences("sample_rus_date", Context.MODE_PRIVATE)
                    .edit().putString("rus_date", rusDate).apply();
        } catch (Exception e) {
            LogUtil.error("SharedPreferencesUtil", e.getMessage());
        }
    }

    /**
     * The value is stored under xml_hash, which getXmlHash reads back.
     */
    public static void putXmlHash(Context context, String xmlHash) {
        try {
            context.getSharedPreferences("sample_rus_date", Context.MODE_PRIVATE)
                    .edit().putString("xml_hash", xmlHash).apply();
        } catch (Exception e) {
            LogUtil.error("SharedPreferencesUtil", e.getMessage());
        }
    }

    /**
     * Keys are chosen by the caller, so distinct keys must be used to keep the values apart in the
     * one file.
     */
    public static void putRiskInfo(Context context, String key, int value) {
        try {
            LogUtil.verbose("SharedPreferencesUtil", "putRiskInfo,key:" + key + ",value:" + value);
            context.getSharedPreferences("risk_record", Context.MODE_PRIVATE).edit()
                    .putInt(key, value).apply();
        } catch (Exception e) {
            LogUtil.error("SharedPreferencesUtil", e.getMessage());
        }
    }

    /**
     * Both key and value are logged in full at verbose level. The strings can be read back in bulk
     * with exportAndClear("usb_record", context).
     */
    public static void putUsbInfo(Context context, String key, String value) {
        try {
            LogUtil.verbose("SharedPreferencesUtil", "putUsbInfo key:" + key + ",value:" + value);
            context.getSharedPreferences("usb_record", Context.MODE_PRIVATE).edit()
                    .putString(key, value).apply();
        } catch (Exception e) {
            LogUtil.error("SharedPreferencesUtil", e.getMessage());
        }
    }
}
