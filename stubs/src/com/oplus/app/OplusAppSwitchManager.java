// Stand-in for the vendor framework's com.oplus.app.OplusAppSwitchManager (not served by any registry):
// keeps the registered observers with their configs; the host delivers an app or activity enter/exit,
// which reaches the observers whose config lists that package (apps) or activity (activities).
package com.oplus.app;

import android.content.Context;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

public class OplusAppSwitchManager {
    private static final int TYPE_ACTIVITY = 1;
    private static final int TYPE_PACKAGE = 2;
    private static final OplusAppSwitchManager INSTANCE = new OplusAppSwitchManager();

    private final Map<OnAppSwitchObserver, OplusAppSwitchConfig> observers = new LinkedHashMap<>();

    public interface OnAppSwitchObserver {
        void onActivityEnter(OplusAppEnterInfo info);

        void onActivityExit(OplusAppExitInfo info);

        void onAppEnter(OplusAppEnterInfo info);

        void onAppExit(OplusAppExitInfo info);
    }

    public static OplusAppSwitchManager getInstance() {
        return INSTANCE;
    }

    public synchronized boolean registerAppSwitchObserver(Context context, OnAppSwitchObserver observer,
            OplusAppSwitchConfig config) {
        if (observer == null || config == null) {
            return false;
        }
        observers.put(observer, config);
        return true;
    }

    public synchronized boolean unregisterAppSwitchObserver(Context context, OnAppSwitchObserver observer) {
        return observers.remove(observer) != null;
    }

    /** Delivers an app enter; returns how many observers it reached. */
    public int deliverAppEnter(String packageName) {
        return deliver(TYPE_PACKAGE, packageName, observer -> observer.onAppEnter(new OplusAppEnterInfo(packageName)));
    }

    /** Delivers an app exit; returns how many observers it reached. */
    public int deliverAppExit(String packageName) {
        return deliver(TYPE_PACKAGE, packageName, observer -> observer.onAppExit(new OplusAppExitInfo(packageName)));
    }

    /** Delivers an activity enter; returns how many observers it reached. */
    public int deliverActivityEnter(String activityName) {
        return deliver(TYPE_ACTIVITY, activityName, observer -> observer.onActivityEnter(new OplusAppEnterInfo(activityName)));
    }

    /** Delivers an activity exit; returns how many observers it reached. */
    public int deliverActivityExit(String activityName) {
        return deliver(TYPE_ACTIVITY, activityName, observer -> observer.onActivityExit(new OplusAppExitInfo(activityName)));
    }

    private int deliver(int type, String name, Consumer<OnAppSwitchObserver> callback) {
        List<OnAppSwitchObserver> targets = observersListing(type, name);
        targets.forEach(callback);
        return targets.size();
    }

    private synchronized List<OnAppSwitchObserver> observersListing(int type, String name) {
        List<OnAppSwitchObserver> result = new ArrayList<>();
        for (Map.Entry<OnAppSwitchObserver, OplusAppSwitchConfig> entry : observers.entrySet()) {
            if (entry.getValue().lists(type, name)) {
                result.add(entry.getKey());
            }
        }
        return result;
    }
}
