// Stand-in for the vendor framework's android.app.OplusActivityManager (not served by any
// registry): hands getRunningTasks on to the platform ActivityManager of the running application.
package android.app;

import android.content.Context;

import java.util.List;

public class OplusActivityManager {
    public List<ActivityManager.RunningTaskInfo> getRunningTasks(int maxNum) {
        ActivityManager manager = (ActivityManager) ActivityThread.currentApplication()
                .getSystemService(Context.ACTIVITY_SERVICE);
        return manager.getRunningTasks(maxNum);
    }
}
