/*
 * Process-wide allow-list of package names, plus the entry point of a transfer pass. updateRules
 * parses the associates array of TransferHelper's JSON into a new set and publishes it with one
 * volatile write, so isRuleAllowed sees either the whole old set or the whole new one.
 * startTransferWork runs DataMonitor.collectAll with the kept context and hands the resulting
 * array to SampleResultInfo.checkResults.
 */
package app.config;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

import app.monitor.DataMonitor;
import lordavo.SampleResultInfo;
import util.LogUtil;

/**
 * Holds the transfer rules, the packages TransferHelper's configuration associates with the
 * sample SDK, and runs the transfer work for them.
 */
public class TransferManager {
    private static final String TAG = "TransferManager";

    @SuppressLint("StaticFieldLeak")
    private static volatile TransferManager instance;
    /**
     * Whatever context the first getInstance call passed; contexts from later callers are not
     * kept.
     */
    private final Context context;
    private volatile Set<String> rules = Collections.emptySet();

    private TransferManager(Context context) {
        this.context = context;
        updateRules();
    }

    public static TransferManager getInstance(Context context) {
        if (instance == null) {
            synchronized (TransferManager.class) {
                if (instance == null) {
                    instance = new TransferManager(context);
                }
            }
        }
        return instance;
    }

    /**
     * Reloads the rules from the configuration's associates.
     */
    public void updateRules() {
        Set<String> packages = new HashSet<>();
        String associateJson = TransferHelper.getInstance().toAssociateJson();
        try {
            if (!TextUtils.isEmpty(associateJson)) {
                JSONArray associates = new JSONObject(associateJson).optJSONArray("associates");
                // A missing associates key gives null, so the loop never runs and the rules become
                // empty.
                for (int i = 0; associates != null && i < associates.length(); i++) {
                    // An entry without pkgName makes getString throw, which ends the loop; the
                    // names read before it are still published below.
                    packages.add(associates.getJSONObject(i).getString("pkgName"));
                }
            }
        } catch (Exception e) {
            LogUtil.error(TAG, "updateRules error " + e.getMessage());
        }
        // Also runs after the catch, so a failed parse replaces the old rules with whatever was
        // read, possibly nothing.
        rules = packages;
        LogUtil.debug(TAG, "updateRules " + packages);
    }

    public boolean isRuleAllowed(String pkg) {
        return pkg != null && rules.contains(pkg);
    }

    /**
     * Collects every data id of DataMonitor and counts the risky results.
     */
    public void startTransferWork() {
        JSONArray results = DataMonitor.getInstance(context).collectAll();
        LogUtil.debug(TAG, "startTransferWork results: " + results);
        new SampleResultInfo(results).checkResults();
    }
}
