/*
 * Keeps a stack of weak references to the app's activities by hooking Application lifecycle
 * callbacks: each created activity is pushed, and when one is destroyed its entry nearest the top
 * is removed. Nothing is tracked until register is called, and activities created before that call
 * never enter the stack. Both mutators are synchronized on the tracker, so lifecycle callbacks and
 * any other callers take turns on the shared stack.
 */
package app.prinodor;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.lang.ref.WeakReference;
import java.util.Stack;

/**
 * 管理应用内所有Activity实例
 */
public class ActivityTracker {

    /**
     * Weak references let a destroyed activity be garbage-collected even if its entry is never
     * removed; the newest entry sits on top.
     */
    private final Stack<WeakReference<Activity>> activityStack = new Stack<>();

    // Activity生命周期回调
    private final Application.ActivityLifecycleCallbacks lifecycleCallbacks = new Application.ActivityLifecycleCallbacks() {
        // Only creation and destruction change the stack; the other callbacks are empty.
        @Override
        public void onActivityCreated(Activity activity, Bundle bundle) {
            pushActivity(activity);
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            removeActivity(activity);
        }

        @Override
        public void onActivityStarted(Activity activity) {
        }

        @Override
        public void onActivityResumed(Activity activity) {
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivityStopped(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
        }
    };

    /**
     * 添加Activity到追踪列表
     */
    private synchronized void pushActivity(Activity activity) {
        if (activity == null) return;
        activityStack.push(new WeakReference<>(activity));
    }

    /**
     * 从追踪列表移除Activity
     */
    private synchronized void removeActivity(Activity activity) {
        if (activity == null) return;
        // IMPORTANT: 反向遍历，删除该活动实例的条目
        for (int i = activityStack.size() - 1; i >= 0; i--) {
            try {
                WeakReference<Activity> reference = activityStack.get(i);
                if (reference != null) {
                    Activity item = reference.get();
                    // Matches the destroyed instance itself, so another live instance of the same
                    // class keeps its entry. Entries whose referent was cleared are skipped and
                    // stay in the stack.
                    if (item == activity) {
                        activityStack.remove(i);
                        // Stops after the first match from the top, so only one entry goes even if
                        // the same instance was pushed twice.
                        break;
                    }
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * 注册Activity生命周期回调
     *
     * @param application Application实例
     */
    public void register(Application application) {
        if (application == null) return;
        application.registerActivityLifecycleCallbacks(lifecycleCallbacks);
    }
}
