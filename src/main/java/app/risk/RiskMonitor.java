/*
 * Registers seven data ids and routes each dispatched event batch to a SecureDataProcessor that
 * shares the inherited dataMap, so the processor's JSON results end up in this collector. Before
 * every dispatch, the time cutoff stored by setLastTime is copied into the processor, which then
 * drops time-stamped events that are not later than it. One instance is created lazily per
 * process.
 */
package app.risk;

import android.annotation.SuppressLint;
import android.content.Context;

import java.util.List;

import app.collector.DataCollector;
import securityguard.SecurityEventLoader.EventData;

public class RiskMonitor extends DataCollector {
    private final Context context;
    private final SecureDataProcessor processor;
    /**
     * Defaults to 0, so until setLastTime is called every event with a positive timestamp passes
     * the processor's cutoff.
     */
    private long lastTime = 0;

    @SuppressLint("StaticFieldLeak")
    private static volatile RiskMonitor instance = null;

    private RiskMonitor(Context context) {
        super();
        this.context = context;
        processor = new SecureDataProcessor(dataMap);
    }

    public static RiskMonitor getInstance(Context context) {
        if (instance == null) {
            synchronized (RiskMonitor.class) {
                if (instance == null) {
                    instance = new RiskMonitor(context);
                }
            }
        }
        return instance;
    }

    @Override
    protected void dispatchData(int type, List<EventData> list) {
        // Pushed on each call so that a setLastTime made between dispatches takes effect on the
        // next batch.
        processor.setLastTimestamp(lastTime);
        processor.process(type, list);
    }

    // data ids handled by this monitor
    @Override
    protected void registerDataIds() {
        dataIds.add(1001);
        dataIds.add(1002);
        dataIds.add(1003);
        dataIds.add(2001);
        dataIds.add(2002);
        dataIds.add(4001);
        dataIds.add(4002);
    }

    public void setLastTime(long time) {
        lastTime = time;
    }
}
