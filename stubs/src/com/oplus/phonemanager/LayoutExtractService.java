// Stand-in for com.oplus.phonemanager's layout extract service (another app, action
// com.oplus.phonemanager.ACTION_LAYOUT_EXTRACT): its binder implements ExtractServiceInterface and
// records each call it is given, in order.
package com.oplus.phonemanager;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import app.extract.ExtractServiceInterface;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class LayoutExtractService extends Service {
    /** The calls received, each as [method, packageName, activityName]. */
    public static final List<List<String>> CALLS = Collections.synchronizedList(new ArrayList<>());

    private final ExtractServiceInterface.Stub binder = new ExtractServiceInterface.Stub() {
        @Override
        public void extract(String packageName, String activityName) {
            CALLS.add(Arrays.asList("extract", packageName, activityName));
        }

        @Override
        public void exitActivity(String packageName, String activityName) {
            CALLS.add(Arrays.asList("exitActivity", packageName, activityName));
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }
}
