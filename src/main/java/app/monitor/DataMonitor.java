/*
 * Registers nineteen data ids with the inherited DataCollector machinery. Every dispatched batch
 * of events goes to a DataProcessorInner built over the same inherited dataMap, so whatever the
 * processor writes lands in this collector's map. A single process-wide instance is created lazily
 * from the first caller's Context.
 */
package app.monitor;

import android.annotation.SuppressLint;
import android.content.Context;

import java.util.List;

import app.collector.DataCollector;
import securityguard.SecurityEventLoader.EventData;

public class DataMonitor extends DataCollector {
    @SuppressLint("StaticFieldLeak")
    private static volatile DataMonitor instance = null;
    private final DataProcessorInner processor;

    private DataMonitor(Context context) {
        super();
        processor = new DataProcessorInner(context, dataMap);
    }

    /**
     * The Context is used only on the first call; later callers get the existing instance whatever
     * Context they pass.
     */
    public static DataMonitor getInstance(Context context) {
        if (instance == null) {
            synchronized (DataMonitor.class) {
                if (instance == null) {
                    instance = new DataMonitor(context);
                }
            }
        }
        return instance;
    }

    @Override
    protected void dispatchData(int type, List<EventData> list) {
        processor.dispatchDataId(type, list);
    }

    // data ids handled by this monitor
    @Override
    protected void registerDataIds() {
        dataIds.add(1001);
        dataIds.add(1002);
        dataIds.add(1003);
        dataIds.add(1004);
        dataIds.add(1005);
        dataIds.add(2001);
        dataIds.add(2002);
        dataIds.add(3001);
        dataIds.add(4001);
        dataIds.add(4002);
        dataIds.add(4003);
        dataIds.add(4004);
        dataIds.add(5001);
        dataIds.add(5002);
        dataIds.add(1006);
        dataIds.add(1007);
        dataIds.add(1009);
        dataIds.add(1008);
        dataIds.add(1010);
    }
}
