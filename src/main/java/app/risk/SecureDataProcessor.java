/*
 * Turns event lists for seven data ids into one JSON entry each, written into a sorted map shared
 * with its owner. process picks the collector by id. Each collector builds a SampleInfo with a
 * fixed id, name and type, derives a result string from the events, and puts an entry even when
 * the input is empty or its try block throws, falling back to a default string. Timestamp-based
 * collectors keep only events strictly later than lastTimestamp, which setLastTimestamp must set
 * before process runs.
 */
package app.risk;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.SortedMap;
import java.util.stream.Collectors;

import org.json.JSONObject;

import app.sample2.SampleInfo;

import securityguard.SecurityEventLoader;
import securityguard.SecurityEventLoader.EventData;

import util.CheckUtil;
import util.JsonUtil;
import util.LogUtil;

public class SecureDataProcessor {
    private long lastTimestamp = 0;
    /**
     * The same map object the constructor received, so entries put here are visible to the caller;
     * each run replaces any existing entry for its id.
     */
    private final SortedMap<Integer, JSONObject> results;

    public SecureDataProcessor(SortedMap<Integer, JSONObject> dataMap) {
        this.results = dataMap;
    }

    private static boolean isFlagZero(EventData event) {
        return Objects.equals(event.getExtend(), "0");
    }

    /**
     * Throws NumberFormatException on a non-numeric value, and collectDangerousLink's catch then
     * leaves the whole result empty, not just that event's part. The comparison is strict: with a
     * cutoff of 1000, "1000" is dropped and "1001" kept.
     */
    private boolean isAfterLastCheck(String value) {
        return Long.parseLong(value) > lastTimestamp;
    }

    /**
     * Same strict comparison as isAfterLastCheck, used by collectSuspiciousCall.
     */
    private boolean isAfterLastCall(String time) {
        return Long.parseLong(time) > lastTimestamp;
    }

    private void collectAccessibility(List<EventData> list) {
        SampleInfo info = new SampleInfo();
        info.setDataId(1002);
        info.setName("AccessibilityFunction");
        info.setDataType(1);
        String res = "";
        try {
            // An identify of "false" on the first event marks the whole list as empty of results;
            // a null first identify throws here and is caught, leaving res empty.
            if (list != null && !list.isEmpty() && list.get(0) != null && !list.get(0).getIdentify().equals("false")) {
                List<String> apps = new ArrayList<>();
                for (EventData event : list) {
                    if (event.getIdentify() != null) {
                        String app = event.getExtend();
                        LogUtil.verbose("SecurePayDataProcessorInner", "appName = " + app);
                        // Apps keep list order and duplicates; for example, extends "a", "b", "a"
                        // that all pass give "a,b,a".
                        if (CheckUtil.isComponentExisted(app)) {
                            LogUtil.debug("SecurePayDataProcessorInner", "processAccessibilityFunctionData add " + app);
                            apps.add(app);
                        }
                    }
                }
                if (!apps.isEmpty()) {
                    res = String.join(",", apps);
                }
            }
        } catch (Exception e) {
            LogUtil.error("SecurePayDataProcessorInner", "getAccessibilityFunction error: " +e.getMessage());
        }
        LogUtil.debug("SecurePayDataProcessorInner", "get info: " + info + ", res: " + res);
        results.put(1002, JsonUtil.buildSampleInfoJson(info, res));
    }

    private void collectCallForwarding(List<EventData> list) {
        SampleInfo info = new SampleInfo();
        info.setDataId(1001);
        info.setName("CallForwardingIndicator");
        info.setDataType(1);
        // The result is "true" whenever the first event's identify is anything but "0", including
        // null; it stays "false" for a null or empty list or a null first event.
        String res = "false";
        try {
            if (list != null && !list.isEmpty() && !Objects.equals(list.get(0).getIdentify(), "0")) {
                res = "true";
            }
        } catch (Exception e) {
            LogUtil.error("SecurePayDataProcessorInner", "getCallForwardingIndicator error: " + e.getMessage());
        }
        LogUtil.debug("SecurePayDataProcessorInner", "get info: " + info + ", res: " + res);
        results.put(1001, JsonUtil.buildSampleInfoJson(info, res));
    }

    private void collectContactLeak(List<EventData> list) {
        SampleInfo info = new SampleInfo();
        info.setDataId(4001);
        info.setName("ContactLeak");
        info.setDataType(4);
        // Fetched before the try, so an exception here escapes the method and no 4001 entry is
        // written.
        List<String> riskList = SecurityEventLoader.getInstance().getRiskApps();
        String res = "";
        try {
            if (riskList != null && !riskList.isEmpty() && list != null && !list.isEmpty()) {
                // A set, so an app reported by several events appears once, in no fixed order.
                // With cutoff 100, events (x, "150"), (x, "200") and (y, "50"), and both apps in
                // riskList, the result is "x".
                Set<String> risks = new HashSet<>();
                for (EventData e : list) {
                    // Each event's detail is parsed as a timestamp; a single non-numeric value
                    // aborts the loop and leaves res empty.
                    if (Long.parseLong(e.getDetail()) > lastTimestamp && riskList.contains(e.getIdentify())) {
                        risks.add(e.getIdentify());
                    }
                }
                res = String.join(",", risks);
            }
        } catch (Exception e) {
            LogUtil.error("SecurePayDataProcessorInner", "getContactLeak error: " + e.getMessage());
        }
        LogUtil.debug("SecurePayDataProcessorInner", "get info: " + info + ", res: " + res);
        results.put(4001, JsonUtil.buildSampleInfoJson(info, res));
    }

    private void collectDangerousLink(List<EventData> list) {
        SampleInfo info = new SampleInfo();
        info.setDataId(2002);
        info.setName("DangerousLink");
        info.setDataType(2);
        String res = "";
        try {
            if (list != null && !list.isEmpty()) {
                // Keeps the details of events whose extend is "0" and whose detail is later than
                // the cutoff, joined by commas. With cutoff 10, events (extend "0", "20"), (extend
                // "1", "30") and (extend "0", "5") give "20".
                res = list.stream()
                        .filter(SecureDataProcessor::isFlagZero)
                        .map(EventData::getDetail)
                        .filter(this::isAfterLastCheck)
                        .collect(Collectors.joining(","));
            }
        } catch (Exception e) {
            LogUtil.error("SecurePayDataProcessorInner", "getDangerousLink error: " +e.getMessage());
        }
        LogUtil.debug("SecurePayDataProcessorInner", "get info: " + info + ", res: " + res);
        results.put(2002, JsonUtil.buildSampleInfoJson(info, res));
    }

    private void collectPhotoLeak(List<EventData> list) {
        SampleInfo info = new SampleInfo();
        info.setDataId(4002);
        info.setName("PhotoLeak");
        info.setDataType(4);
        // Same flow as collectContactLeak, differing only in id 4002, name and type; the risk app
        // list is again read outside the try.
        List<String> riskList = SecurityEventLoader.getInstance().getRiskApps();
        String res = "";
        try {
            if (riskList != null && !riskList.isEmpty() && list != null && !list.isEmpty()) {
                Set<String> risks = new HashSet<>();
                for (EventData e : list) {
                    if (Long.parseLong(e.getDetail()) > lastTimestamp && riskList.contains(e.getIdentify())) {
                        risks.add(e.getIdentify());
                    }
                }
                res = String.join(",", risks);
            }
        } catch (Exception e) {
            LogUtil.error("SecurePayDataProcessorInner", "getPhotoLeak error: " + e.getMessage());
        }
        LogUtil.debug("SecurePayDataProcessorInner", "get info: " + info + ", res: " + res);
        results.put(4002, JsonUtil.buildSampleInfoJson(info, res));
    }

    private void collectScreenShareRisk(List<EventData> list) {
        SampleInfo info = new SampleInfo();
        info.setDataId(1003);
        info.setName("ScreenShareRisk");
        info.setDataType(1);
        String res = "";
        try {
            // Mirrors collectAccessibility, but keeps an app only when
            // CheckUtil.isPackageInstalled returns true for its extend value.
            if (list != null && !list.isEmpty() && list.get(0) != null && !list.get(0).getIdentify().equals("false")) {
                List<String> apps = new ArrayList<>();
                for (EventData event : list) {
                    if (event.getIdentify() != null) {
                        String app = event.getExtend();
                        if (CheckUtil.isPackageInstalled(app)) {
                            LogUtil.debug("SecurePayDataProcessorInner", "processScreenShareRiskData add " + app);
                            apps.add(app);
                        }
                    }
                }
                if (!apps.isEmpty()) {
                    res = String.join(",", apps);
                }
            }
        } catch (Exception e) {
            LogUtil.error("SecurePayDataProcessorInner", "getScreenShareRisk error: " + e.getMessage());
        }
        LogUtil.debug("SecurePayDataProcessorInner", "get info: " + info + ", res: " + res);
        results.put(1003, JsonUtil.buildSampleInfoJson(info, res));
    }

    private void collectSuspiciousCall(List<EventData> list) {
        SampleInfo info = new SampleInfo();
        info.setDataId(2001);
        info.setName("SuspiciousCall");
        info.setDataType(2);
        String res = "";
        try {
            if (list != null && !list.isEmpty()) {
                // Unlike collectDangerousLink there is no extend filter: every event's detail is
                // compared with the cutoff.
                res = list.stream()
                        .map(EventData::getDetail)
                        .filter(this::isAfterLastCall)
                        .collect(Collectors.joining(","));
            }
        } catch (Exception e) {
            LogUtil.error("SecurePayDataProcessorInner", "getSuspiciousCall error: " + e.getMessage());
        }
        LogUtil.debug("SecurePayDataProcessorInner", "get info: " + info + ", res: " + res);
        results.put(2001, JsonUtil.buildSampleInfoJson(info, res));
    }

    /**
     * Callers set the cutoff beforehand through setLastTimestamp; only the seven listed ids
     * produce output.
     */
    public void process(int dataId, List<EventData> list) {
        LogUtil.debug("SecurePayDataProcessorInner", "process inner: " + dataId);
        switch (dataId) {
            case 1001:
                collectCallForwarding(list);
                break;
            case 1002:
                collectAccessibility(list);
                break;
            case 1003:
                collectScreenShareRisk(list);
                break;
            case 4001:
                collectContactLeak(list);
                break;
            case 4002:
                collectPhotoLeak(list);
                break;
            case 2001:
                collectSuspiciousCall(list);
                break;
            case 2002:
                collectDangerousLink(list);
                break;
            default:
                // An unknown id leaves results untouched, so any earlier entry for it stays.
                LogUtil.warn("SecurePayDataProcessorInner", "unsupported dataId, ignore." + dataId);
        }
    }

    public void setLastTimestamp(long lastTime) {
        this.lastTimestamp = lastTime;
    }
}
