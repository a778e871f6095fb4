/*
 * Loads a sampling configuration XML into static state and answers queries from it: per-package
 * sample records, an accessibility package whitelist and the sampleConfig values available, speed,
 * period and usb. fetchRusConfig reads a version, md5 and XML row from a content provider and,
 * when the "version-md5" key differs from the saved one, writes the XML to a private file.
 * readLocalConfig then parses that file, or a bundled raw resource if the file can't be opened,
 * and TransferManager is asked to update its rules. refreshDaily runs the fetch at most once per
 * calendar date and always rereads the local file. All config fields are static, so the single
 * instance returned by getInstance only reads shared state, and the getters replace out-of-range
 * values with defaults.
 */
package app.config;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.oplus.datamap.R$raw;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import app.prefs2.SharedPreferencesUtil;
import securityguard.SecurityEventLoader;
import util.LogUtil;
import util.TrackUtil;

/**
 * 流转配置的解析与查询
 */


public class TransferHelper {
    private static final String TAG = "TransferHelper";

    /**
     * Held while a parse clears and refills the shared fields; the query methods read without it.
     */
    private static final Object lock = new Object();

    /**
     * Volatile so the double-checked creation in getInstance publishes a fully built object.
     */
    private static volatile TransferHelper instance;

    /**
     * Package names from the whitelist section, handed to SecurityEventLoader once a parse
     * completes.
     */
    private static List<String> mAccessibilityList = new CopyOnWriteArrayList<>();

    private static AtomicBoolean mLoaded = new AtomicBoolean(false);

    /**
     * Not reset at the start of a parse, so a config without an available element keeps the
     * previous value.
     */
    private static boolean mAvailable = true;

    /**
     * Zero means unset; parseSampleConfig only stores 1 to 999, and getSpeed turns anything else
     * into 333.
     */
    private static int mSpeed = 0;

    /**
     * Zero means unset; only 1 to 599 is stored, and toAssociateJson leaves the period out
     * otherwise.
     */
    private static int mPeriod = 0;

    /**
     * Holds the mixed-case display text of a UsbMode, not its constant name; getUsbMode
     * upper-cases it to map it back.
     */
    private static String mUsb = "Strict";

    /**
     * One record per sample element with a non-empty pkg attribute; the copy-on-write list lets
     * readers iterate a snapshot while a parse rewrites it.
     */
    private static List<SampleRecord> mSampleConfig = new CopyOnWriteArrayList<>();


    /**
     * 从RUS获取配置文件并保存到本地
     *
     * @param context 上下文
     * @param isFirstBoot 为true时不比较配置哈希，强制更新
     */
    public void fetchRusConfig(Context context, boolean isFirstBoot) {
        String[] projection = {"version", "md5", "xml"};
        String selection = "filtername=?";
        String[] selectionArgs = {"app_privacysandbox_sample_list"};
        Uri queryUri = Uri.parse("content://com.oplus.romupdate.provider.db/update_list");

        try (Cursor cursor = context.getContentResolver().query(
                queryUri, projection, selection, selectionArgs, null)) {
            // A null or empty cursor means no update row exists, so nothing is written or
            // reparsed.
            if (cursor != null && cursor.getCount() > 0) {

                int xmlIdx = cursor.getColumnIndex("xml");
                int md5Idx = cursor.getColumnIndex("md5");
                int versionIdx = cursor.getColumnIndex("version");
                // Only the first row is read even if several match the filter name.
                cursor.moveToNext();
                // The change key joins version and md5, for example version 12 with md5 "ab" gives
                // "12-ab".
                String currentHash = cursor.getLong(versionIdx) + "-" + cursor.getString(md5Idx);
                LogUtil.debug(TAG, "rus xml hash:" + currentHash);

                // On first boot the saved key is ignored, so the XML is rewritten even when
                // unchanged.
                if (isFirstBoot || !Objects.equals(currentHash, SharedPreferencesUtil.getXmlHash(context))) {
                    String xmlValue = cursor.getString(xmlIdx);
                    LogUtil.verbose(TAG, "getRusConfig xmlValue: " + xmlValue);
                    try (FileOutputStream fos = context.openFileOutput("local_sample_app_filter.xml",
                            Context.MODE_PRIVATE)) {
                        fos.write(xmlValue.getBytes(StandardCharsets.UTF_8));
                        // The key is saved only after the write succeeds, so a failed write is
                        // retried on the next fetch.
                        SharedPreferencesUtil.putXmlHash(context, currentHash);
                    } catch (IOException e) {
                        LogUtil.error(TAG, "getRusConfigAndSave error " + e.getMessage());
                    }
                    // Runs even if the write failed, reparsing whatever file or raw resource is
                    // available; a null XML value throws outside the IOException catch and skips
                    // this reparse.
                    readLocalConfig(context);
                    TransferManager.getInstance(context).updateRules();
                } else {
                    LogUtil.debug(TAG, "getConfigFromRusAndSave no need");
                }
            }
        } catch (Exception e) {
            LogUtil.error(TAG, "get RusConfig error: " + e.getMessage());
        }
    }

    /**
     * Immutable holder for one sample element; every value stays a string, and attributes that are
     * missing or empty are stored as "0".
     */
    private static class SampleRecord {
        private final String pkgName;
        private final String dataCount;
        private final String reverseCount;
        private final String attestationDays;
        private final String sessionDays;
        private final String authCodeDays;
        private final String attestationCount;

        public SampleRecord(String pkgName, String dataCount, String reverseCount,
                            String attestationDays, String sessionDays,
                            String authCodeDays, String attestationCount) {
            this.pkgName = pkgName;
            this.dataCount = dataCount;
            this.reverseCount = reverseCount;
            this.attestationDays = attestationDays;
            this.sessionDays = sessionDays;
            this.authCodeDays = authCodeDays;
            this.attestationCount = attestationCount;
        }

        public String getAttestationCount() {
            return attestationCount;
        }

        public String getAttestationDays() {
            return attestationDays;
        }

        public String getAuthCodeDays() {
            return authCodeDays;
        }

        public String getDataCount() {
            return dataCount;
        }

        public String getPkgName() {
            return pkgName;
        }

        public String getReverseCount() {
            return reverseCount;
        }

        public String getSessionDays() {
            return sessionDays;
        }

        @Override
        public String toString() {
            return "SampleInfo{" +
                    "mPkgName='" + pkgName + '\'' +
                    ", mDataCount='" + dataCount + '\'' +
                    ", mReverseCount='" + reverseCount + '\'' +
                    ", mAttestationDays='" + attestationDays + '\'' +
                    ", mSessionDays='" + sessionDays + '\'' +
                    ", mAuthCodeDays='" + authCodeDays + '\'' +
                    ", mAttestationCount='" + attestationCount + '\'' +
                    '}';
        }
    }

    /**
     * 解析流转配置XML
     * @param reader 配置内容
     */
    private static void parseConfig(Reader reader) {
        LogUtil.debug(TAG,"parseConfigXml");
        try {
            XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
            parser.setInput(reader);
            // The pull parser starts at START_DOCUMENT, so the loop advances until END_DOCUMENT
            // and reacts only to start tags.
            int event = parser.getEventType();

            synchronized (lock) {
                // State is cleared under the lock, so two reloads do not mix their entries; a
                // failure midway leaves only the entries read up to that point.
                mSampleConfig.clear();
                mAccessibilityList.clear();
                // Speed and period go back to 0 here, but available and usb keep their last values
                // until the new document sets them.
                mPeriod = 0;
                mSpeed = 0;
                while (event != XmlPullParser.END_DOCUMENT) {
                    switch (event) {
                        case XmlPullParser.START_TAG:
                            switch (parser.getName()) {
                                case "sample":
                                    // A sample element is read entirely from the attributes of its
                                    // start tag; the loop then continues with its children, if
                                    // any.
                                    parseSampleInfo(parser);
                                    break;
                                case "accessibility_white_package":
                                    // The sub-parsers consume elements up to the enclosing end
                                    // tag, so the main loop resumes after that section.
                                    parseWhitelist(parser);
                                    break;
                                case "sampleConfig":
                                    parseSampleConfig(parser);
                                    LogUtil.verbose(TAG,"parseConfigXml sampleConfig with available:"
                                            + mAvailable + ",speed:" + mSpeed + ",usb:" + mUsb + ",period:" + mPeriod);
                                    break;
                                default:
                                    break;
                            }
                            break;

                        default:
                            break;
                    }
                    // A NumberFormatException from a sampleConfig child ends the whole parse here,
                    // leaving the entries read so far and skipping the hand-off below.
                    event = parser.next();
                }
                // Runs only after the whole document is read, so a failed parse leaves
                // SecurityEventLoader with its earlier list.
                SecurityEventLoader.getInstance().setAccessibilityList(mAccessibilityList);
            }
        } catch (Exception e) {
            LogUtil.error(TAG, "parseConfigXml error: " + e.getMessage());
        }
    }

    private static void parseWhitelist(XmlPullParser parser)
            throws IOException, XmlPullParserException {
        int event;
        // Stops at the first end tag that isn't consumed by nextText; for a section holding two
        // package elements, each nextText eats its own end tag and the section's end tag stops the
        // loop.
        while ((event = parser.next()) != XmlPullParser.END_TAG) {
            if (event == XmlPullParser.START_TAG && Objects.equals(parser.getName(), "package")) {
                String pkgName = parser.nextText();
                mAccessibilityList.add(pkgName);
            }
        }
    }

    private static void parseSampleConfig(XmlPullParser parser)
            throws IOException, XmlPullParserException {
        int event;
        while ((event = parser.next()) != XmlPullParser.END_TAG) {
            if (event == XmlPullParser.START_TAG) {
                switch (parser.getName()) {
                    case "available":
                        mAvailable = Boolean.parseBoolean(parser.nextText());
                        break;
                    case "speed":
                        int parsedSpeed = Integer.parseInt(parser.nextText());
                        // Values outside 1 to 999 are ignored, leaving the 0 set at the start of
                        // the parse.
                        if (parsedSpeed > 0 && parsedSpeed < 1000) {
                            mSpeed = parsedSpeed;
                        }
                        break;
                    case "period":
                        int parsedPeriod = Integer.parseInt(parser.nextText());
                        if (parsedPeriod > 0 && parsedPeriod < 600) {
                            mPeriod = parsedPeriod;
                        }
                        break;
                    case "usb":
                        String usbModeName = parser.nextText();
                        try {
                            // Matching is case-insensitive: "lenient" becomes LENIENT and is
                            // stored as "Lenient"; an unknown name stores "Strict".
                            mUsb = UsbMode.valueOf(usbModeName.toUpperCase()).toString();
                        } catch (Exception e) {
                            mUsb = UsbMode.STRICT.toString();
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    }

    private static void parseSampleInfo(XmlPullParser parser) {
        String pkgName = parser.getAttributeValue(null, "pkg");
        // Samples without a pkg attribute are dropped; duplicates of a package are all kept in
        // document order.
        if (TextUtils.isEmpty(pkgName)) {
            return;
        }

        String dataCount = getAttributeOrZero(parser, "data_count");
        String reverseCount = getAttributeOrZero(parser, "reverse_count");
        String attestationDays = getAttributeOrZero(parser, "attestation_days");
        String sessionDays = getAttributeOrZero(parser, "session_days");
        String authCodeDays = getAttributeOrZero(parser, "authcode_days");
        String attestationCount = getAttributeOrZero(parser, "attestation_count");

        SampleRecord sampleRecord = new SampleRecord(pkgName, dataCount, reverseCount, attestationDays,
                sessionDays, authCodeDays, attestationCount);
        mSampleConfig.add(sampleRecord);

    }

    private static String getAttributeOrZero(XmlPullParser parser, String name) {
        String value = parser.getAttributeValue(null, name);
        // A missing attribute gives null and an empty one gives "", and both become "0".
        if (TextUtils.isEmpty(value)) {
            value = "0";
        }
        return value;
    }

    public static String todayDate() {
        Calendar calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR);
        // Calendar months count from zero, so one is added; the format pads the result to four,
        // two and two digits.
        int month = calendar.get(Calendar.MONTH) + 1;
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        return String.format("%04d-%02d-%02d", year, month, day);
    }

    private void readLocalConfig(Context context) {
        try (Reader reader = new BufferedReader(new InputStreamReader(
                Files.newInputStream(context.getFileStreamPath("local_sample_app_filter.xml").toPath()),
                StandardCharsets.UTF_8))) {
            LogUtil.debug(TAG, "read rus from data");
            // parseConfig catches its own errors, so the raw-resource fallback below runs only
            // when the file can't be opened, not when its content is bad.
            parseConfig(reader);
        } catch (Exception e) {
            LogUtil.error(TAG, "readConfigFromLocal data failed " + e.getMessage());
            try (InputStream inputStream = context.getResources().openRawResource(R$raw.sample_app_filter);
                 BufferedReader bufferedReader = new BufferedReader(
                         new InputStreamReader(inputStream, StandardCharsets.UTF_8))
            ) {
                LogUtil.debug(TAG, "read rus from assets");
                parseConfig(bufferedReader);
            } catch (Exception assetsError) {
                LogUtil.error(TAG, "readConfigFromLocal assets failed " + assetsError.getMessage());
            }
        }
    }

    public String toAssociateJson() {
        // No samples means an empty string, even if period or available were set.
        if (mSampleConfig.isEmpty()) {
            return "";
        }

        try {
            Gson gson = new Gson();
            JsonObject jsonRoot = new JsonObject();
            List<JsonObject> associateList = new ArrayList<>();

            for (SampleRecord record : mSampleConfig) {
                // Every value is written as a string, as stored in the record.
                if (record != null && !TextUtils.isEmpty(record.getPkgName())) {
                    JsonObject jsonSample = new JsonObject();
                    jsonSample.addProperty("pkgName", record.getPkgName());
                    jsonSample.addProperty("data_count", record.getDataCount());
                    jsonSample.addProperty("reverse_count", record.getReverseCount());
                    jsonSample.addProperty("authcode_days", record.getAuthCodeDays());
                    jsonSample.addProperty("session_days", record.getSessionDays());
                    jsonSample.addProperty("attestation_days", record.getAttestationDays());
                    jsonSample.addProperty("attestation_count", record.getAttestationCount());
                    associateList.add(jsonSample);
                }
            }

            int period = mPeriod;
            // Same range as parseSampleConfig; for one sample "a" with period 0 and available true
            // the result is just an associates array holding that one object.
            if (period > 0 && period < 600) {
                jsonRoot.addProperty("period", period);
            }

            if (!associateList.isEmpty()) {
                jsonRoot.add("associates", gson.toJsonTree(associateList));
            }

            // Available is written only when false, so its absence means the default of true.
            if (!mAvailable) {
                jsonRoot.addProperty("available", Boolean.FALSE);
            }

            return gson.toJson(jsonRoot);
        } catch (Exception e) {
            LogUtil.error(TAG, "getAssociateList error: " + e.getMessage());
            return "";
        }
    }

    private static boolean matchesPackage(String pkgName, SampleRecord record) {
        // The record's package is never empty because parseSampleInfo drops such records.
        return record.getPkgName().equals(pkgName);
    }

    public boolean isInLocalConfig(String packageName) {
        LogUtil.debug(TAG,"checkLocalConfig pkgName:" + packageName);
        if (TextUtils.isEmpty(packageName)) {
            return false;
        }
        // True if any record matches; duplicates don't change the answer.
        return mSampleConfig.stream().anyMatch(record -> matchesPackage(packageName, record));
    }

    public boolean isAvailable() {
        // With no samples loaded the feature counts as available whatever mAvailable holds.
        if (mSampleConfig.isEmpty()) {
            return true;
        } else {
            return mAvailable;
        }
    }

    public void refreshDaily(Context context) {
        String savedDate = SharedPreferencesUtil.getRusDate(context);
        String currentDate = todayDate();
        LogUtil.info(TAG, "savedDate = " + savedDate + ",currentDate =" + currentDate);
        if (savedDate.isEmpty() || !savedDate.equalsIgnoreCase(currentDate)) {
            LogUtil.debug(TAG,"updateRusDaily start");
            // The date is saved before fetching, so a failed fetch isn't retried until the date
            // changes.
            SharedPreferencesUtil.putRusDate(context, currentDate);
            fetchRusConfig(context,false);
            TrackUtil.reportRecords(context);
        }
        // Always reparses the local file; on a day the fetch found a change, the config is parsed
        // twice.
        readLocalConfig(context);
    }

    public int getSpeed() {
        int speed = mSpeed;
        if (speed > 0 && speed < 1000) {
            return speed;
        } else {
            // Out-of-range or unset speed falls back to 333.
            return 333;
        }
    }

    public TransferHelper.UsbMode getUsbMode() {
        try {
            return UsbMode.valueOf(mUsb.toUpperCase());
        } catch (IllegalArgumentException e) {
            // Fallback for a stored text that doesn't name a constant; the parser itself only
            // stores constant display texts.
            return UsbMode.STRICT;
        }
    }

    public int getExpiredDays(String caller, boolean isSession) {
        // Defaults are 7 days for sessions and 30 for attestation.
        int expiredDays = isSession ? 7 : 30;
        if (TextUtils.isEmpty(caller)) {
            LogUtil.debug(TAG,"getExpiredDays caller null");
            return expiredDays;
        }

        if (mSampleConfig.isEmpty()) {
            LogUtil.debug(TAG,"getExpiredDays list empty");
            return expiredDays;
        } else {
            for (SampleRecord sampleRecord : mSampleConfig) {
                if (caller.equals(sampleRecord.pkgName)) {
                    String days = isSession ? sampleRecord.getSessionDays()
                            : sampleRecord.getAttestationDays();
                    try {
                        int result = Integer.parseInt(days);
                        // Only 1 to 364 is accepted; a "0" from a missing attribute or a
                        // non-numeric value moves on to the next record with the same package, and
                        // if none qualifies the default applies.
                        if (result > 0 && result < 365) {
                            LogUtil.debug(TAG,"getExpiredDays caller:" + caller + ",forSession:"
                                    + isSession + ",days:" + days);
                            return result;
                        }
                    } catch (Exception e) {
                    }

                }
            }
        }
        LogUtil.debug(TAG,"getExpiredDays not find:" + caller);
        return expiredDays;
    }


    public static TransferHelper getInstance() {
        if (instance == null) {
            synchronized (TransferHelper.class) {
                if (instance == null) {
                    // Only the instance is created here; the config stays empty until
                    // readLocalConfig or fetchRusConfig runs on some instance.
                    instance = new TransferHelper();
                }
            }
        }
        return instance;
    }

    /**
     * The constant names are upper case while toString gives the mixed-case text stored in mUsb,
     * so conversions go through toUpperCase and valueOf.
     */
    public enum UsbMode {
        STRICT("Strict"),
        LENIENT("Lenient"),
        OTHER("Other");

        private final String value;

        UsbMode(String value) {
            this.value = value;
        }

        @Override
        public String toString() {
            return value;
        }
    }
}
