/*
 * Template for the monitors: a subclass names its data ids in registerDataIds and, through
 * dispatchData, turns sample records into JSON entries in dataMap. collect pulls one id's records
 * from RiskSampleDispatcher, dispatches them, then reads the entry back. collectAll repeats that
 * in dataIds order and re-enters the same instance lock for each id.
 */
package app.collector;

import java.util.ArrayList;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

import lordavo.RiskSampleDispatcher;
import securityguard.SecurityEventLoader.EventData;

/**
 * Base of the monitors: collects the samples of each registered data id and hands them to
 * dispatchData, whose processor writes one JSON entry per id into dataMap.
 */
public abstract class DataCollector {
    protected final List<Integer> dataIds = new ArrayList<>();
    /**
     * Entries by data id, in ascending id order.
     */
    protected final SortedMap<Integer, JSONObject> dataMap = new TreeMap<>();

    protected DataCollector() {
        // Runs before any subclass field initializer, so an implementation can fill dataIds but
        // cannot rely on its own fields here.
        registerDataIds();
    }

    protected abstract void dispatchData(int type, List<EventData> list);

    protected abstract void registerDataIds();

    /**
     * Collects one registered id and returns its entry; null for an id this collector does not
     * handle.
     */
    public synchronized JSONObject collect(int dataId) {
        if (!dataIds.contains(dataId)) {
            return null;
        }
        dispatchData(dataId, RiskSampleDispatcher.collectSampleRecords(dataId));
        return dataMap.get(dataId);
    }

    /**
     * Collects every registered id and returns all entries in id order.
     */
    public synchronized JSONArray collectAll() {
        for (int dataId : dataIds) {
            collect(dataId);
        }
        return new JSONArray(dataMap.values());
    }
}
