// Stand-in for the vendor framework's com.oplus.app.OplusAppSwitchConfig (not served by any registry):
// holds the names an app-switch observer asks for, per kind (1: activity names, 2: package names).
package com.oplus.app;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class OplusAppSwitchConfig {
    private final Map<Integer, List<String>> configs = new HashMap<>();

    public void addAppConfig(int type, List<String> names) {
        List<String> list = configs.get(type);
        if (list == null) {
            list = new ArrayList<>();
            configs.put(type, list);
        }
        list.addAll(names);
    }

    boolean lists(int type, String name) {
        List<String> list = configs.get(type);
        return list != null && list.contains(name);
    }
}
