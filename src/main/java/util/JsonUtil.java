/*
 * Packs a SampleInfo's id, name and type plus a result string into a new JSONObject.
 */
package util;

import org.json.JSONException;
import org.json.JSONObject;

import app.sample2.SampleInfo;

/**
 * Builds the per-id JSON entries the collectors put into their maps and SampleResultInfo reads.
 */
public class JsonUtil {
    /**
     * {"dataId":1006,"name":"AdbMode","type":1,"result":"0"}; a null info leaves out dataId, name
     * and type, and a null result leaves out result.
     */
    public static JSONObject buildSampleInfoJson(SampleInfo info, String result) {
        JSONObject json = new JSONObject();
        try {
            if (info != null) {
                json.put("dataId", info.getDataId());
                json.put("name", info.getName());
                json.put("type", info.getDataType());
            }
            // org.json's put with a null value removes the key, which is how a null result leaves
            // result out.
            json.put("result", result);
        } catch (JSONException e) {
            // On a JSONException the fields put before it stay, and the object is still returned,
            // never null.
            LogUtil.error("JsonUtil", "buildSampleInfoJson error " + e.getMessage());
        }
        return json;
    }
}
