/*
 * Gathers device security samples and stores each as a SampleInfo row in the sample database. The
 * samples cover ADB, SIM, USB, hook detection, property checks, permissions requested by risky
 * apps, recently updated apps, kernel-module events and syscall events. Each collect method is
 * independent: it fills in a data id, name, data type and string result, then inserts the row
 * through the DAO from the SampleDatabase singleton. The only shared state is the lazily created
 * singleton. RiskSampleDispatcher calls one method per data id, and the id each method writes
 * matches the case that calls it.
 */
package lordavo;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.oplus.datamap.storage.SampleDatabase;
import com.oplus.hardware.usb.OplusUsbManager;
import com.oplus.secstatuschecks.SecurityChecks;

import app.config.TransferHelper;
import app.prefs2.SharedPreferencesUtil;
import app.sample2.SampleInfo;
import db.sampleinfo.SampleInfoDao;
import securityguard.SecurityEventLoader;
import util.AppContextHolder;
import util.LogUtil;
import util.TimeUtil;

import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.json.JSONObject;

public class RiskInfoCollector {
    /**
     * Written once inside getInstance's synchronized block; volatile makes the second, unlocked
     * null check see a fully constructed object.
     */
    @SuppressLint({"StaticFieldLeak"})
    private static volatile RiskInfoCollector instance;

    /**
     * Hashes every signer certificate, in array order, into one SHA-256 digest and renders it with
     * toHex, giving 64 uppercase hex characters. A null array or any exception gives "", so the
     * caller's key ends in a bare "-". An empty array hashes no input but still yields 64
     * characters.
     */
    private String computeDigest(Signature[] signatures) {
        if (signatures == null) {
            LogUtil.error("SampleInternal", "getDigest null");
            return "";
        }
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            for (Signature signature : signatures) {
                digest.update(signature.toByteArray());
            }
            return toHex(digest.digest());
        } catch (Exception e) {
            LogUtil.error("SampleInternal", "getDigest error " + e.getMessage());
            return "";
        }
    }

    /**
     * Double-checked locking: the lock is taken only while instance is still null, and the inner
     * check stops two racing threads from each creating one.
     */
    public static RiskInfoCollector getInstance() {
        if (instance == null) {
            synchronized (RiskInfoCollector.class) {
                if (instance == null) {
                    instance = new RiskInfoCollector();
                }
            }
        }
        return instance;
    }

    /**
     * Shared sink for collectRecentAppRisk, so the empty case and the filled case both write a row
     * under id 4004. Unlike the other collectors, it sets no timestamp.
     */
    private void saveRecentAppRisk(String result) {
        LogUtil.info("SampleInternal", "prepareSampleInfo with " + result);
        SampleInfo item = new SampleInfo();
        item.setDataId(4004);
        item.setName("RecentAppRisk");
        item.setDataType(4);
        item.setResult(result);
        SampleDatabase.getInstance(AppContextHolder.getContext()).getSampleDao().insert(item);
    }

    /**
     * Masking with 255 turns a signed byte into 0..255 before formatting, so each byte is exactly
     * two digits. For example, byte -1 becomes "FF" and byte 10 becomes "0A". A null or empty
     * array returns "".
     */
    private String toHex(byte[] array) {
        if (array == null || array.length == 0) {
            LogUtil.error("SampleInternal", "toHex data null");
            return "";
        }
        StringBuilder builder = new StringBuilder();
        for (byte value : array) {
            builder.append(String.format("%02X", value & 255));
        }
        return builder.toString();
    }

    /**
     * Encodes both ADB settings in one digit: "1" when both are on, "2" when only USB ADB is on,
     * "3" when only wireless ADB is on, and "0" when neither is.
     */
    public void collectAdbRisk() {
        int adbEnabled = 0;
        LogUtil.debug("SampleInternal", "parseAdbRiskInfo");
        SampleInfoDao dao = SampleDatabase.getInstance(AppContextHolder.getContext()).getSampleDao();
        SampleInfo adbInfo = new SampleInfo();
        adbInfo.setDataId(1006);
        adbInfo.setName("AdbMode");
        adbInfo.setDataType(1);
        adbInfo.setTimeStamp(System.currentTimeMillis());

        int adbWirelessEnabled = 0;
        // If ADB_ENABLED is missing, the exception skips the wireless read and both values stay 0,
        // giving "0". If only the wireless key is missing, adbEnabled keeps the value it already
        // read.
        try {
            adbEnabled = Settings.Global.getInt(AppContextHolder.getContext().getContentResolver(), Settings.Global.ADB_ENABLED);
            adbWirelessEnabled = Settings.Global.getInt(AppContextHolder.getContext().getContentResolver(), "adb_wifi_enabled");
        } catch (Settings.SettingNotFoundException e) {
            LogUtil.error("SampleInternal", "parseAdbRiskInfo error " + e.getMessage());
        }
        LogUtil.verbose("SampleInternal", "parseAdbRiskInfo: adbStatus=" + adbEnabled + ", wifiStatus=" + adbWirelessEnabled);

        // The both-on case must be tested first, because the single-flag branches below would
        // otherwise swallow it.
        if (adbEnabled == 1 && adbWirelessEnabled == 1) {
            LogUtil.verbose("SampleInternal", "parseAdbRiskInfo 1");
            adbInfo.setResult("1");
        } else if (adbEnabled == 1) {
            LogUtil.verbose("SampleInternal", "parseAdbRiskInfo 2");
            adbInfo.setResult("2");
        } else
            if (adbWirelessEnabled == 1) {
                LogUtil.verbose("SampleInternal", "parseAdbRiskInfo 3");
                adbInfo.setResult("3");
            } else {
                LogUtil.verbose("SampleInternal", "parseAdbRiskInfo 0");
                adbInfo.setResult("0");
            }
        dao.insert(adbInfo);
    }

    /**
     * Key mapper for the Collectors.toMap call in collectSuspiciousPermissionRisk; the permission
     * string is its own key.
     */
    private static String identityKey(String permission) {
        return permission;
    }

    /**
     * Value mapper for the same toMap call, so every watched permission starts at count 0 and
     * appears in the JSON even when no app requests it.
     */
    private static Integer zeroValue(String permission) {
        return 0;
    }

    /**
     * Stores how many entries in the hook report JSON are true. For example,
     * {"a":true,"b":false,"c":true} is stored as "2". A non-boolean value, malformed JSON, or a
     * missing SecurityChecks class or method all land in the catch block and store "0".
     */
    public void collectHookRisk() {
        LogUtil.debug("SampleInternal", "parseHookRiskInfo");
        SampleInfoDao dao = SampleDatabase.getInstance(AppContextHolder.getContext()).getSampleDao();
        SampleInfo hookInfo = new SampleInfo();
        hookInfo.setDataId(1009);
        hookInfo.setName("HookRisk");
        hookInfo.setDataType(1);
        hookInfo.setTimeStamp(System.currentTimeMillis());
        try {
            String result = SecurityChecks.detectHookerReport();
            LogUtil.debug("SampleInternal", "hook result " + result);
            JSONObject json = new JSONObject(result);
            Iterator<String> it = json.keys();
            int hookNum = 0;
            while (it.hasNext()) {
                if (json.getBoolean(it.next())) {
                    hookNum++;
                }
            }
            // A count above 3 is treated as invalid and stored as 0, so 4 true entries record "0"
            // rather than "4".
            if (hookNum > 3) {
                LogUtil.error("SampleInternal", "hook count wrong");
                hookNum = 0;
            }
            hookInfo.setResult(String.valueOf(hookNum));
        } catch (NoSuchMethodError | Exception | NoClassDefFoundError e) {
            LogUtil.error("SampleInternal", "parseHookRiskInfo error " + e.getMessage());
            hookInfo.setResult("0");
        }
        dao.insert(hookInfo);
    }

    /**
     * Stores "true" when the loader holds at least one kernel-module security event, and "false"
     * otherwise. No timestamp is set.
     */
    public void collectKoRisk() {
        boolean empty = SecurityEventLoader.getInstance().getKoSecurityEvents().isEmpty();
        LogUtil.info("SampleInternal", "parseKoRiskInfo with " + empty);
        SampleInfo item = new SampleInfo();
        item.setDataId(5001);
        item.setName("KoRisk");
        item.setDataType(5);
        item.setResult(String.valueOf(!empty));
        SampleDatabase.getInstance(AppContextHolder.getContext()).getSampleDao().insert(item);
    }

    /**
     * Builds a JSON object that maps "package-signerDigest" to the install-time risk level from
     * TimeUtil, for example {"pkg-3FA9…":2}. A package whose lookup throws, or whose risk level is
     * -1, is left out. When no package survives, or the recent list is null or empty, "" is stored
     * instead.
     */
    public void collectRecentAppRisk() {
        LogUtil.debug("SampleInternal", "parseRecentAppRiskInfo startSample ");
        List<String> recentApps = SecurityEventLoader.getInstance().getRecentApps();
        if (recentApps == null || recentApps.isEmpty()) {
            LogUtil.debug("SampleInternal", "initAppMap:mRecentAppList empty!");
            saveRecentAppRisk("");
            return;
        }
        Map<String, Integer> appRiskMap = new HashMap<>();
        for (String pkg : recentApps) {
            try {
                PackageInfo pi = AppContextHolder.getContext().getPackageManager().getPackageInfo(pkg, PackageManager.GET_SIGNING_CERTIFICATES);
                if (pi == null) {
                    LogUtil.warn("SampleInternal", "packageInfo is null");
                } else {
                    int risk = TimeUtil.getRiskByInstallTime(pi.lastUpdateTime);
                    if (risk == -1) {
                        LogUtil.warn("SampleInternal", pkg + ",initAppMap wrong time-level.");
                    } else {
                        // Without signing info, the bare package name is the key, so keys in one
                        // result can have either shape.
                        SigningInfo signingInfo = pi.signingInfo;
                        if (signingInfo == null) {
                            LogUtil.warn("SampleInternal", "signingInfo null");
                            appRiskMap.put(pkg, risk);
                        } else {
                            appRiskMap.put(pkg + "-" + computeDigest(signingInfo.getApkContentsSigners()), risk);
                        }
                    }
                }
            } catch (Exception e) {
                LogUtil.error("SampleInternal", "initAppMap error:" + e.getMessage());
            }
        }
        if (!appRiskMap.isEmpty()) {
            saveRecentAppRisk(new JSONObject(appRiskMap).toString());
        } else {
            saveRecentAppRisk("");
        }
    }

    /**
     * Stores the return value of checkProperties as "true" or "false". If the call throws, or the
     * class or method is absent, the value stays at its default and "true" is stored.
     * SampleResultInfo.isRiskResult counts only "false" as a risk for id 1010.
     */
    public void collectSecureRisk() {
        SampleInfoDao dao = SampleDatabase.getInstance(AppContextHolder.getContext()).getSampleDao();
        SampleInfo secureInfo = new SampleInfo();
        secureInfo.setDataId(1010);
        secureInfo.setName("SecureRisk");
        secureInfo.setDataType(1);
        secureInfo.setTimeStamp(System.currentTimeMillis());
        boolean hasRisk = true;
        try {
            hasRisk = SecurityChecks.checkProperties();
            LogUtil.debug("SampleInternal", "parseSecureRiskInfo " + hasRisk);
        } catch (NoSuchMethodError | NoClassDefFoundError | Exception e) {
            LogUtil.error("SampleInternal", "parseSecureRiskInfo error " + e.getMessage());
        }
        secureInfo.setResult(String.valueOf(hasRisk));
        dao.insert(secureInfo);
    }

    /**
     * Stores "1" when there are no modem slots, when any slot is ready with airplane mode
     * off, or on any error. Otherwise it stores "2".
     */
    public void collectSimRisk() {
        LogUtil.debug("SampleInternal", "parseSimRiskInfo");
        SampleInfoDao dao = SampleDatabase.getInstance(AppContextHolder.getContext()).getSampleDao();
        SampleInfo simInfo = new SampleInfo();
        simInfo.setDataId(1007);
        simInfo.setName("SimCardStatus");
        simInfo.setDataType(1);
        simInfo.setTimeStamp(System.currentTimeMillis());

        try {
            // Any exception here, such as a null TelephonyManager, falls to the catch block, which
            // records "1".
            TelephonyManager manager = (TelephonyManager) AppContextHolder.getContext().getSystemService(Context.TELEPHONY_SERVICE);
            int slotCount = manager.getActiveModemCount();
            if (slotCount == 0) {
                LogUtil.warn("SampleInternal", "parseSimRiskInfo with wrong slot");
                simInfo.setResult("1");
                dao.insert(simInfo);
                return;
            }

            // Slots are scanned in index order, and the first ready slot with airplane mode off
            // ends the method. For example, with two slots where slot 0 is absent and slot 1 is
            // ready with airplane mode off, "1" is stored. With both slots ready and airplane mode
            // on, the loop finishes and "2" is stored.
            for (int index = 0; index < slotCount; index++) {
                int simState = manager.getSimState(index);
                LogUtil.verbose("SampleInternal", "parseSimRiskInfo " + index + " slot, simState is " + simState);
                if (simState == TelephonyManager.SIM_STATE_READY) {
                    // The default of 0 means a missing airplane-mode setting counts as off.
                    if (Settings.Global.getInt(AppContextHolder.getContext().getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) == 0) {
                        LogUtil.warn("SampleInternal", "parseSimRiskInfo sim ready");
                        simInfo.setResult("1");
                        dao.insert(simInfo);
                        return;
                    } else {
                        LogUtil.warn("SampleInternal", "parseSimRiskInfo ready but airplane mode on");
                    }
                }
            }
            LogUtil.warn("SampleInternal", "parseSimRiskInfo with no sim ready");
            simInfo.setResult("2");
            dao.insert(simInfo);
        } catch (Exception e) {
            LogUtil.error("SampleInternal", "parseSimRiskInfo error :" + e.getMessage());
            LogUtil.warn("SampleInternal", "parseSimRiskInfo default");
            simInfo.setResult("1");
            dao.insert(simInfo);
        }
    }

    /**
     * For each app from getRiskApps, counts which of the seven watched permissions it requests,
     * and stores a JSON object mapping each permission to its count. For example, if two apps
     * request READ_SMS and one requests READ_CONTACTS, the result has READ_SMS 2, READ_CONTACTS 1
     * and the other five at 0. An app whose package lookup throws is skipped.
     */
    public void collectSuspiciousPermissionRisk() {
        LogUtil.debug("SampleInternal", "parseSuspiciousPermissionInfo");
        List<String> apps = SecurityEventLoader.getInstance().getRiskApps();
        List<String> permissions = Arrays.asList(Manifest.permission.READ_SMS, Manifest.permission.READ_CALL_LOG, Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.SYSTEM_ALERT_WINDOW, Manifest.permission.BIND_NOTIFICATION_LISTENER_SERVICE);
        SampleInfoDao dao = SampleDatabase.getInstance(AppContextHolder.getContext()).getSampleDao();
        SampleInfo suspiciousInfo = new SampleInfo();
        suspiciousInfo.setDataId(4003);
        suspiciousInfo.setName("SuspiciousPermission");
        suspiciousInfo.setDataType(4);
        suspiciousInfo.setTimeStamp(System.currentTimeMillis());

        // toMap throws on duplicate keys, so the watched permission list must stay free of
        // duplicates.
        Map<String, Integer> permissionCounts = permissions.stream().collect(Collectors.toMap(permission -> RiskInfoCollector.identityKey(permission), permission -> RiskInfoCollector.zeroValue(permission)));
        PackageManager manager = AppContextHolder.getContext().getPackageManager();
        for (String app : apps) {
            try {
                LogUtil.debug("SampleInternal", "risk app name: " + app);
                String[] requested = manager.getPackageInfo(app, PackageManager.GET_PERMISSIONS).requestedPermissions;
                if (requested != null) {
                    for (String permission : requested) {
                        if (permissions.contains(permission)) {
                            LogUtil.debug("SampleInternal", "has permission: " + permission);
                            Integer count = permissionCounts.get(permission);
                            if (count != null) {
                                permissionCounts.put(permission, count + 1);
                            }
                        }
                    }
                }
            } catch (Exception e) {
                LogUtil.error("SampleInternal", "start sample error: " + e.getMessage());
            }
        }
        suspiciousInfo.setResult(new JSONObject(permissionCounts).toString());
        dao.insert(suspiciousInfo);
    }

    /**
     * Stores whether the loader reports any syscall events, as "true" or "false", under id 5002.
     */
    public void collectSyscallRisk() {
        boolean value = SecurityEventLoader.getInstance().hasSyscallEvents();
        LogUtil.info("SampleInternal", "parseSysCallRiskInfo with " + value);
        SampleInfo item = new SampleInfo();
        item.setDataId(5002);
        item.setName("SyscallRisk");
        item.setDataType(5);
        item.setResult(String.valueOf(value));
        SampleDatabase.getInstance(AppContextHolder.getContext()).getSampleDao().insert(item);
    }

    /**
     * Derives a USB risk digit. "0" means nothing connected, an unrecognised mode or any error.
     * "1" means there is no host status but the device-role status reports connected. "2" means a
     * host connection that is not HID, or Audio+HID under LENIENT mode. "3" means a host
     * connection with HID. When a host status string is present, the device status is ignored.
     */
    public void collectUsbRisk() {
        LogUtil.debug("SampleInternal", "parseUsbRiskInfo");
        SampleInfoDao dao = SampleDatabase.getInstance(AppContextHolder.getContext()).getSampleDao();
        SampleInfo usbInfo = new SampleInfo();
        usbInfo.setDataId(1008);
        usbInfo.setName("USBStatus");
        usbInfo.setDataType(1);
        usbInfo.setTimeStamp(System.currentTimeMillis());
        // The mode is read outside the try block, so a failure here is not caught by the handler
        // below.
        TransferHelper.UsbMode mode = TransferHelper.getInstance().getUsbMode();
        int risk = 0;
        try {
            String deviceStr = OplusUsbManager.getInstance().getUsbStatus(0);
            String hostStr = OplusUsbManager.getInstance().getUsbStatus(1);
            LogUtil.debug("SampleInternal", "deviceStr:" + deviceStr);
            LogUtil.debug("SampleInternal", "hostStr:" + hostStr);
            if (hostStr == null || hostStr.isEmpty()) {
                // getBoolean throws when "status" is missing or not boolean; the catch block then
                // leaves risk at 0.
                if (deviceStr != null && !deviceStr.isEmpty() && new JSONObject(deviceStr).getBoolean("status")) {
                    // connected in device mode only
                    risk = 1;
                }
            } else {
                JSONObject hostJson = new JSONObject(hostStr);
                if (hostJson.getBoolean("status")) {
                    String type = hostJson.getString("type");
                    boolean isAudio = false;
                    // Only the exact strings "Audio,HID" and "HID,Audio" count as audio. Under
                    // LENIENT, "Audio,HID" gives 2 but "HID" gives 3. Under STRICT, both give 3,
                    // and "Audio" gives 2 in either mode.
                    if (type.equals("Audio,HID") || type.equals("HID,Audio")) {
                        isAudio = true;
                    }
                    boolean isHid = type.contains("HID");
                    if (mode == TransferHelper.UsbMode.LENIENT) {
                        if (isAudio) {
                            LogUtil.debug("SampleInternal", "parseUsbRiskInfo audio with hid");

                            risk = 2;
                        } else if (!isHid) {
                            risk = 2;
                        } else {
                            risk = 3;
                        }
                    } else if (mode == TransferHelper.UsbMode.STRICT) {
                        if (!isHid) {
                            risk = 2;
                        } else {
                            risk = 3;
                        }
                    }
                    // Every connected host is logged to preferences, keyed by the current
                    // millisecond. The value is the risk digit, the mode string and the type
                    // joined with no separator. This happens even when the mode matched neither
                    // branch and risk is 0.
                    SharedPreferencesUtil.putUsbInfo(AppContextHolder.getContext(), String.valueOf(System.currentTimeMillis()), risk + mode.toString() + type);
                }
            }
        } catch (NoSuchMethodError | Exception | NoClassDefFoundError e) {
            LogUtil.error("SampleInternal", "usb error " + e.getMessage());
        }
        usbInfo.setResult(String.valueOf(risk));
        dao.insert(usbInfo);
    }
}
