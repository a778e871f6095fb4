/*
 * Immutable query built with QueryBuilder: the context and data id are required, and the timestamp
 * stays 0 unless setTimestamp is called. getResult sets the monitor's last time and collects while
 * holding the monitor's lock. Another query therefore cannot change the time between those two
 * calls.
 */
package app.query;

import android.content.Context;

import org.json.JSONObject;

import app.risk.RiskMonitor;

/**
 * One query of RiskMonitor for a data id, counting only events after the timestamp.
 */
public class SampleQuery {
    private final Context context;
    private final int dataId;
    private final long timestamp;

    private SampleQuery(QueryBuilder builder) {
        this.context = builder.context;
        this.dataId = builder.dataId;
        this.timestamp = builder.timestamp;
    }

    /**
     * The JSON entry of the data id, or null for an id RiskMonitor does not collect.
     */
    public String getResult() {
        RiskMonitor monitor = RiskMonitor.getInstance(context);
        JSONObject entry;
        synchronized (monitor) {
            monitor.setLastTime(timestamp);
            entry = monitor.collect(dataId);
        }
        // A null entry, such as one for an unknown id, stays null rather than becoming the text
        // "null".
        return entry == null ? null : entry.toString();
    }

    public static class QueryBuilder {
        private final Context context;
        private final int dataId;
        private long timestamp;

        public QueryBuilder(Context context, int dataId) {
            this.context = context;
            this.dataId = dataId;
        }

        public QueryBuilder setTimestamp(long timestamp) {
            this.timestamp = timestamp;
            return this;
        }

        public SampleQuery build() {
            return new SampleQuery(this);
        }
    }
}
