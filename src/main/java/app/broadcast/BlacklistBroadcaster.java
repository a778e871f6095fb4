/*
 * Sends a blacklist change notice as explicit broadcasts, one per receiver component registered
 * for a given action. sendBlacklistChange calls sendBlacklistBroadcast for two action strings in
 * turn. That method asks queryBlacklistReceivers for the receiving components, builds a fresh
 * intent for each one through createBlacklistIntent, pins it to that component and sends it with a
 * receiver permission. The class keeps no state, and a null context makes both send methods return
 * before anything is queried or sent.
 */
package app.broadcast;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * 黑名单广播类，用于发送黑名单变更广播给各自对应的广播接收者
 */
public class BlacklistBroadcaster {

    /**
     * 创建包含黑名单信息的广播Intent
     *
     * @param action 广播Action
     * @param numberList 号码列表
     * @param isInsertBlacklist 是否为插入黑名单操作
     * @return Intent实例
     */
    public static Intent createBlacklistIntent(String action, ArrayList<String> numberList,
                                               boolean isInsertBlacklist) {
        Intent intent = new Intent(action);
        // The number list and the insert flag travel as extras under "number_list" and
        // "is_insert_blacklist"; a null list is put as given.
        intent.putStringArrayListExtra("number_list", numberList);
        intent.putExtra("is_insert_blacklist", isInsertBlacklist);
        return intent;
    }

    /**
     * 查询指定Action的所有广播接收组件
     *
     * @param context 上下文
     * @param action 广播Action
     * @return 组件名称列表
     */
    public static List<ComponentName> queryBlacklistReceivers(Context context, String action) {
        Intent queryIntent = new Intent(action);
        PackageManager packageManager = context.getPackageManager();
        // Flags 0 asks the package manager for every receiver matching the action with no extra
        // filtering; an empty result yields an empty list and nothing is sent.
        List<ResolveInfo> receivers = packageManager.queryBroadcastReceivers(queryIntent, 0);
        List<ComponentName> componentNames = new ArrayList<>();
        for (ResolveInfo resolveInfo : receivers) {
            ActivityInfo activityInfo = resolveInfo.activityInfo;
            // Receiver entries carry their component data in activityInfo, so its package and
            // class name identify the exact receiver to target.
            componentNames.add(new ComponentName(activityInfo.packageName, activityInfo.name));
        }
        return componentNames;
    }

    /**
     * 发送黑名单变更广播给指定Action的所有组件
     *
     * @param context 上下文
     * @param action 广播Action
     * @param numberList 号码列表
     * @param isInsertBlacklist 是否为插入黑名单操作
     */
    public static void sendBlacklistBroadcast(Context context, String action, ArrayList<String> numberList,
                                              boolean isInsertBlacklist) {
        if (context == null) {
            return;
        }
        List<ComponentName> componentNames = queryBlacklistReceivers(context, action);
        for (ComponentName componentName : componentNames) {
            // A new intent is built inside the loop because setComponent changes the intent;
            // reusing one would keep redirecting a single object between targets.
            Intent intent = createBlacklistIntent(action, numberList, isInsertBlacklist);
            intent.setComponent(componentName);
            // The permission string means only receivers holding that permission can get the
            // broadcast, on top of the explicit component target.
            context.sendBroadcast(intent,
                    "oppo.permission.OPPO_COMPONENT_SAFE");
        }
    }

    /**
     * 按两种黑名单变更Action分别发送黑名单变更广播
     *
     * @param context 上下文
     * @param numberList 号码列表
     * @param isInsertBlacklist 是否为插入黑名单操作
     */
    public static void sendBlacklistChange(Context context, ArrayList<String> numberList,
                                           boolean isInsertBlacklist) {
        if (context == null) {
            return;
        }
        // The same list and flag go out under both actions, so a component registered for both
        // receives the change twice.
        sendBlacklistBroadcast(context, "oppo.intent.action.BLACKLIST_DATA_CHANGE",
                numberList, isInsertBlacklist);
        sendBlacklistBroadcast(context, "oplus.intent.action.BLACKLIST_DATA_CHANGE",
                numberList, isInsertBlacklist);
    }
}
