/*
 * Turns raw security event lists into stored samples and a JSON result per data id. dispatchDataId
 * routes an id to an update method. Most event-driven updates first call a handle method that
 * converts the list into one new SampleInfo and inserts it through the dao. They then read stored
 * samples back, either the latest or those after a 6- or 72-hour cut-off, choose one, and put the
 * JSON built by JsonUtil into the shared resultMap under that id. Ids without events only read the
 * latest stored sample. Screen control also reads the accessibility and screen share lists kept
 * from the latest dispatches of those ids, so the order of dispatches changes its outcome.
 */
package app.monitor;

import android.content.Context;
import android.text.TextUtils;

import com.oplus.datamap.storage.SampleDatabase;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.OptionalLong;
import java.util.Set;
import java.util.SortedMap;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

import db.sampleinfo.SampleInfoDao;

import app.sample2.SampleInfo;

import securityguard.SecurityEventLoader;
import util.JsonUtil;
import util.LogUtil;
import util.TimeUtil;

/**
 * Holds no lock, and the two remembered event lists are plain fields, so each instance is meant to
 * be driven from one thread at a time.
 */
public class DataProcessorInner {

    private static final String TAG = "PssDataProcessorInner";

    private final Context context;
    /**
     * Map supplied by the caller; each update writes exactly one entry keyed by its data id,
     * replacing any earlier entry for that id.
     */
    private final SortedMap<Integer, JSONObject> resultMap;
    /**
     * Both lists start empty, so joinRiskPackages returns null for them until ids 1002 and 1003
     * have been dispatched. They are then replaced by whatever list those dispatches pass in,
     * which may be null.
     */
    private List<SecurityEventLoader.EventData> accessibilityEvents = new ArrayList<>();
    private List<SecurityEventLoader.EventData> screenShareEvents = new ArrayList<>();

    private final SampleInfoDao dao;

    /**
     * The dao comes from the SampleDatabase singleton for this context; the result map is kept by
     * reference, not copied.
     */
    public DataProcessorInner(Context context, SortedMap<Integer, JSONObject> resultMap) {
        this.context = context;
        dao = SampleDatabase.getInstance(context).getSampleDao();
        this.resultMap = resultMap;
    }

    /**
     * 消息分发
     *
     * @param dataId    ：数据ID
     * @param eventList ：事件列表
     */
    public void dispatchDataId(int dataId, List<SecurityEventLoader.EventData> eventList) {

        LogUtil.debug(TAG, "process inner: " + dataId);
        // Case order has no effect; each id maps to exactly one update. Ids 1006 to 1010, 4003,
        // 4004, 5001 and 5002 ignore the event list and only report what is already stored.
        switch (dataId) {
            case 1003:
                updateScreenShare(eventList);
                break;
            case 1004:
                updateScreenControl(eventList);
                break;
            case 1001:
                updateCallForwarding(eventList);
                break;
            case 1002:
                updateAccessibility(eventList);
                break;
            case 1005:
                updateFloatWindow(eventList);
                break;
            case 1006:
                updateAdbMode();
                break;
            case 1007:
                updateSimCardStatus();
                break;
            case 1008:
                updateUsbStatus();
                break;
            case 1009:
                updateHookRisk();
                break;
            case 1010:
                updateSecureRisk();
                break;
            case 2001:
                updateSuspiciousCall(eventList);
                break;
            case 2002:
                updateDangerousLink(eventList);
                break;
            case 3001:
                updateMinorRecognition(eventList);
                break;
            case 4001:
                updateContactLeak(eventList);
                break;
            case 4002:
                updatePhotoLeak(eventList);
                break;
            case 4003:
                updateSuspiciousPermission();
                break;
            case 4004:
                updateRecentAppRisk();
                break;
            case 5001:
                updateKoRisk();
                break;
            case 5002:
                updateSyscallRisk();
                break;
            // Unknown ids are logged only; resultMap is left untouched for them.
            default:
                LogUtil.warn(TAG, "unsupported dataId, ignore." + dataId);
        }
    }

    /**
     * Remembers the list for later screen control checks, stores a fresh sample, then reports the
     * first "true" sample from the last 72 hours, or else the latest sample.
     */
    private void updateScreenShare(List<SecurityEventLoader.EventData> list) {
        // 屏幕共享风险
        this.screenShareEvents = list;
        handleScreenShareData(list);
        // Cut-off is 72 hours before now, as computed by TimeUtil.stampBefore.
        long timeStamp = TimeUtil.stampBefore(System.currentTimeMillis(), 72, TimeUnit.HOURS);
        List<SampleInfo> sampleInfoList = dao.queryByDataIdAfter(1003, timeStamp);
        SampleInfo sampleInfo;
        // The orElse argument is evaluated eagerly in Java, so getLatestByDataId runs even when a
        // "true" sample is found in the window.
        if (sampleInfoList == null || sampleInfoList.isEmpty()) {
            sampleInfo = dao.getLatestByDataId(1003);
        } else {
            // 找到所有 72 小时内的样本中优先找 true，找不到的话就用最新的 latest
            sampleInfo = sampleInfoList.stream().filter(x -> x.getResult().equals("true")).findFirst()
                    .orElse(dao.getLatestByDataId(1003));
        }

        String res;
        // A missing or "false" result is reported as "0"; anything else is reported as the period
        // TimeUtil.getStampPeriod derives from the sample's time stamp.
        if (sampleInfo.getResult() == null || sampleInfo.getResult().equals("false")) {
            res = "0";
        } else {
            res = String.valueOf(TimeUtil.getStampPeriod(sampleInfo.getTimeStamp()));
        }
        LogUtil.debug(TAG, "get info: " + sampleInfo + ", res: " + res);
        resultMap.put(1003, JsonUtil.buildSampleInfoJson(sampleInfo, res));
    }

    /**
     * Stores a fresh screen control sample first, so the window query below can see it, then
     * reports from the samples of the last 72 hours.
     */
    private void updateScreenControl(List<SecurityEventLoader.EventData> list) {
        // 屏幕操控风险
        handleScreenControlData(list);
        long timeStamp = TimeUtil.stampBefore(System.currentTimeMillis(), 72, TimeUnit.HOURS);
        List<SampleInfo> sampleInfoList = dao.queryByDataIdAfter(1004, timeStamp);
        SampleInfo sampleInfo;
        if (sampleInfoList == null || sampleInfoList.isEmpty()) {
            sampleInfo = dao.getLatestByDataId(1004);
        } else {
            // Unlike screen share, the pick is the first windowed sample with a non-zero time
            // stamp. Default samples are stamped 0, so they are skipped here.
            sampleInfo = sampleInfoList.stream().filter(s -> s.getTimeStamp() != 0).
                    findFirst().orElse(dao.getLatestByDataId(1004));
        }
        String res;
        // Same mapping as screen share: a null or "false" result gives "0", otherwise the period
        // from the time stamp.
        if (sampleInfo.getResult() == null || sampleInfo.getResult().equals("false")) {
            res = "0";
        } else {
            res = String.valueOf(TimeUtil.getStampPeriod(sampleInfo.getTimeStamp()));
        }
        LogUtil.debug(TAG, "get info: " + sampleInfo + ", res: " + res);
        resultMap.put(1004, JsonUtil.buildSampleInfoJson(sampleInfo, res));
    }

    /**
     * Reports the raw result of the latest stored sample, which is the one just inserted by
     * handleCallForwardingData unless the dao orders samples otherwise.
     */
    private void updateCallForwarding(List<SecurityEventLoader.EventData> list) {
        // 来电转移风险
        handleCallForwardingData(list);
        SampleInfo sampleInfo = dao.getLatestByDataId(1001);
        LogUtil.debug(TAG, "get info: " + sampleInfo + ", res: " + sampleInfo.getResult());
        resultMap.put(1001, JsonUtil.buildSampleInfoJson(sampleInfo, sampleInfo.getResult()));
    }

    /**
     * Remembers the list for screen control, stores a sample, then reports in one of two ways
     * depending on the running package.
     */
    private void updateAccessibility(List<SecurityEventLoader.EventData> eventList) {
        // 无障碍服务风险
        this.accessibilityEvents = eventList;
        handleAccessibilityData(eventList);

        // When running in the package with this hard-coded name, the report is a flag rather than
        // a period. A fresh sample carries the identity fields, and its value is "1" only when the
        // latest stored result is "true", otherwise "0".
        if (context.getPackageName().equals("com.oplus.securityguard")) {
            SampleInfo sampleInfo = new SampleInfo();
            sampleInfo.setDataId(1002);
            sampleInfo.setName("AccessibilityFunction");
            sampleInfo.setDataType(1);
            SampleInfo latestInfo = dao.getLatestByDataId(1002);
            int res = 0;
            if (latestInfo != null && latestInfo.getResult().equals("true")) {
                res = 1;
            }
            LogUtil.debug(TAG, "get info" + sampleInfo + ", res: " + res);
            resultMap.put(1002, JsonUtil.buildSampleInfoJson(sampleInfo, String.valueOf(res)));
            return;
        }

        // Elsewhere the logic is the same as screen control: the first sample in the 72-hour
        // window with a non-zero time stamp, or else the latest sample.
        long timeStamp = TimeUtil.stampBefore(System.currentTimeMillis(), 72, TimeUnit.HOURS);
        List<SampleInfo> sampleInfoList = dao.queryByDataIdAfter(1002, timeStamp);
        SampleInfo sampleInfo;
        if (sampleInfoList.isEmpty()) {
            sampleInfo = dao.getLatestByDataId(1002);
        } else {
            sampleInfo = sampleInfoList.stream().filter(s -> s.getTimeStamp() != 0).
                    findFirst().orElse(dao.getLatestByDataId(1002));
        }
        String hour;
        // A null or "false" result gives "0"; otherwise the period computed from the sample's time
        // stamp.
        if (sampleInfo.getResult() == null || sampleInfo.getResult().equals("false")) {
            hour = "0";
        } else {
            hour = String.valueOf(TimeUtil.getStampPeriod(sampleInfo.getTimeStamp()));
        }
        LogUtil.debug(TAG, "get info: " + sampleInfo + ", res: " + hour);
        resultMap.put(1002, JsonUtil.buildSampleInfoJson(sampleInfo, hour));
    }

    /**
     * Uses a 6-hour window and prefers the first "true" sample in it, falling back to the latest
     * stored sample.
     */
    private void updateFloatWindow(List<SecurityEventLoader.EventData> eventList) {
        // 悬浮窗风险
        handleFloatWindowData(eventList);
        long timeStamp = TimeUtil.stampBefore(System.currentTimeMillis(), 6, TimeUnit.HOURS);
        List<SampleInfo> sampleInfoList = dao.queryByDataIdAfter(1005, timeStamp);
        // Unlike the other window picks, this uses orElse(null) and a separate null check, so the
        // latest-sample query only runs when no "true" sample is found.
        SampleInfo sampleInfo = sampleInfoList.stream().filter(x -> x.getResult().equals("true")).findFirst().orElse(null);
        if (sampleInfo == null) {
            sampleInfo = dao.getLatestByDataId(1005);
        }

        // The raw stored result, "true" or "false", is reported unchanged.
        String res = sampleInfo.getResult();
        LogUtil.debug(TAG, "get info: " + sampleInfo + ", res: " + res);
        resultMap.put(1005, JsonUtil.buildSampleInfoJson(sampleInfo, res));
    }

    /**
     * Latest-sample pattern shared by several ids: with nothing stored, both the sample and the
     * result passed to JsonUtil are null.
     */
    private void updateAdbMode() {
        SampleInfo sampleInfo = dao.getLatestByDataId(1006);
        String res = null;
        if (sampleInfo != null) {
            res = sampleInfo.getResult();
        }
        LogUtil.debug(TAG, "get info: " + sampleInfo + ", res: " + res);
        resultMap.put(1006, JsonUtil.buildSampleInfoJson(sampleInfo, res));
    }

    private void updateSimCardStatus() {
        SampleInfo sampleInfo = dao.getLatestByDataId(1007);
        String res = null;
        if (sampleInfo != null) {
            res = sampleInfo.getResult();
        }
        LogUtil.debug(TAG, "get info: " + sampleInfo + ", res: " + res);
        resultMap.put(1007, JsonUtil.buildSampleInfoJson(sampleInfo, res));
    }

    private void updateUsbStatus() {
        SampleInfo sampleInfo = dao.getLatestByDataId(1008);
        String res = null;
        if (sampleInfo != null) {
            res = sampleInfo.getResult();
        }
        LogUtil.debug(TAG, "get info: " + sampleInfo + ", res: " + res);
        resultMap.put(1008, JsonUtil.buildSampleInfoJson(sampleInfo, res));
    }

    private void updateHookRisk() {
        SampleInfo sampleInfo = dao.getLatestByDataId(1009);
        String res = null;
        if (sampleInfo != null) {
            res = sampleInfo.getResult();
        }
        LogUtil.debug(TAG, "get info: " + sampleInfo + ", res: " + res);
        resultMap.put(1009, JsonUtil.buildSampleInfoJson(sampleInfo, res));
    }

    private void updateSecureRisk() {
        SampleInfo sampleInfo = dao.getLatestByDataId(1010);
        String res = null;
        if (sampleInfo != null) {
            res = sampleInfo.getResult();
        }
        LogUtil.debug(TAG, "get info: " + sampleInfo + ", res: " + res);
        resultMap.put(1010, JsonUtil.buildSampleInfoJson(sampleInfo, res));
    }

    private void updateSuspiciousPermission() {
        SampleInfo sampleInfo = dao.getLatestByDataId(4003);
        String res = null;
        if (sampleInfo != null) {
            res = sampleInfo.getResult();
        }
        LogUtil.debug(TAG, "get info: " + sampleInfo + ", res: " + res);
        resultMap.put(4003, JsonUtil.buildSampleInfoJson(sampleInfo, res));
    }

    private void updateRecentAppRisk() {
        SampleInfo sampleInfo = dao.getLatestByDataId(4004);
        String res = null;
        if (sampleInfo != null) {
            res = sampleInfo.getResult();
        }
        LogUtil.debug(TAG, "get info: " + sampleInfo + ", res: " + res);
        resultMap.put(4004, JsonUtil.buildSampleInfoJson(sampleInfo, res));
    }

    /**
     * Stores a sample from the first event, then reports from the latest stored sample.
     */
    private void updateSuspiciousCall(List<SecurityEventLoader.EventData> list) {
        // 可疑来电
        handleSuspiciousCallData(list);
        SampleInfo sampleInfo = dao.getLatestByDataId(2001);
        // If nothing is stored, a fresh sample with only identity fields is used. Its null result
        // then maps to "0".
        if (sampleInfo == null) {
            sampleInfo = new SampleInfo();
            sampleInfo.setDataType(2);
            sampleInfo.setName("SuspiciousCall");
            sampleInfo.setDataId(2001);
        }

        String res;
        // A null or "false" result gives "0"; otherwise the period from the time stamp.
        if (sampleInfo.getResult() == null || sampleInfo.getResult().equals("false")) {
            res = "0";
        } else {
            res = String.valueOf(TimeUtil.getStampPeriod(sampleInfo.getTimeStamp()));
        }
        LogUtil.debug(TAG, "get info: " + sampleInfo + ", res: " + res);
        resultMap.put(2001, JsonUtil.buildSampleInfoJson(sampleInfo, res));
    }

    /**
     * Same flow as the suspicious call update, keyed on 2002.
     */
    private void updateDangerousLink(List<SecurityEventLoader.EventData> list) {
        // 危险链接
        handleDangerousLinkData(list);
        SampleInfo sampleInfo = dao.getLatestByDataId(2002);
        if (sampleInfo == null) {
            sampleInfo = new SampleInfo();
            sampleInfo.setDataType(2);
            sampleInfo.setName("DangerousLink");
            sampleInfo.setDataId(2002);
        }
        String res;
        if (sampleInfo.getResult() == null || sampleInfo.getResult().equals("false")) {
            res = "0";
        } else {
            res = String.valueOf(TimeUtil.getStampPeriod(sampleInfo.getTimeStamp()));
        }
        LogUtil.debug(TAG, "get info: " + sampleInfo + ", res: " + res);
        resultMap.put(2002, JsonUtil.buildSampleInfoJson(sampleInfo, res));
    }

    /**
     * Reports the stored result unchanged. For samples written by handleMinorRecognitionData that
     * result is "1", "2" or "3".
     */
    private void updateMinorRecognition(List<SecurityEventLoader.EventData> list) {
        // 未成年识别
        handleMinorRecognitionData(list);
        SampleInfo sampleInfo = dao.getLatestByDataId(3001);
        if (sampleInfo == null) {
            sampleInfo = new SampleInfo();
            sampleInfo.setDataType(3);
            sampleInfo.setName("MinorRecognition");
            sampleInfo.setDataId(3001);
        }

        // A fresh fallback sample has no result set, so the value passed to JsonUtil is whatever
        // SampleInfo returns for an unset result.
        String res = sampleInfo.getResult();
        LogUtil.debug(TAG, "get info: " + sampleInfo + ", res: " + res);
        resultMap.put(3001, JsonUtil.buildSampleInfoJson(sampleInfo, res));
    }

    /**
     * Stores a graded sample, then reports the most severe non-zero grade from the last 6 hours.
     */
    private void updateContactLeak(List<SecurityEventLoader.EventData> list) {
        // 通讯录泄露
        handleContactLeakData(list);
        long timeStamp = TimeUtil.stampBefore(System.currentTimeMillis(), 6, TimeUnit.HOURS);
        List<SampleInfo> sampleInfoList = dao.queryByDataIdAfter(4001, timeStamp);
        // Samples with result "0" are dropped; of the rest, the one with the smallest integer
        // result wins. For example, window results "2", "0", "1" give "1". If none remain,
        // orElseGet lazily loads the latest sample.
        SampleInfo sampleInfo = sampleInfoList.stream().filter(x -> !x.getResult().equals("0")).min(Comparator.comparingInt(x -> Integer.parseInt(x.getResult()))).orElseGet(this::loadDefaultContactLeak);
        // Reached only when the dao has no sample at all for 4001.
        if (sampleInfo == null) {
            sampleInfo = new SampleInfo();
            sampleInfo.setDataType(4);
            sampleInfo.setName("ContactLeak");
            sampleInfo.setDataId(4001);
        }
        String res = sampleInfo.getResult();
        LogUtil.debug(TAG, "get info: " + sampleInfo + ", res: " + res);
        resultMap.put(4001, JsonUtil.buildSampleInfoJson(sampleInfo, res));
    }

    /**
     * Reports on photo leak the same way contact leak reports, over a 6-hour window.
     */
    private void updatePhotoLeak(List<SecurityEventLoader.EventData> list) {
        // 照片泄露
        handlePhotoLeakData(list);
        long timeStamp = TimeUtil.stampBefore(System.currentTimeMillis(), 6, TimeUnit.HOURS);
        List<SampleInfo> sampleInfoList = dao.queryByDataIdAfter(4002, timeStamp);
        // Same selection as contact leak. Here the stored result is the extend number, which
        // handlePhotoLeakData has already parsed as an int.
        SampleInfo sampleInfo = sampleInfoList.stream().filter(x -> !x.getResult().equals("0")).min(Comparator.comparingInt(x -> Integer.parseInt(x.getResult()))).orElseGet(this::loadDefaultPhotoLeak);
        // Reached only when the dao has no sample at all for 4002.
        if (sampleInfo == null) {
            sampleInfo = new SampleInfo();
            sampleInfo.setDataType(4);
            sampleInfo.setName("PhotoLeak");
            sampleInfo.setDataId(4002);
        }
        String res = sampleInfo.getResult();
        LogUtil.debug(TAG, "get info: " + sampleInfo + ", res: " + res);
        resultMap.put(4002, JsonUtil.buildSampleInfoJson(sampleInfo, res));
    }

    /**
     * Same latest-sample pattern, keyed on 5001.
     */
    private void updateKoRisk() {
        SampleInfo sampleInfo = dao.getLatestByDataId(5001);
        String res = null;
        if (sampleInfo != null) {
            res = sampleInfo.getResult();
        }
        LogUtil.debug(TAG, "get info: " + sampleInfo + ", res: " + res);
        resultMap.put(5001, JsonUtil.buildSampleInfoJson(sampleInfo, res));
    }

    private void updateSyscallRisk() {
        SampleInfo sampleInfo = dao.getLatestByDataId(5002);
        String res = null;
        if (sampleInfo != null) {
            res = sampleInfo.getResult();
        }
        LogUtil.debug(TAG, "get info: " + sampleInfo + ", res: " + res);
        resultMap.put(5002, JsonUtil.buildSampleInfoJson(sampleInfo, res));
    }

    /**
     * Default for true/false ids: time stamp 0 and result "false".
     */
    private void setDefaultBoolValue(SampleInfo sampleInfo) {
        LogUtil.debug(TAG, "setDefaultBoolValue: " + sampleInfo);
        sampleInfo.setTimeStamp(0);
        sampleInfo.setResult("false");
    }

    /**
     * Default for integer-coded ids: time stamp 0 and result "0", which the leak updates filter
     * out when picking a sample.
     */
    private void setDefaultIntValue(SampleInfo sampleInfo) {
        LogUtil.debug(TAG, "setDefaultIntValue: " + sampleInfo);
        sampleInfo.setTimeStamp(0);
        sampleInfo.setResult("0");
    }

    /**
     * Default for minor recognition is "3", the same value a score at or below 0.2 produces.
     */
    private void setDefaultMinorValue(SampleInfo sampleInfo) {
        LogUtil.debug(TAG, "setDefaultMRValue: " + sampleInfo);
        sampleInfo.setTimeStamp(0);
        sampleInfo.setResult("3");
    }

    /**
     * Restamps the screen control sample to now when the joined accessibility package string
     * contains the joined screen share package string as a substring. For example, "a,b,c"
     * contains "b,c", but not "c,b".
     */
    private void updateScreenControlTimestamp(SampleInfo sampleInfo) {
        // 无障碍风险应用包含屏幕共享应用时，将屏幕操控样本的时间更新为当前时间
        String accessibilityApps = joinRiskPackages(this.accessibilityEvents);
        String screenShareApps = joinRiskPackages(this.screenShareEvents);
        if (screenShareApps != null && accessibilityApps != null && accessibilityApps.contains(screenShareApps)) {
            LogUtil.debug(TAG, "update SR sample time stamp");
            sampleInfo.setTimeStamp(System.currentTimeMillis());
        }
    }

    /**
     * Builds and inserts exactly one screen share sample per call, on every path.
     */
    private void handleScreenShareData(List<SecurityEventLoader.EventData> list) {
        SampleInfo sampleInfo = new SampleInfo();
        sampleInfo.setDataId(1003);
        sampleInfo.setName("ScreenShareRisk");
        sampleInfo.setDataType(1);
        try {
            // When the first event's identify is "true", that event's detail is parsed as the time
            // stamp.
            if (list != null && !list.isEmpty() && list.get(0).getIdentify() != null && list.get(0).getIdentify().equals("true")) {
                sampleInfo.setTimeStamp(Long.parseLong(list.get(0).getDetail()));
                sampleInfo.setResult("true");
                LogUtil.debug(TAG, "listenerData: " + list.get(0));
            } else if (list != null && list.size() > 1) {
                sampleInfo.setTimeStamp(Long.parseLong(list.get(1).getDetail()));
                sampleInfo.setResult("true");
                LogUtil.debug(TAG, "listenerData: " + list.get(1));
            } else {
                // Null, empty, or a single non-"true" event gives the false default.
                setDefaultBoolValue(sampleInfo);
            }
        } catch (Exception e) {
            // A detail that is not a long lands here and gives the false default.
            setDefaultBoolValue(sampleInfo);
            LogUtil.error(TAG, "handleOriginSSData error: " + e.getMessage());
        }
        dao.insert(sampleInfo);
    }

    /**
     * Only the first event is used: its detail becomes the time stamp and the result is "true".
     */
    private void handleScreenControlData(List<SecurityEventLoader.EventData> list) {
        SecurityEventLoader.EventData eventData = null;
        if (list != null && !list.isEmpty()) {
            eventData = list.get(0);
        }

        LogUtil.debug(TAG, "handleOriginSRData eventData: " + eventData);

        SampleInfo sampleInfo = new SampleInfo();
        sampleInfo.setDataId(1004);
        sampleInfo.setName("ScreenControlRisk");
        sampleInfo.setDataType(1);

        if (eventData == null) {
            setDefaultBoolValue(sampleInfo);
        } else {
            try {
                sampleInfo.setTimeStamp(Long.parseLong(eventData.getDetail()));
                sampleInfo.setResult("true");
                // Must run after the time stamp is set, because it may overwrite that stamp with
                // the current time.
                updateScreenControlTimestamp(sampleInfo);
            } catch (Exception e) {
                LogUtil.error(TAG, "handleOriginSRData error: " + e.getMessage());
                setDefaultBoolValue(sampleInfo);
            }
        }
        dao.insert(sampleInfo);
    }

    /**
     * Turns the first event into a coded result: "0", "3" or "4", with the event's detail as the
     * time stamp.
     */
    private void handleCallForwardingData(List<SecurityEventLoader.EventData> eventList) {
        SecurityEventLoader.EventData eventData = null;
        if (eventList != null && !eventList.isEmpty()) {
            eventData = eventList.get(0);
        }
        LogUtil.debug(TAG, "handleOriginCFData eventData: " + eventData);

        SampleInfo sampleInfo = new SampleInfo();
        sampleInfo.setDataId(1001);
        sampleInfo.setName("CallForwardingIndicator");
        sampleInfo.setDataType(1);

        if (eventData == null) {
            setDefaultIntValue(sampleInfo);
        } else {
            try {
                String result = eventData.getIdentify();
                String cfTimes = eventData.getDetail();
                // Takes the single character at index 4 of extend. An extend shorter than five
                // characters throws and falls into the default "0".
                String cfStatus = eventData.getExtend().substring(4, 5);
                sampleInfo.setTimeStamp(Long.parseLong(cfTimes));
                // An identify of "0" gives "0". Any other identify picks "3" when that character
                // is '0', else "4"; for example, extend "11110" gives "3".
                if (result.equals("0")) {
                    sampleInfo.setResult("0");
                } else {
                    // A null identify throws on equals above and is caught, giving the default.
                    sampleInfo.setResult(cfStatus.equals("0") ? "3" : "4");
                }
            } catch (Exception e) {
                LogUtil.error(TAG, "handleOriginCFData error: " + e.getMessage());
                setDefaultIntValue(sampleInfo);
            }

        }

        dao.insert(sampleInfo);
    }

    /**
     * Inserts exactly one sample per call: the first risky package found sets "true" with that
     * event's time, otherwise the false default.
     */
    private void handleAccessibilityData(List<SecurityEventLoader.EventData> list) {
        /**
         * 处理数据，更新数据库
         */
        SampleInfo sampleInfo = new SampleInfo();
        sampleInfo.setDataId(1002);
        sampleInfo.setName("AccessibilityFunction");
        sampleInfo.setDataType(1);

        try {
            if ((list == null) || (list.isEmpty())) {
                setDefaultBoolValue(sampleInfo);
            } else {
                // A package counts as risky only if it matches neither the fixed prefixes nor this
                // list from SecurityEventLoader.
                List<String> accessibilityAppWList = SecurityEventLoader.getInstance().getAccessibilityList();
                if ("true".equals(list.get(0).getIdentify())) {
                    // For the first event only the text before the first "/" in extend is checked,
                    // as one package.
                    String[] subStrs = list.get(0).getExtend().split("/");
                    String accessibilityRes = subStrs[0];
                    // check whitelist pkg
                    LogUtil.debug(TAG, "accessibility pkgName " + accessibilityRes);
                    if (!isWhitelistedPrefix(accessibilityRes) && !accessibilityAppWList.contains(accessibilityRes)) {
                        // 不在白名单里
                        LogUtil.debug(TAG, "risk accessibility matched:" + accessibilityRes);
                        sampleInfo.setTimeStamp(Long.parseLong(list.get(0).getDetail()));
                        sampleInfo.setResult("true");
                        dao.insert(sampleInfo);
                        return;
                    }
                }

                // Later events are scanned from index 1 up to index 9 at most; events beyond the
                // tenth are never read.
                int maxLen = Math.min(list.size(), 10);
                String accessibilityRes = "";
                for (int i = 1; i < maxLen; i++) {
                    accessibilityRes = list.get(i).getExtend();
                    LogUtil.info(TAG, i + ",accessibilityRes is " + accessibilityRes);
                    // Each extend may hold several entries separated by ":", each in the form
                    // package/component. For example, "p.a/.S:p.b/.T" checks "p.a" and then "p.b".
                    for (String app : accessibilityRes.split(":")) {
                        String[] subStrs = app.split("/");
                        app = subStrs[0];
                        LogUtil.debug(TAG, "accessibility app " + app);
                        if (!isWhitelistedPrefix(app) && !accessibilityAppWList.contains(app)) {
                            sampleInfo.setTimeStamp(Long.parseLong(list.get(i).getDetail()));
                            sampleInfo.setResult("true");
                            LogUtil.info(TAG, "accessibilityRes not in whiteList:" + app);
                            dao.insert(sampleInfo);
                            LogUtil.verbose(TAG, "add  " + sampleInfo);
                            return;
                        }
                    }
                }
                // No risky package was found in any scanned event.
                setDefaultBoolValue(sampleInfo);
            }
        } catch (Exception e) {
            setDefaultBoolValue(sampleInfo);
            LogUtil.error(TAG, "handleOriginAFData error: " + e.getMessage());
        }
        dao.insert(sampleInfo);
    }

    /**
     * Null or empty names are never treated as whitelisted; otherwise a name matches if it starts
     * with any of the three fixed prefixes.
     */
    private boolean isWhitelistedPrefix(String app) {
        if (TextUtils.isEmpty(app)) return false;
        for (String prefix : new String[]{"com.oppo.", "com.coloros.", "com.oplus."}) {
            if (app.startsWith(prefix)) {
                LogUtil.debug(TAG, "checkPrefix " + prefix);
                return true;
            }
        }
        LogUtil.debug(TAG, "checkPrefix not match");
        return false;
    }

    /**
     * Result is "true" when any app collected from the events is in the risk app list. This path
     * sets no time stamp; only the default sets it to 0.
     */
    private void handleFloatWindowData(List<SecurityEventLoader.EventData> list) {
        // 处理数据，更新数据库
        SampleInfo sampleInfo = new SampleInfo();
        sampleInfo.setDataId(1005);
        sampleInfo.setName("FloatWindowStatus");
        sampleInfo.setDataType(1);

        LogUtil.verbose(TAG, "processOriginFloatWindowStatusData " + list);

        if (list == null || list.isEmpty()) {
            setDefaultBoolValue(sampleInfo);
        } else {
            try {
                // 统计所有app
                Set<String> risk6hApps = collectFloatWindowApps(list);
                // 判断是否有 app 在列表中
                boolean hasRisk = risk6hApps.stream().anyMatch(this::isInRiskAppList);
                // A detail that is not a long throws inside collectFloatWindowApps and ends in the
                // catch below with the false default.
                sampleInfo.setResult(hasRisk ? "true" : "false");
            } catch (Exception e) {
                LogUtil.error(TAG, "handleOriginFWData error: " + e.getMessage());
                setDefaultBoolValue(sampleInfo);
            }
        }

        dao.insert(sampleInfo);
    }

    /**
     * The first event's detail becomes the time stamp with result "true"; a missing event or a bad
     * detail gives the false default.
     */
    private void handleSuspiciousCallData(List<SecurityEventLoader.EventData> list) {
        // 处理数据，更新数据库
        SecurityEventLoader.EventData eventData = null;
        if (list != null && list.size() != 0) {
            eventData = list.get(0);
        }
        LogUtil.debug(TAG, "handleOriginSCData eventData: " + eventData);

        SampleInfo sampleInfo = new SampleInfo();
        sampleInfo.setDataId(2001);
        sampleInfo.setName("SuspiciousCall");
        sampleInfo.setDataType(2);

        if (eventData == null) {
            setDefaultBoolValue(sampleInfo);
        } else {
            try {
                sampleInfo.setTimeStamp(Long.parseLong(eventData.getDetail()));
                sampleInfo.setResult("true");
            } catch (Exception e) {
                LogUtil.error(TAG, "handleOriginSCData error: " + e.getMessage());
                setDefaultBoolValue(sampleInfo);
            }
        }

        dao.insert(sampleInfo);
    }

    /**
     * The result is "true" with the newest time among events whose extend is exactly "0".
     */
    private void handleDangerousLinkData(List<SecurityEventLoader.EventData> list) {
        // 处理数据，更新数据库
        SampleInfo sampleInfo = new SampleInfo();
        sampleInfo.setDataId(2002);
        sampleInfo.setName("DangerousLink");
        sampleInfo.setDataType(2);
        try {
            // Null events are filtered out by isZeroFlag. A null list throws here and is caught,
            // giving the false default.
            OptionalLong latestTime = list.stream()
                    .filter(eventData -> isZeroFlag(eventData))
                    .mapToLong(eventData -> parseEventTime(eventData))
                    .max();

            // No matching event leaves the OptionalLong empty, so the sample gets the false
            // default.
            if (latestTime.isPresent()) {
                sampleInfo.setTimeStamp(latestTime.getAsLong());
                sampleInfo.setResult("true");
            } else {
                setDefaultBoolValue(sampleInfo);
            }
        } catch (Exception e) {
            LogUtil.error(TAG, "handleOriginDLData error: " + e.getMessage());
            setDefaultBoolValue(sampleInfo);
        }
        dao.insert(sampleInfo);
    }

    /**
     * The detail is stored as the time stamp even when the result is "0", so the sample keeps the
     * event time.
     */
    private void handlePhotoLeakData(List<SecurityEventLoader.EventData> list) {
        // 处理数据，更新数据库
        SecurityEventLoader.EventData eventData = null;
        if (list != null && list.size() != 0) {
            eventData = list.get(0);
        }
        LogUtil.debug(TAG, "handleOriginPLData eventData: " + eventData);
        SampleInfo sampleInfo = new SampleInfo();
        sampleInfo.setDataId(4002);
        sampleInfo.setName("PhotoLeak");
        sampleInfo.setDataType(4);

        if (eventData == null) {
            setDefaultIntValue(sampleInfo);
        } else {
            try {
                long eventTime = Long.parseLong(eventData.getDetail());
                sampleInfo.setTimeStamp(eventTime);

                long startTime = TimeUtil.stampBefore(System.currentTimeMillis(), 6, TimeUnit.HOURS);
                boolean isRiskApp = isInRiskAppList(eventData.getIdentify());
                String leakResult = eventData.getExtend();
                // The extend number is stored only when identify is in the risk-app list, extend is
                // non-null, and the event is strictly newer than six hours ago. Otherwise the
                // result is "0"; an extend that is no int goes to the default like a bad time.
                sampleInfo.setResult(isRiskApp && leakResult != null && eventTime > startTime ? String.valueOf(Integer.parseInt(leakResult)) : "0");
            } catch (Exception e) {
                LogUtil.error(TAG, "handleOriginPLData error: " + e.getMessage());
                setDefaultIntValue(sampleInfo);
            }

        }

        dao.insert(sampleInfo);
    }

    /**
     * Grades a contact leak from the first event. The detail is the time, identify is checked
     * against the risk app list, and extend is a count.
     */
    private void handleContactLeakData(List<SecurityEventLoader.EventData> list) {
        // 处理数据，更新数据库
        SecurityEventLoader.EventData eventData = null;
        if (list != null && list.size() != 0) {
            eventData = list.get(0);
        }
        LogUtil.debug(TAG, "handleOriginCLData eventData: " + eventData);
        SampleInfo sampleInfo = new SampleInfo();
        sampleInfo.setDataId(4001);
        sampleInfo.setName("ContactLeak");
        sampleInfo.setDataType(4);

        if (eventData == null) {
            setDefaultIntValue(sampleInfo);
        } else {
            try {
                // The time stamp is set before extend is parsed, but a failure later in this block
                // still resets it to 0 through the default.
                long eventTime = Long.parseLong(eventData.getDetail());
                sampleInfo.setTimeStamp(eventTime);
                long startTime = TimeUtil.stampBefore(System.currentTimeMillis(), 6, TimeUnit.HOURS);
                boolean isRiskApp = isInRiskAppList(eventData.getIdentify());
                // Extend is parsed even when the time or app check will give "0", so a non-integer
                // extend always ends in the default.
                int leakResult = Integer.parseInt(eventData.getExtend());
                // Inside the window (inclusive) and for a risk app: 100 or more gives "1", 10 to
                // 99 gives "2", below 10 gives "3". For example, 150 gives "1", 42 gives "2" and 5
                // gives "3"; anything else gives "0".
                sampleInfo.setResult(eventTime >= startTime && isRiskApp ? (leakResult >= 100 ? "1" : (leakResult < 10 ? "3" : "2")) : "0");
            } catch (Exception e) {
                LogUtil.error(TAG, "handleOriginCLData error: " + e.getMessage());
                setDefaultIntValue(sampleInfo);
            }

        }

        dao.insert(sampleInfo);
    }

    /**
     * Converts a float score in extend into a three-level code, using the detail as the response
     * time.
     */
    private void handleMinorRecognitionData(List<SecurityEventLoader.EventData> list) {
        // 处理数据，更新数据库
        SecurityEventLoader.EventData eventData = null;
        if (list != null && list.size() != 0) {
            eventData = list.get(0);
        }
        LogUtil.debug(TAG, "handleOriginMRData eventData: " + eventData);
        SampleInfo sampleInfo = new SampleInfo();
        sampleInfo.setDataId(3001);
        sampleInfo.setName("MinorRecognition");
        sampleInfo.setDataType(3);

        if (eventData == null) {
            setDefaultMinorValue(sampleInfo);
        } else {
            try {
                long responseTime = Long.parseLong(eventData.getDetail());
                sampleInfo.setTimeStamp(responseTime);
                float minorRecognitionRes = Float.parseFloat(eventData.getExtend());
                // 0.45 or more gives "1", 0.2 or less gives "3", and anything between gives "2".
                // For example, 0.5 gives "1", 0.3 gives "2" and 0.1 gives "3".
                sampleInfo.setResult(minorRecognitionRes >= 0.45F ? "1" : (minorRecognitionRes <= 0.2F ? "3" : "2"));
            } catch (Exception e) {
                LogUtil.error(TAG, "handleOriginMRData error: " + e.getMessage());
                setDefaultMinorValue(sampleInfo);
            }

        }

        dao.insert(sampleInfo);
    }

    /**
     * Returns null unless the first event exists and has identify "true". Otherwise it returns the
     * extend of each event with a non-null identify, joined by commas.
     */
    private String joinRiskPackages(List<SecurityEventLoader.EventData> list) {
        if (list == null || list.isEmpty() || list.get(0) == null ||
                !"true".equals(list.get(0).getIdentify())) return null;

        List<String> packages = new ArrayList<>();
        // Events with a null identify are skipped; the order of the list is kept in the joined
        // string.
        for (SecurityEventLoader.EventData data : list) {
            if (data.getIdentify() != null) {
                packages.add(data.getExtend());
            }
        }
        if (list.isEmpty()) return null;
        return String.join(",", packages);
    }

    /**
     * Collects apps whose floating window counts as active. The events are read in list order, and
     * the first hit for an app ends all further reading of that app's events.
     */
    private Set<String> collectFloatWindowApps(List<SecurityEventLoader.EventData> list) {
        LogUtil.verbose(TAG, "checkFloatWindowRisk size " + list.size());
        Set<String> apps = new HashSet<>();
        Set<String> allStart = new HashSet<>();
        Set<String> allStop = new HashSet<>();
        // Events stamped after this cut-off, 6 hours before now, count as recent.
        long sixHourAgo = TimeUtil.stampBefore(System.currentTimeMillis(), 6, TimeUnit.HOURS);

        for (SecurityEventLoader.EventData event : list) {
            String app = event.getExtend();
            if (app == null || app.equals("null") || app.isEmpty()) {
                LogUtil.debug(TAG, "checkFloatWindowRisk app null");
                continue;
            }

            String status = event.getIdentify();
            // Once an app is in the result, its later events are skipped, so a stop after an
            // accepted start is never recorded.
            if (apps.contains(app)) {
                continue;
            }

            long eventTime = Long.parseLong(event.getDetail());
            // A recent event with status "3", or with no status, adds the app at once.
            if (eventTime > sixHourAgo && ("3".equals(status) || status == null || status.isEmpty())) {
                LogUtil.debug(TAG, "checkFloatWindowRisk 6h start " + app);
                apps.add(app);
            }

            // A start adds the app only if no stop for it has appeared earlier in the list. For
            // example, [stop A, old start A] leaves A out, while [old start A, stop A] keeps it.
            if ("3".equals(status)) {
                // 记录所有 start
                LogUtil.verbose(TAG, "checkFloatWindowRisk start " + app);
                allStart.add(app);

                if (!allStop.contains(app)) {
                    // 尚未出现 stop 记录时直接加入结果
                    LogUtil.debug(TAG, "checkFloatWindowRisk just start ");
                    apps.add(app);
                }
            } else if ("4".equals(status)) {
                // 记录所有 stop
                LogUtil.verbose(TAG, "checkFloatWindowRisk stop " + app);
                allStop.add(app);
            }
        }

        // Apps that started and never appear among the recorded stops are added at the end. This
        // matters little, since most of them were already added at their start.
        allStart.stream().filter(app -> notInSet(allStop, app))
                .forEach(app -> addTo72hSet(apps, app));

        return apps;
    }

    /**
     * True only for a non-null event whose extend equals "0".
     */
    private boolean isZeroFlag(SecurityEventLoader.EventData eventData) {
        return eventData != null ? Objects.equals(eventData.getExtend(), "0") : false;
    }

    /**
     * Adds the app to the given set and logs it; the set is changed in place.
     */
    private void addTo72hSet(Set<String> apps, String app) {
        apps.add(app);
        LogUtil.verbose(TAG, "checkFloatWindowRisk 72h: " + app);
    }

    /**
     * Lazy fallback for the photo leak pick; may return null when nothing is stored for 4002.
     */
    private SampleInfo loadDefaultPhotoLeak() {
        return dao.getLatestByDataId(4002);
    }

    private static boolean notInSet(Set<String> allStop, String app) {
        return !allStop.contains(app);
    }

    /**
     * Throws NumberFormatException on a non-numeric detail; the dangerous link handler catches it.
     */
    private static long parseEventTime(SecurityEventLoader.EventData eventData) {
        return Long.parseLong(eventData.getDetail());
    }

    /**
     * Lazy fallback for the contact leak pick; may return null when nothing is stored for 4001.
     */
    private SampleInfo loadDefaultContactLeak() {
        return dao.getLatestByDataId(4001);
    }

    /**
     * Reads the risk app list from SecurityEventLoader on every call; a null or empty list means
     * no app matches.
     */
    private boolean isInRiskAppList(String identify) {
        List<String> riskApps = SecurityEventLoader.getInstance().getRiskApps();
        return (riskApps != null && !riskApps.isEmpty()) && riskApps.contains(identify);
    }}
