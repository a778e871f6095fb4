/*
 * Gathers device-integrity and hook-detection signals through static methods backed by a native
 * library, system properties, /proc and /sys files, and a system binder service reached by
 * reflection. init must run first: it seeds the expected property values, parses the XML resource
 * into named white and black lists plus two counts, and sets deviceType. checkProperties and
 * checkMountPartitions clear and refill their own result lists with "ordinal:detail" entries for
 * failures. detectHookerPackages and detectHookerReport first call refreshCache, which recomputes
 * the shared tampered flag at most once per interval. They query the service or run the detectors
 * only when that flag is set, and otherwise return default answers.
 */
package com.oplus.secstatuschecks;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.XmlResourceParser;
import android.os.IBinder;
import android.os.ServiceManager;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class SecurityChecks {
    /**
     * Measured in milliseconds, and compared against System.currentTimeMillis in refreshCache,
     * which reuses the previous tampered verdict inside this window.
     */
    private static final long MIN_CHECK_INTERVAL = 2000; // 缓存时间2秒
    /**
     * Reflective handle for the platform's SystemProperties.get(String, String), resolved on the
     * first getSystemProperty call and reused afterwards.
     */
    private static Method systemPropertyGetter = null;
    /**
     * Starting at zero means the first refreshCache call recomputes the verdict.
     */
    private static long lastCheckTime = 0;
    /**
     * Cached verdict read by both detect methods, set when the bootloader reports unlocked or any
     * environment check fails.
     */
    private static boolean tampered = false;

    static {
        // Loads the native library behind the two native methods; if loading fails, class
        // initialization fails and no member can be used.
        System.loadLibrary("secheck");
    }


    static int deviceType = 0; //0是phone， 1是pad
    /**
     * Property name to required value, seeded by init and walked by checkProperties.
     */
    static HashMap<String, String> expectedProps = new HashMap<>();
    /**
     * Filled by loadXmlData and keyed by each List element's first attribute; a later list with
     * the same name replaces the earlier one.
     */
    static HashMap<String, List<String>> whitelists = new HashMap<>();
    static HashMap<String, List<String>> blacklists = new HashMap<>();
    /**
     * Default counts, kept when the XML has no matching "other" entry or its value attribute
     * cannot be read as an int.
     */
    static int thirdPartyPackageNum = 5;
    static int sensorNum = 7;

    static boolean checkFlag = false;

    static String hashDigest = "425c3e713d5bae19b031bc8639c20c6a23e311a54647ba1824cbf45969a11ff4";

    /**
     * propertyResults and mountResults are each cleared at the start of their own check and then
     * hold one "ordinal:detail" string per failure.
     */
    static List<String> propertyResults = new ArrayList<>();
    static List<String> mountResults = new ArrayList<>();
    static List<String> scanResults = new ArrayList<>();
    static List<String> reportResults = new ArrayList<>();
    static List<String> otherResults = new ArrayList<>();
    static List<String> elfResults = new ArrayList<>();

    static String logTag = "SecurityChecks";
    static String resultKey = "result";
    static String falseSuffix = ":false";

    /**
     * Uses a substring match, so a value such as "tablet,nosdcard" also sets 1; nothing here
     * resets the field to 0.
     */
    public static void checkDeviceType() {
        try {
            String res = getSystemProperty("ro.build.characteristics", "");
            if (res.contains("tablet")) {
                deviceType = 1;
            }
        } catch (ClassNotFoundException | InvocationTargetException | NoSuchMethodException | IllegalAccessException e) {
            Log.e(logTag, "checkDeviceType: " + e.getClass().getSimpleName());
        }
    }

    /**
     * A class found by the current class loader counts as a hit; the second name is tried only
     * after the first lookup fails.
     */
    private static boolean hasLSPosedClasses() {
        try {
            Class.forName("org.lsposed.core.BuildConfig");
            return true;
        } catch (ClassNotFoundException e) {
            try {
                Class.forName("com.lsposed.hidden.api.Bridge");
                return true;
            } catch (ClassNotFoundException ex) {
                return false;
            }
        }
    }




    /**
     * Implemented natively; its result is the first of the four alternatives ORed in
     * isLSPosedDetected.
     */
    public static native boolean checkLSPosedMountInfo();


    /**
     * The stub class name is the binder's interface descriptor plus "$Stub". asInterface wraps the
     * binder, and checkPackagesMaps is then called with the package list and marker map. Returns
     * "" when the service is absent or any step throws.
     */
    private static String queryPackagesRemote(List<String> packageNameList, Map<String, List<String>> packageMap) {
        try {
            IBinder binder = ServiceManager.getService("security_permission");
            if (binder == null) {
                return "";
            }
            Class<?> stubClass =Class.forName(binder.getInterfaceDescriptor() + "$Stub");
            Method asInterface = stubClass.getDeclaredMethod("asInterface", IBinder.class);
            if (!asInterface.isAccessible()){
                asInterface.setAccessible(true);
            }
            Object iSecurityPermissionService = asInterface.invoke(null, binder);
            Method checkPackagesMaps = iSecurityPermissionService.getClass().getMethod("checkPackagesMaps", List.class, Map.class);
            if (!checkPackagesMaps.isAccessible()){
                checkPackagesMaps.setAccessible(true);
            }
            return (String) checkPackagesMaps.invoke(iSecurityPermissionService, packageNameList, packageMap);
        }catch (Exception e){
            Log.e(logTag, "checkPackagesMaps: " + e.getClass().getSimpleName());
        }

        return "";
    }

    /**
     * Each /proc/mounts line is "device mountpoint fstype options ...", so fields[1] is the mount
     * point and fields[3] the comma-separated options. Only four mount points are examined, and
     * each failing one adds an entry and makes the result false.
     */
    public static boolean checkMountPartitions() {
        mountResults.clear();
        boolean ret = true;

        try (InputStream is = new FileInputStream(new File("/proc/mounts")); BufferedReader br = new BufferedReader(new InputStreamReader(is));) {
            String line = br.readLine();
            while (line != null) {
                String[] fields = line.split(" ");
                switch (fields[1]) {
                    case "/vendor":
                    case "/system_ext": // ro
                        // Only the first two characters are compared. For example,
                        // "/dev/block/dm-1 /vendor ext4 ro,seclabel 0 0" passes, while options
                        // "rw,seclabel" add the PARTITION_RO entry "4:/vendor".
                        if (!TextUtils.equals(fields[3].substring(0, 2), "ro")) {
                            Log.e(logTag, "Not ro: " + fields[3]);
                            ret = false;
                            mountResults.add(CheckKind.PARTITION_RO.ordinal() + ":" + fields[1]);
                        }
                        break;
                    case "/data":
                    case "/data/user/0": // nosuid
                        // Passes when any single option equals "nosuid": "rw,nosuid,nodev" passes,
                        // while "rw,nodev" adds "5:/data".
                        if (Arrays.stream(fields[3].split(",")).noneMatch(it -> isNosuidOption(it))) {
                            Log.e(logTag, "checkPartition, no nosuid: " + fields[3]);
                            ret = false;
                            mountResults.add(CheckKind.PARTITION_NOSUID.ordinal() + ":" + fields[1]);
                        }
                        break;
                    default:
                        break;
                }
                line = br.readLine();
            }
        } catch (IOException e) {
            // An open or read failure adds one EXCEPTION entry; the return value then reflects
            // only the lines read before the failure.
            mountResults.add(CheckKind.EXCEPTION.ordinal() + ":" + e.getClass().getSimpleName());
        }

        return ret;
    }


    // so as to check a property
    public static boolean checkProperties() {
        // ret starts false and is set only after the whole loop, so a property lookup that throws
        // partway gives false even when earlier entries matched.
        propertyResults.clear();
        boolean ret = false;
        try {
            boolean checkRet = true;
            Iterator<Map.Entry<String, String>> iterator = expectedProps.entrySet().iterator();

            // The outer loop body runs once: the inner loop visits every entry and the break exits
            // with checkRet as the result.
            while (true) {
                while (iterator.hasNext()) {
                    Map.Entry<String, String> entry = iterator.next();
                    String checkKey = entry.getKey();
                    String actualValue = getSystemProperty(checkKey, "");
                    String expectedValue = entry.getValue();
                    // ro.debuggable is flagged only when present and different, so an empty value
                    // passes; for the other keys an empty value is a failure, for example
                    // ro.adb.secure "" adds "2:".
                    if (checkKey.equals("ro.debuggable")) {
                        if (actualValue != null && !actualValue.equals("") && !actualValue.equals(expectedValue)) {
                            checkRet = false;
                            // The property name becomes an enum constant by turning dots into
                            // underscores and upper-casing with Locale.US. For example,
                            // "ro.debuggable" maps to RO_DEBUGGABLE (ordinal 3) and gives "3:1"
                            // for value "1". A name with no matching constant makes valueOf throw
                            // IllegalArgumentException, which this catch does not cover.
                            String checkKeyInCapital = checkKey.replace(".", "_");
                            propertyResults.add(CheckKind.valueOf(checkKeyInCapital.toUpperCase(Locale.US)).ordinal() + ":" + actualValue);
                        }
                    } else if (actualValue == null || actualValue.equals("") || !actualValue.equals(expectedValue)) {
                        checkRet = false;
                        String checkKeyInCapital = checkKey.replace(".", "_");
                        propertyResults.add(CheckKind.valueOf(checkKeyInCapital.toUpperCase(Locale.US)).ordinal() + ":" + actualValue);
                    }
                }
                ret = checkRet;
                break;
            }
        } catch (ClassNotFoundException | NoSuchMethodException | InvocationTargetException | IllegalAccessException e) {
            propertyResults.add(CheckKind.EXCEPTION.ordinal() + ":" + e.getClass().getSimpleName());
        }
        return ret;
    }


    /**
     * ret starts true, so an unreadable file or an empty read counts as enforcing.
     */
    public static boolean isSelinuxEnforcing() {
        boolean ret = true;
        File file = new File("/sys/fs/selinux/enforce");
        try (FileInputStream fis = new FileInputStream(file)) {
            byte[] buff = new byte[64];
            // Reads up to 64 bytes but inspects only the first character; "0" means permissive.
            if (fis.read(buff) > 0 && (new String(buff)).charAt(0) == '0') {
                ret = false;
            }
        } catch (IOException e) {
            Log.d(logTag, "checkSepolicy: " + e.getClass().getSimpleName());
        }
        return ret;
    }

    private static void refreshCache(){
        // The verdict is recomputed only when more than MIN_CHECK_INTERVAL has passed.
        if (System.currentTimeMillis() - lastCheckTime > MIN_CHECK_INTERVAL){
            // Because the OR short-circuits, an unlocked device skips isEnvironmentInsecure, so
            // mountResults is not refreshed on that call.
            tampered = isDeviceUnlocked() || isEnvironmentInsecure();
            lastCheckTime = System.currentTimeMillis();
        }
    }

    /**
     * Implemented natively; called once per path returned by the service.
     */
    public static native boolean detectFridaViaScan(String maps);

    /**
     * Stops at the first path the native scan flags; an empty list, which also results from a
     * missing service or a failed call, gives false.
     */
    public static boolean isFridaDetected(){
        List<String> runningElfPaths = getRunningElfPaths();

        if (runningElfPaths.size() == 0){
            return false;
        }

        for (String maps: runningElfPaths) {
            if (detectFridaViaScan(maps)){
                return true;
            }
        }

        return false;
    }

    /**
     * A tampered device is sent to the service with a map from two framework keys to marker
     * strings. Otherwise the method answers locally, mapping every requested package to the string
     * "null": ["a.b"] gives {"a.b":"null"}.
     */
    public static String detectHookerPackages(List<String> packageNameList) {
        refreshCache();

        if (tampered){
            Map<String, List<String>> packageMap = new HashMap<>();
            List<String> frida = Arrays.asList("frida-agent", "LIBFRIDA");
            packageMap.put("frida", frida);
            List<String> xposed = Arrays.asList("libxposed", "XposedBridge");
            packageMap.put("xposed", xposed);

            return queryPackagesRemote(packageNameList, packageMap);
        }

        JSONObject object = new JSONObject();
        try {
            for (String pkg : packageNameList) {
                // Repeated package names collapse into one key.
                object.put(pkg, "null");
            }
        } catch (JSONException e) {
            Log.e(logTag, "detectHooker: " + e.getClass().getSimpleName());
        }
        return object.toString();
    }

    /**
     * When not tampered, all three keys are reported false without running any detector, so the
     * native and file checks run only on a device already judged tampered.
     */
    public static String detectHookerReport() {
        refreshCache();

        JSONObject object = new JSONObject();
        try {
            if (tampered) {
                object.put("LSPosed", isLSPosedDetected());
                object.put("frida", isFridaDetected());
                object.put("Xposed", isXposedDetected());
            }else {
                object.put("LSPosed", false);
                object.put("frida", false);
                object.put("Xposed", false);
            }
        } catch (JSONException e) {
            Log.e(logTag, "detectHooker: " + e.getClass().getSimpleName());
        }
        return object.toString();
    }

    public static boolean isLSPosedDetected(){
        // Evaluated left to right and stops at the first hit: the native mount check, then the two
        // module directories, then the class lookup.
        return checkLSPosedMountInfo() || isExistingDirectory("/data/adb/modules/lsposed") || isExistingDirectory("/data/adb/modules/zygisk_lsposed") || hasLSPosedClasses();
    }

    public static boolean isXposedDetected(){
        if (fileExists("/system/framework/XposedBridge.jar") || fileExists("/system/lib64/libxposed_art.so")
                || fileExists("/system/lib/libxposed_art.so") ){
            return true;
        }

        try {
            // Thrown and caught only to capture the current call stack; any frame from the named
            // package among the callers counts as a hit.
            throw new Exception("sec_check");
        }catch (Exception e){
            StackTraceElement[] elements = e.getStackTrace();

            for (StackTraceElement elt : elements){
                if (elt.getClassName().contains("de.robv.android.xposed")){
                    return true;
                }
            }
        }

        // Last resort: loading the bridge class by name through the current class loader.
        try {
            Class.forName("de.robv.android.xposed.XposedBridge");
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    /**
     * Uses the same reflective service lookup as queryPackagesRemote but calls the no-argument
     * getPartRunningElfPaths. Returns an empty list when the service is missing or any step
     * throws, and otherwise the service's list through an unchecked cast.
     */
    private static List<String> getRunningElfPaths() {
        List<String> runningElfPaths = new ArrayList<>();
        try {
            IBinder binder = ServiceManager.getService("security_permission");
            if (binder == null) {
                return runningElfPaths;
            }
            Class<?> stubClass =Class.forName(binder.getInterfaceDescriptor() + "$Stub");
            Method asInterface = stubClass.getDeclaredMethod("asInterface", IBinder.class);
            if (!asInterface.isAccessible()){
                asInterface.setAccessible(true);
            }
            Object iSecurityPermissionService = asInterface.invoke(null, binder);
            Method getPartRunningElfPaths = iSecurityPermissionService.getClass().getMethod("getPartRunningElfPaths");
            if (!getPartRunningElfPaths.isAccessible()){
                getPartRunningElfPaths.setAccessible(true);
            }
            return (List<String>) getPartRunningElfPaths.invoke(iSecurityPermissionService);
        } catch (Exception e) {
            Log.e(logTag, "getPartRunningElfPaths: " + e.getClass().getSimpleName());
        }
        return runningElfPaths;
    }


    @SuppressLint("PrivateApi")
    public static String getSystemProperty(String name, String defaultValue) throws ClassNotFoundException,
            InvocationTargetException, NoSuchMethodException, IllegalAccessException {
        // The lookup runs until it first succeeds. Exceptions propagate, and each caller in this
        // class catches them and falls back to a default.
        if (systemPropertyGetter == null) {
            Class systemPropertyClazz = Class.forName("android.os.SystemProperties");
            systemPropertyGetter = systemPropertyClazz.getMethod("get", String.class, String.class);
        }
        return (String) systemPropertyGetter.invoke(null, name, defaultValue);
    }


    /**
     * Seeds the three expected values, parses the XML resource, closes the parser, then sets
     * deviceType. Calling it again re-reads the XML into the same maps.
     */
    public static void init(Context context) {
        expectedProps.put("ro.boot.vbmeta.device_state", "locked");
        expectedProps.put("ro.adb.secure", "1");
        expectedProps.put("ro.debuggable", "0");

        // read configured file
        XmlResourceParser parser = context.getResources().getXml(R$xml.security_checks_list);
        loadXmlData(parser);
        parser.close();

        checkDeviceType();
    }




    private static boolean isAdbSecure() {
        try {
            String ret = getSystemProperty("ro.adb.secure", "");
            return "1".equals(ret);
        } catch (ClassNotFoundException | InvocationTargetException | NoSuchMethodException | IllegalAccessException e) {
            Log.e(logTag, "isAdbSecure: " + e.getClass().getSimpleName());
            return false;
        }
    }

    private static boolean isEnvironmentInsecure() {
        // Any one failing check marks the environment insecure, and evaluation stops at the first
        // failure, so later checks, including the mountResults refresh, may not run.
        return !isAdbSecure() || !isSelinuxEnforcing() || !checkMountPartitions();
    }

    private static boolean isDeviceUnlocked() {
        try {
            String res = getSystemProperty("ro.boot.vbmeta.device_state", "");
            // Only the exact value "unlocked" counts, so an empty value or a failed lookup is
            // treated as locked.
            return "unlocked".equals(res);
        } catch (ClassNotFoundException | InvocationTargetException | NoSuchMethodException | IllegalAccessException e) {
            Log.e(logTag, "isDeviceUnlocked: " + e.getClass().getSimpleName());
            return false;
        }
    }

    private static boolean fileExists(String path){
        return new File(path).exists();
    }

    private static boolean isExistingDirectory(String path){
        File file = new File(path);
        return file.exists() && file.isDirectory();
    }

    private static boolean isNosuidOption(String option){
        return TextUtils.equals(option, "nosuid");
    }




    /**
     * Walks the parser events once and keeps list state between events until a List end tag. Parse
     * or IO errors stop the walk but keep whatever was already stored.
     */
    public static void loadXmlData(XmlResourceParser parser) {
        try {
            String listName = "";
            String listType = "";
            List<String> listValues = new ArrayList<>();

            int eventType = parser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        if (parser.getName().equals("List")) {
                            // Attribute positions matter, not names: attribute 0 is the list name
                            // and attribute 1 the type.
                            listName = parser.getAttributeValue(0);
                            listType = parser.getAttributeValue(1);
                        } else if (parser.getName().equals("other")) {
                            String tag = parser.getAttributeValue(0);
                            if (tag.equals("ThirdPartyPackageNum")){
                                // The second attribute is read as an int, falling back to the
                                // given default.
                                thirdPartyPackageNum = parser.getAttributeIntValue(1, 5); //5 is default number
                            } else if (parser.getAttributeValue(0).equals("SensorNum")){
                                sensorNum = parser.getAttributeIntValue(1, 7); // 7 is default number
                            }
                        }
                        break;
                    case XmlPullParser.TEXT:
                        // Text seen before a List start is not discarded, so it joins the next
                        // List's values.
                        listValues.add(parser.getText());
                        break;
                    case XmlPullParser.END_TAG:
                        if (parser.getName().equals("List")) {
                            // A List with no name, no type or no text is dropped, but the state
                            // below is still reset. A type of "whitelist" goes to whitelists and
                            // any other type to blacklists; for example, a whitelist List named
                            // "x" containing "a" yields whitelists {x=[a]}.
                            if (!TextUtils.isEmpty(listName) && !TextUtils.isEmpty(listType) && !listValues.isEmpty()) {
                                if (listType.equals("whitelist")) {
                                    whitelists.put(listName, listValues);
                                } else {
                                    blacklists.put(listName, listValues);
                                }
                            }
                            // A fresh list is needed because the previous instance is now stored
                            // in a map.
                            listValues = new ArrayList<>();
                            listName = "";
                            listType = "";
                        }
                        break;
                }
                eventType = parser.next();
            }
        } catch (XmlPullParserException | IOException e) {
            Log.e(logTag, "loadXmlData: " + e.getClass().getSimpleName());
        }
    }

    // ordinals prefix the "<ordinal>:<value>" entries of the result lists
    public enum CheckKind {
        /**
         * EXCEPTION is 0 and each later constant counts up from it, so inserting or reordering
         * constants changes every reported code after that point.
         */
        EXCEPTION,
        RO_BOOT_VBMETA_DEVICE_STATE,
        RO_ADB_SECURE,
        RO_DEBUGGABLE,
        PARTITION_RO,
        PARTITION_NOSUID,
        HOSTS,
        PROXY,
        RO_BUILD_FALVOR,
        RO_PRODUCT_BOARD,
        RO_PRODUCT_BRAND,
        RO_BOARD_PLATFORM,
        RO_BUILD_PRODUCT,
        RO_HARDWARE,
        CAMERA_FLASH,
        RO_BUILD_TAGS,
        GSM_VERSION_BASEBAND,
        THIRD_PACKAGE_NUM,
        SENSOR_NUM,
        RO_PRODUCT_CPU_ABI,
        RO_BUILD_FINGERPRINT,
        RO_PRODUCT_DEVICE,
        RO_PRODUCT_MANUFACTURER,
        BOOT_CLASSPATH_OPLUS,
        TRACEPID,
        FRIDA,
        RTLD_DB_DLACTIVITY,
        DEBUGGER_CONNECTED,
        SECURITY_PATCH
    }
}
