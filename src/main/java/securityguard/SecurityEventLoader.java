/*
 * Collects security-related data for one process-wide instance: it reads kernel proc files,
 * queries content providers for listener events, security events and risk apps, lists recent
 * running tasks, and keeps an accessibility package list. The running app's package name picks the
 * provider, and getSecurityEvents and the domestic branch of getListenerEvents first check through
 * isProviderMissing that the provider's package declares the authority. Risk apps are filled only
 * by initRiskApps, so getRiskApps stays empty until that runs. Errors are logged and give empty or
 * partial lists, except that getListenerEvents returns null for an unknown package or missing
 * provider.
 */
package securityguard;

import android.app.ActivityManager;
import android.app.OplusActivityManager;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

import util.AppContextHolder;
import util.LogUtil;
import util.TimeUtil;

public class SecurityEventLoader {

    private static final String TAG = "SELoader";

    /**
     * Volatile so the double-checked locking in getInstance never hands another thread a
     * half-built instance.
     */
    private static volatile SecurityEventLoader instance = null;
    /**
     * Copy-on-write so readers can iterate while initRiskApps adds; getRiskApps returns this live
     * list itself, not a copy.
     */
    private final CopyOnWriteArrayList<String> riskApps = new CopyOnWriteArrayList<>();

    /**
     * Fallback returned by getAccessibilityList while no list has been set; Arrays.asList makes it
     * fixed-size, so callers cannot add or remove entries.
     */
    private static final List<String> defaultAccessibilityList = Arrays.asList(
            "com.android.systemui.accessibility.accessibilitymenu",
            "com.baidu.input_oppo",
            "com.coloros.accessibilityassistant",
            "com.coloros.codebook",
            "com.coloros.colordirectservice",
            "com.google.android.accessibility.switchaccess",
            "com.google.android.marvin.talkback",
            "com.heytap.quicksearchbox",
            "com.heytap.speechassist",
            "com.microsoft.appmanager",
            "com.oplus.ocar",
            "com.oplus.travelengine",
            "com.oplus.viewtalk",

            "andes.oplus.documentsreader",
            "com.coloros.filemanager",
            "com.oplus.exsystemservice"
    );

    /**
     * Starts empty; setAccessibilityList replaces it with the caller's own list object, so later
     * changes the caller makes to that list show through here.
     */
    private List<String> accessibilityList =new CopyOnWriteArrayList<>();





    /**
     * Plain holder whose field meaning depends on the source: getListenerEvents puts the "result"
     * column in identify and the timestamp in detail, while getSecurityEvents fills all four
     * strings from JSON keys of the same names.
     */
    public static class EventData {
        private int type;
        private String identify;
        private String detail;
        private String extend;
        private String appendix;

        public EventData(int type, String identify, String detail, String extend, String appendix) {
            this.type = type;
            this.identify = identify;
            this.detail = detail;
            this.extend = extend;
            this.appendix = appendix;
        }

        public String getDetail() {
            return detail;
        }

        public String getExtend() {
            return extend;
        }

        public String getIdentify() {
            return identify;
        }

        @Override
        public String toString() {
            return "EventData{" +
                    "type=" + type +
                    ", identify='" + identify + '\'' +
                    ", detail='" + detail + '\'' +
                    ", extend='" + extend + '\'' +
                    ", appendix='" + appendix + '\'' +
                    '}';
        }
    }

    /**
     * True only when the string parses as epoch millis more than 3 days old: 3*24*60*60*1000 =
     * 259,200,000 ms, which still fits in int arithmetic. A non-numeric or null string, or a
     * future time, gives false.
     */
    private boolean isExpired(String timeStamp) {
        boolean isExpired = false;
        try {
            long eventTime = Long.parseLong(timeStamp);
            long now = System.currentTimeMillis() ;
            if(now -eventTime > 3 * 24 * 60 * 60 *1000) {
                isExpired = true ;
            }
        }catch (Exception e) {
        }
        return isExpired;
    }



    /**
     * Double-checked locking: the unsynchronized check skips the lock once the instance exists,
     * and the second check stops two racing threads from each creating one.
     */
    public static SecurityEventLoader getInstance() {
        if (instance == null) {
            synchronized (SecurityEventLoader.class) {
                if (instance == null) {
                    instance = new SecurityEventLoader();
                }
            }
        }
        return instance;
    }

    /**
     * ContentProvider 包名校验，若异常，打印错误信息
     * @param executorPkg 检验的包名
     * @param authority ContentProvider Authority
     */
    private boolean isProviderMissing(String executorPkg, String authority) {
        // Returns false at the first provider whose authority contains the given text as a
        // substring; a package with no providers, or any exception such as an unknown package,
        // ends in true.
        PackageManager pm = AppContextHolder.getContext().getPackageManager();
        try {
            PackageInfo packageInfo = pm.getPackageInfo(executorPkg, PackageManager.GET_PROVIDERS);
            ProviderInfo[] providers = packageInfo.providers;
            if (providers != null) {
                for (ProviderInfo provider : providers) {
                    if (provider.authority.contains(authority)) {
                        return false;
                    }
                }
            }
            LogUtil.error(TAG, "ContentProviders not found: " + authority);
        } catch (Exception e) {
            LogUtil.error(TAG, "ContentProviders Package not found: " + executorPkg);
        }
        return true;
    }

    /**
     * Trims each line and drops blank ones; on any read error it logs and returns the lines
     * gathered so far, which may be none.
     */
    public static List<String> readProcLines(String procPath) {
        List<String> lines = new ArrayList<>();
        LogUtil.debug(TAG, "[Kernel_security]: in readProcFile, procPath = " + procPath);

        try (BufferedReader br = new BufferedReader(new FileReader(procPath))) {
            String line;
            while ((line = br.readLine()) != null) {
                line = line.trim();
                if (!line.isEmpty()) {
                    lines.add(line);
                }
            }
        } catch (Exception e) {
            LogUtil.error(TAG, "[Kernel_security]: Error reading " + procPath + ": " + e.getMessage());
        }
        return lines;
    }

    /**
     * An empty stored list counts as unset, so the default list is returned instead.
     */
    public List<String> getAccessibilityList() {
        if (accessibilityList.isEmpty()) {
            LogUtil.verbose(TAG, "getAccessibilityList empty,return default");
            return defaultAccessibilityList;
        }
        return accessibilityList;
    }

    /**
     * Copies into a new ArrayList to match the return type; an unreadable file gives an empty
     * list.
     */
    public ArrayList<String> getKoSecurityEvents() {
        List<String> events = readProcLines("/proc/inte_ko");
        LogUtil.debug(TAG, "getKoSecurityEvents: " + events);
        return new ArrayList<>(events);
    }

    /**
     * The eventId is sent as the only entry of the projection array rather than as a selection
     * argument.
     */
    public List<EventData> getListenerEvents(int eventId) {
        Uri uri;
        String execPkg = AppContextHolder.getContext().getPackageName();
        if (execPkg.equals("com.coloros.securityguard")) {
            LogUtil.verbose(TAG, "getListenerEvent domestic");
            if (isProviderMissing("com.oplus.deepthinker", "com.oplus.deepthinker.SampleListenerProvider")) {
                return null;
            }
            uri = Uri.parse("content://com.oplus.deepthinker.SampleListenerProvider");
        } else if (execPkg.equals("com.oplus.securityguard")) {
            LogUtil.verbose(TAG, "getListenerEvent export");
            uri = Uri.parse("content://com.oplus.securityguard.SampleListenerProvider");
        } else {
            LogUtil.verbose(TAG, "getListenerEvent error pkgName:" + execPkg);
            return null;
        }
        List<SecurityEventLoader.EventData> eventDataList = new ArrayList<>();
        try (Cursor cursor = AppContextHolder
                .getContext()
                .getContentResolver()
                .query(uri, new String[]{String.valueOf(eventId)},
                        null, null, null)) {
            // A null or empty cursor leaves the list empty, so this branch returns an empty list
            // rather than null.
            if (cursor != null && cursor.getCount() > 0) {
                 int count = 0 ;
                LogUtil.debug(TAG, "cursor count: " + cursor.getCount());
                while (cursor.moveToNext()) {

                    // The check runs before a row is read, so up to 101 rows are added: after the
                    // 101st add count is 101 and the next pass breaks.
                    if (count > 100) {
                        LogUtil.debug(TAG, "over 100 event, break.");
                        break;
                    }

                    // getColumnIndexOrThrow throws if a required column is absent; the catch below
                    // then returns the rows already added.
                    int typeId = cursor.getInt(cursor.getColumnIndexOrThrow("typeId"));
                    String timeStamp = Long.toString(cursor.getLong(cursor.getColumnIndexOrThrow("timeStamp")));
                    String result = cursor.getString(cursor.getColumnIndexOrThrow("result"));

                    // 使用 getColumnIndex 检查列是否存在，避免异常
                    String extend = null;
                    if (cursor.getColumnIndex("extend") != -1) {
                        extend = cursor.getString(cursor.getColumnIndexOrThrow("extend"));
                    }

                    // The result column becomes identify and the timestamp becomes detail;
                    // appendix is always null on this path.
                    SecurityEventLoader.EventData event = new SecurityEventLoader.EventData(typeId, result, timeStamp, extend, null);
                    eventDataList.add(event);
                    count++;

                    // Checked after adding, so the first row older than 72 hours is kept and ends
                    // the scan.
                    if (isExpired(timeStamp)) {
                        LogUtil.debug(TAG, "over 72h, break.");
                        break;
                    }
                }
            }
        } catch (Exception e) {
            LogUtil.error(TAG, "get deepthinker event cursor error," + e.getMessage());
        }
        LogUtil.verbose(TAG, eventId + " has eventList size " + eventDataList.size());
        return eventDataList;
    }

    public List<String> getRecentApps() {
        List<String> recentApps = new ArrayList<>();
        try {
            OplusActivityManager oplusActivityManager = new OplusActivityManager();
            // Asks for at most 10 tasks; the size trim below still caps the list at 10, using a
            // subList view of it.
            List<ActivityManager.RunningTaskInfo> runningTaskInfos = oplusActivityManager.getRunningTasks(10);
            for (ActivityManager.RunningTaskInfo runningTaskInfo : runningTaskInfos) {
                String pkgName = runningTaskInfo.baseActivity.getPackageName();
                LogUtil.debug(TAG, "getRecentAppList pkgName: " + pkgName);
                if (pkgName != null) {
                    recentApps.add(pkgName);
                }
            }
            if (recentApps.size() > 10) {
                recentApps = recentApps.subList(0, 10);
            }
        } catch (Exception e) {
            LogUtil.error(TAG, "getRecentApps error, " + e.getMessage());
        }

        return recentApps;
    }

    public List<String> getRiskApps() {
        return riskApps;
    }

    public List<EventData> getSecurityEvents(int eventId) {
        List<EventData> eventDataList = new ArrayList<>();
        String execPkg = AppContextHolder.getContext().getPackageName();
        // The export package skips the query and returns an empty list.
        if (Objects.equals(execPkg, "com.oplus.securityguard")) {
            LogUtil.debug(TAG, "getSecurityEvent export");
            return eventDataList;
        }
        // The provider is looked up in a different package than the authority's prefix; if it is
        // missing the result is again an empty list.
        if (isProviderMissing("com.coloros.securityguard", "com.oplus.securityguard.SecurityEventProvider")) {
            LogUtil.debug(TAG, "getSecurityEvent export");
            return eventDataList;
        }
        // Lower bound for eventTime in the selection, so the provider filters out older rows
        // itself.
        long threeDaysBefore = TimeUtil.stampBefore(System.currentTimeMillis(), 72, TimeUnit.HOURS);
        Uri uri = Uri.parse("content://com.oplus.securityguard.SecurityEventProvider/events");

        // The selection matches type to eventId and eventTime above the cutoff; "LIMIT 100" is
        // appended to the sort order, asking for at most 100 rows, newest first.
        try (Cursor cursor = AppContextHolder
                .getContext()
                .getContentResolver()
                .query(uri, null, "type=? AND eventTime>?",
                        new String[]{String.valueOf(eventId), String.valueOf(threeDaysBefore)}, "eventTime DESC LIMIT 100", null)) {
            if (cursor != null && cursor.getCount() > 0) {
                LogUtil.debug(TAG, "cursor.getCount(): " + cursor.getCount());

                while (cursor.moveToNext()) {
                    int typeId = cursor.getInt(cursor.getColumnIndexOrThrow("type"));
                    String initialInfo = cursor.getString(cursor.getColumnIndexOrThrow("initialData"));
                    // JSONObject.getString throws when any of the four keys is missing, and the
                    // catch then returns the rows added before that one.
                    JSONObject jsonObject = new JSONObject(initialInfo);
                    String detail, extend, identify, appendix;
                    identify = jsonObject.getString("identify");
                    extend = jsonObject.getString("extend");
                    detail = jsonObject.getString("detail");
                    appendix = jsonObject.getString("appendix");
                    eventDataList.add(new EventData(typeId, identify, detail, extend, appendix));

                    // Applies the 3-day test to detail, so the loop stops early only when detail
                    // holds epoch millis; any other detail never counts as expired.
                    if(isExpired (detail)) {
                        LogUtil.debug( TAG , "over 72h, break.");
                        break;
                    }
                }
            }
        } catch (Exception e) {
            LogUtil.error(TAG, "get securityguard error:" + e.getMessage());
        }
        return eventDataList;
    }

    /**
     * True when the file has at least one non-blank line; a read failure counts as no events.
     */
    public boolean hasSyscallEvents() {
        List<String> events = readProcLines("/proc/inte_systbl");
        LogUtil.debug(TAG, "getSyscallTblSecurityEvents: " + events);
        return !events.isEmpty();
    }

    /**
     * Unlike the event queries, this queries without checking the provider package first.
     */
    public void initRiskApps() {
        LogUtil.debug(TAG, "initRiskApp");

        Uri uri = Uri.parse("content://com.oplus.securityguard.SecurityEventProvider/riskApps");


        try (Cursor cursor = AppContextHolder
                .getContext()
                .getContentResolver()
                .query(uri, null, null, null, null)) {
            if (cursor != null && cursor.getCount() > 0) {
                LogUtil.debug(TAG, "initRiskApp.getCount(): " + cursor.getCount());
                int count = 0;
                // Looked up once before the loop; -1 means the column is absent.
                int packageNameIndex = cursor.getColumnIndex("packageName");

                // moveToNext runs before the count test, so at most 30 rows are read. Duplicates
                // still count toward the 30 even though addIfAbsent skips them.
                while (cursor.moveToNext() && count < 30) {
                    // 安全地获取列值
                    if (packageNameIndex != -1) {
                        String packageName = cursor.getString(packageNameIndex);
                        LogUtil.debug(TAG, "initRiskApp find:" + packageName);
                        // Entries are only ever added, never removed, so repeated calls keep
                        // earlier names.
                        riskApps.addIfAbsent(packageName);
                        count++;
                    } else {
                        LogUtil.error(TAG, "initRiskApp pkgName not found");
                    }
                }
            }else {
                LogUtil.verbose(TAG, "initRiskApp no risk");
            }
        } catch (Exception e) {
            LogUtil.error(TAG, "initRiskApp error:" + e.getMessage());
        }
    }


    public void setAccessibilityList(List<String> accessibilityList) {
        // Null or empty input is ignored with a warning, leaving the current list in place.
        if (accessibilityList != null && !accessibilityList.isEmpty()) {
            this.accessibilityList = accessibilityList;
        } else {
            LogUtil.warn(TAG,"setAccessibilityList failed");
        }
    }
}
