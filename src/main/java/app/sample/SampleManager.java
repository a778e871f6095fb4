/*
 * Process-wide singleton that answers sample queries and starts transfer work for permitted
 * callers. Construction obtains the sample DAO and fills a fixed list of sample ids. querySample
 * calls the security event loader's initRiskApps, then prunes the table once it holds more than
 * 5000 rows, then delegates to a query builder for the result. startForCaller checks the caller
 * package against TransferManager's rules and, if it is permitted, runs the transfer on the shared
 * executor and logs any failure.
 */
package app.sample;

import android.content.Context;

import app.config.TransferManager;
import app.query.SampleQuery.QueryBuilder;
import app.sample2.SampleInfo;
import com.oplus.datamap.storage.SampleDatabase;
import db.sampleinfo.SampleInfoDao;
import securityguard.SecurityEventLoader;
import util.ExecutorHolder;
import util.LogUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

public class SampleManager {
    private static volatile SampleManager instance;
    private final Context context;
    private SampleInfoDao sampleDao;
    private final List<Integer> sampleIds = new ArrayList<>();

    /**
     * Serves as the exceptionally handler: it logs and prints the failure, and returning null
     * completes the derived future normally with no value.
     */
    private static Void logStartError(Throwable e) {
        LogUtil.error("SampleManager", "startSampleAndTransfer error " + e.getMessage());
        e.printStackTrace();
        return null;
    }

    private SampleManager(Context context) {
        this.context = context;
        this.sampleDao = SampleDatabase.getInstance(context).getSampleDao();
        initialize();
    }

    /**
     * The context passed on the first call is kept for the life of the singleton; context
     * arguments on later calls are ignored.
     */
    public static SampleManager getInstance(Context context) {
        if (instance == null) {
            synchronized (SampleManager.class) {
                if (instance == null) {
                    instance = new SampleManager(context);
                }
            }
        }
        return instance;
    }

    private void initialize() {
        loadSampleIds();
    }

    /**
     * These ids decide which rows survive pruning, since only each listed id's latest row is kept.
     */
    private void loadSampleIds() {
        sampleIds.add(1001);
        sampleIds.add(1002);
        sampleIds.add(1003);
        sampleIds.add(1004);
        sampleIds.add(1005);
        sampleIds.add(2001);
        sampleIds.add(2002);
        sampleIds.add(3001);
        sampleIds.add(4001);
        sampleIds.add(4002);
        sampleIds.add(4003);
        sampleIds.add(4004);
        sampleIds.add(5001);
        sampleIds.add(5002);
    }

    private void transferSamples() {
        TransferManager transferManager = TransferManager.getInstance(context);
        transferManager.startTransferWork();
    }

    // Keeps only the latest entry per sample id once the table grows too large. Synchronized so
    // that two queries do not prune at once and insert the kept rows twice.
    private synchronized void freeDatabaseIfFull() {
        final int maxCapacity = 5000;
        // Example: with 5001 rows, the table is emptied and refilled with one row fetched for each
        // of the 14 listed ids.
        if (sampleDao != null && sampleDao.getCount() > maxCapacity) {
            LogUtil.info("SampleManager", "approach max capacity, free database.");
            List<SampleInfo> latestEntries = new ArrayList<>();
            for (int sampleId : sampleIds) {
                latestEntries.add(sampleDao.getLatestByDataId(sampleId));
            }
            // The latest rows were read into memory first, because this delete removes every row,
            // including them.
            sampleDao.deleteAll();
            // The sequence is reset between the delete and the reinsert, so the kept rows are
            // inserted after the reset.
            sampleDao.resetSequence();
            for (SampleInfo entry : latestEntries) {
                sampleDao.insert(entry);
            }
        }
    }

    public String querySample(int dataId, long timestamp) {
        // This runs on every query, before pruning and the lookup.
        SecurityEventLoader.getInstance().initRiskApps();
        freeDatabaseIfFull();
        return new QueryBuilder(context, dataId)
                .setTimestamp(timestamp)
                .build()
                .getResult();
    }

    public void startForCaller(String callerPkgName) {
        LogUtil.debug("SampleManager", "start sample and transfer.");
        if (TransferManager.getInstance(context).isRuleAllowed(callerPkgName)) {
            LogUtil.debug("SampleManager", "caller pkg :" + callerPkgName + " matched in sample list.");
            // The transfer runs asynchronously, so this method returns before the transfer
            // finishes, and failures surface only through logStartError.
            CompletableFuture.runAsync(() -> transferSamples(), ExecutorHolder.getExecutor()).exceptionally(e -> {
                return logStartError(e);
            });
            return;
        }
        LogUtil.debug("SampleManager", "caller pkg :" + callerPkgName + " not match in sample list.");
    }
}
