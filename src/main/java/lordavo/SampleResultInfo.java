/*
 * Turns a JSON array of {dataId, result} objects into SampleResult pairs, skipping id 4004.
 * checkResults then judges each pair with isRiskResult and, for each risky one, increments a
 * per-id counter in shared preferences. Parsing stops at the first malformed element but keeps the
 * pairs read before it. A null array also lands in the catch block and leaves an empty list.
 */
package lordavo;

import app.prefs2.SharedPreferencesUtil;
import util.AppContextHolder;
import util.LogUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public class SampleResultInfo {
    private final List<SampleResult> results;

    public SampleResultInfo(JSONArray resultArray) {
        List<SampleResult> items = new ArrayList<>();
        try {
            for (int index = 0; index < resultArray.length(); index++) {
                JSONObject object = resultArray.getJSONObject(index);
                int dataId = object.getInt("dataId");
                // Id 4004 is never kept, so it never reaches isRiskResult or the counters.
                if (dataId != 4004) {
                    String value = object.getString("result");
                    items.add(new SampleResult(dataId, value));
                }
            }
        } catch (Exception e) {
            LogUtil.error("SampleResultInfo-", "SampleResultInfo error");
        }
        this.results = items;
    }

    /**
     * Decides per data id whether a result string means risk. An unlisted id logs a message and
     * returns false, and a null result matches none of the compared strings.
     */
    private boolean isRiskResult(SampleResult sampleResult) {
        int dataId = sampleResult.getDataId();
        String result = sampleResult.getResult();
        switch (dataId) {
            case 1001:
            case 1002:
            case 1003:
            case 1004:
            case 1006:
            case 1008:
            case 1009:
                // For these ids, any value other than "0" is a risk. For example, ADB "3", USB "1"
                // and a hook count of "2" are all counted.
                return !Objects.equals(result, "0");
            case 1005:
                return Objects.equals(result, "true");
            case 1007:
                // Any SIM result other than "2" is a risk, including the "1" written on errors.
                return !Objects.equals(result, "2");
            case 1010:
                if (Objects.equals(result, "false")) {
                    return true;
                }
                return false;
            case 2001:
            case 2002:
                return !Objects.equals(result, "0");
            case 3001:
            case 4001:
            case 4002:
                // For these ids, "0" and "3" are the non-risk values; every other string,
                // including "", counts as a risk.
                if (Objects.equals(result, "0") || Objects.equals(result, "3")) {
                    return false;
                }
                return true;
            case 4003:
                try {
                    // Risky if any key holds a nonzero integer. For example,
                    // {"READ_SMS":0,"READ_CONTACTS":1} is true and an all-zero object is false.
                    // Malformed JSON or a non-integer value returns false.
                    JSONObject object = new JSONObject(new JSONTokener(result));
                    Iterator<String> it = object.keys();
                    while (it.hasNext()) {
                        if (object.getInt(it.next()) != 0) {
                            return true;
                        }
                    }
                    return false;
                } catch (Exception e) {
                    return false;
                }
            case 5001:
            case 5002:
                return Objects.equals(result, "true");
            default:
                LogUtil.info("SampleResultInfo-", "isSampleResultEqual no need id: " + dataId);
                return false;
        }
    }

    /**
     * Each risky pair costs one preference read and one write. Two pairs with the same id in one
     * array add 2 to that id's counter. The read-then-write is not atomic across threads.
     */
    public void checkResults() {
        if (this.results == null || this.results.isEmpty()) {
            return;
        }
        for (int index = 0; index < this.results.size(); index++) {
            if (isRiskResult(this.results.get(index))) {
                int dataId = this.results.get(index).getDataId();
                int count = SharedPreferencesUtil.getRiskInfo(AppContextHolder.getContext(), String.valueOf(dataId));
                int nextCount = count + 1;
                SharedPreferencesUtil.putRiskInfo(AppContextHolder.getContext(), String.valueOf(dataId), nextCount);
                LogUtil.debug("SampleResultInfo-", "checkResult id:" + dataId + ",risk count:" + nextCount);
            }
        }
    }

    /**
     * Immutable pair of data id and raw result string, as read from the array.
     */
    private static class SampleResult {
        private final int dataId;
        private final String result;

        public SampleResult(int dataId, String result) {
            this.dataId = dataId;
            this.result = result;
        }

        public int getDataId() {
            return this.dataId;
        }

        public String getResult() {
            return this.result;
        }

        @Override
        public String toString() {
            return "{\"dataId\":" + this.dataId + ", \"result\":" + result + "}";
        }

    }
}
