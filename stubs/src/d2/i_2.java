// Stand-in for the statistics SDK's uploader (d2.i_2) behind DcsUploader: no SDK is served, so it only logs each event.
package d2;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public class i_2 {
    private static final String TAG = "StatisticsStandIn";

    public static void m(Context context, String appId, String eventName, Map<String, String> eventValue) {
        Log.i(TAG, "event appId=" + appId + " name=" + eventName + " value=" + eventValue);
    }
}
