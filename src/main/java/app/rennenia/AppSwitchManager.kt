/*
 * Watches foreground switches into a chosen set of packages and pages, and asks a bound layout
 * extraction service to extract each matching page entry. initAppSwitch works on a background
 * coroutine: it registers a date-change receiver, then calls registerAppSwitchObserver. That
 * method rebuilds observeMap, splits it into size-limited batches and registers one
 * AppSwitchObserver per batch. Each observer learns the current package from onAppEnter and the
 * page from onActivityEnter. It then runs the enable, frequency, sample and pressure checks, binds
 * the service if needed and waits on the shared latch. observeMap, observers, extractService,
 * latch and lastObserveTime are object-level state shared by all observers and the connection
 * callbacks.
 */
package app.rennenia

import android.app.ForegroundServiceStartNotAllowedException
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.ServiceConnection
import android.os.DeadObjectException
import android.os.IBinder
import android.os.RemoteException
import android.provider.Settings
import app.broadcast.FeatureOption
import app.broadcast.ServiceAvailability
import app.broadcast.SgLogger
import app.broadcast.StringMasker
import app.broadcast.TimeUtil
import app.broadcast.VolumeEnvironment
import app.extract.ExtractServiceInterface
import com.oplus.app.OplusAppEnterInfo
import com.oplus.app.OplusAppExitInfo
import com.oplus.app.OplusAppSwitchConfig
import com.oplus.app.OplusAppSwitchManager
import com.oplus.securityguard.rennenia.RenneNiaForegroundService
import com.oplus.securityguard.rennenia.DateChangedReceiver
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

object AppSwitchManager {
    private const val TAG = "AppSwitchManager"

    // 单批注册的包名与页面名字符总长上限
    private const val MSG_SIZE_LIMIT = 300000

    /**
     * SupervisorJob keeps one failed launch from cancelling the scope, so later initAppSwitch
     * calls can still launch.
     */
    private val scope: CoroutineScope by lazy {
        CoroutineScope(Dispatchers.Default + SupervisorJob())
    }
    /**
     * Holds one observer per registered batch; unregisterAppSwitchObserver empties it before each
     * re-registration.
     */
    private val observers: ArrayList<AppSwitchObserver> by lazy { ArrayList<AppSwitchObserver>() }
    private val connection: ExtractServiceConnection by lazy {
        ExtractServiceConnection()
    }
    /**
     * Set once the date receiver is registered and never reset, so the receiver is registered at
     * most once per process.
     */
    @Volatile
    private var receiverRegistered: Boolean = false
    /**
     * Holds the result of the most recent batch registration call and is cleared on unregister.
     */
    private var registered: Boolean = false

    // 标识是否建立了Service连接
    private var serviceConnected = false
    private var appContext: Context? = null
    /**
     * Replaced on each bind attempt in onActivityEnter and counted down when the service connects
     * or cannot be resolved, so the observer can wait for the connection.
     */
    private var latch: CountDownLatch? = null
    private var extractService: ExtractServiceInterface? = null
    /**
     * Maps each package name to its observed page names; it is rebuilt on each registration and
     * read by every observer to decide whether an entered page matters.
     */
    private val observeMap = HashMap<String, List<String>>()
    /**
     * Set only after a registration with a non-empty map; onAppEnter compares it with the current
     * time to detect a day change.
     */
    var lastObserveTime: Long = 0L
        private set

    /**
     * Stores the application context for the observers, then checks enablement and registers on a
     * background coroutine, so the caller returns at once; forceUpdate is passed through to
     * replace an existing registration.
     */
    @JvmStatic
    fun initAppSwitch(context: Context, forceUpdate: Boolean = false) {
        SgLogger.debug(TAG, "initAppSwitch")
        appContext = context.applicationContext
        scope.launch {
            if (!FrequencyLimitManager.isEnabled(context)) {
                SgLogger.warn(TAG, "initAppSwitch not enabled.")
                return@launch
            }
            registerDateChangedReceiver(context)
            registerAppSwitchObserver(context, forceUpdate)
        }
    }

    /**
     * Tries the first package for the extraction action and falls back to the second; if neither
     * resolves, it counts the latch down so a waiting observer is released without a service.
     */
    @JvmStatic
    fun bindLayoutExtractService(context: Context) {
        //动作名和包名 绑定同一个Service
        val extractIntent = Intent("com.oplus.phonemanager.ACTION_LAYOUT_EXTRACT").apply {
            setPackage("com.coloros.phonemanager")
        }
        if (!ServiceAvailability.hasMatchingService(context, extractIntent)) {
            extractIntent.setPackage("com.oplus.phonemanager")
            if (!ServiceAvailability.hasMatchingService(context, extractIntent)) {
                SgLogger.info(TAG, "bindLayoutExtractService not available.")
                latch?.countDown()
                return
            }
        }
        SgLogger.info(TAG, "bindLayoutExtractService now bind service")
        context.bindService(extractIntent, connection, Context.BIND_AUTO_CREATE)
    }

    /**
     * Synchronized so that concurrent init and re-registration cannot interleave on observers and
     * observeMap; returns false when already registered without forceUpdate, when disabled or when
     * nothing is observed, and otherwise returns the last batch's registration result.
     */
    @JvmStatic
    @Synchronized
    fun registerAppSwitchObserver(context: Context, forceUpdate: Boolean = false): Boolean {
        if (registered && !forceUpdate) {
            SgLogger.debug(TAG, "registerAppSwitchObserver already registered, return")
            return false
        }
        // 清空已注册的未销毁的原注册
        unregisterAppSwitchObserver(context)

        // This check comes after the unregister, so turning the feature off still tears down any
        // old registration.
        if (!FrequencyLimitManager.isEnabled(context)) {
            SgLogger.debug(TAG, "registerAppSwitchObserver not enabled, return")
            return false
        }
        observeMap.clear()
        observeMap.putAll(buildObserveAppMap(context))
        SgLogger.debug(TAG, "registerAppSwitchObserver count=${observeMap.keys.size}")
        // 观察列表不为空，注册osense回调
        if (observeMap.isNotEmpty()) {
            FilterUtils.registerOsenseCallback()
        }

        // Entries gather into appList and activityList until the next package would bring the
        // total to MSG_SIZE_LIMIT characters; then the pending batch is registered under its own
        // observer and a fresh config is started.
        var batch = 0
        var msgSize = 0
        var appSwitchConfig = OplusAppSwitchConfig()
        val appList = ArrayList<String>()
        val activityList = ArrayList<String>()

        observeMap.keys.forEach { app ->
            val targetActivities = observeMap[app] ?: return@forEach
            val activitySize = targetActivities.sumOf { it.length }
            val size = app.length + activitySize
            // For example, with 299,000 characters pending and a 20-character package whose pages
            // total 1,000, the sum is 300,020 >= 300,000, so the pending batch is flushed and this
            // package opens the next one.
            if (msgSize + size >= MSG_SIZE_LIMIT) {
                val observer = AppSwitchObserver()
                observer.index = batch
                observers.add(observer)
                // 2: 包名列表，1: 页面列表
                appSwitchConfig.addAppConfig(2, appList)
                appSwitchConfig.addAppConfig(1, activityList)
                registered = OplusAppSwitchManager.getInstance().registerAppSwitchObserver(context, observer, appSwitchConfig)
                SgLogger.debug(
                    TAG, "registerAppSwitchObserver batch index=$batch, size=${msgSize + size}" +
                            ", isRegistered:$registered"
                )
                appSwitchConfig = OplusAppSwitchConfig()
                batch++
                appList.clear()
                activityList.clear()
                msgSize = 0
            }
            // The current entry is added after any flush, so it is counted in the new batch.
            msgSize += size
            appList.add(app)
            activityList.addAll(targetActivities)
        }
        // Registers the remainder that never reached the limit as the final batch.
        if (appList.isNotEmpty()) {
            val observer = AppSwitchObserver()
            observer.index = batch
            observers.add(observer)
            appSwitchConfig.addAppConfig(2, appList)
            appSwitchConfig.addAppConfig(1, activityList)
            registered = OplusAppSwitchManager.getInstance().registerAppSwitchObserver(context, observer, appSwitchConfig)
            SgLogger.debug(TAG, "registerAppSwitchObserver last batch index=$batch, isRegistered:$registered")
        }
        SgLogger.info(TAG, "registerAppSwitchObserve needObserve size=${observeMap.size}")
        // With nothing observed, neither the foreground service nor the daily limit update runs.
        if (observeMap.isEmpty()) {
            return false
        }
        try {
            // The start depends on shouldStartForegroundService, and a refusal by the system is
            // only logged, so registration still completes.
            if (shouldStartForegroundService(context)) {
                context.startForegroundService(Intent(context, RenneNiaForegroundService::class.java))
            }
        } catch (e: ForegroundServiceStartNotAllowedException) {
            SgLogger.error(TAG, "registerAppSwitchObserver not allowed：$e")
        }

        // Passes the packages observed this time, with forceUpdate, to FrequencyLimitManager.
        FrequencyLimitManager.updateDailyPackageLimit(context, observeMap.keys.toList(), forceUpdate)
        lastObserveTime = System.currentTimeMillis()
        return registered
    }

    /**
     * Listens for ACTION_DATE_CHANGED with a receiver that is not exported to other apps; the flag
     * check makes this a one-time registration.
     */
    @JvmStatic
    @Synchronized
    private fun registerDateChangedReceiver(context: Context) {
        if (receiverRegistered) {
            SgLogger.debug(TAG, "registerDateChangedReceiver already registered, skip")
            return
        }
        SgLogger.debug(TAG, "registerDateChangedReceiver")
        val receiver = DateChangedReceiver()
        val intentFilter = IntentFilter().apply {
            addAction(Intent.ACTION_DATE_CHANGED)
        }
        context.registerReceiver(receiver, intentFilter, Context.RECEIVER_NOT_EXPORTED)
        receiverRegistered = true
    }

    /**
     * 以下情况都不会启动前台服务
     * 1.FeatureOption 判断不满足
     * 2.近期忽略过通知
     * 3.没有检测到用户解锁
     * 4.没有开启拦截恶意组建开关
     * **/
    private fun shouldStartForegroundService(context: Context): Boolean {
        return !FeatureOption.isUnsupported() &&
                !FrequencyLimitManager.isNotificationIgnoredRecently(context) &&
                VolumeEnvironment.isUserUnlocked(context) &&
                isBlockMaliciousSwitchOn(context)
    }

    private fun isBlockMaliciousSwitchOn(context: Context): Boolean = runCatching {
        // Any failure reading the secure setting counts as off, and a missing setting defaults to
        // 0, which is also off.
        Settings.Secure.getInt(context.contentResolver, "block_malicious_component_switch", 0) == 1
    }.getOrDefault(false)


    /**
     * Unregisters every batch observer and the osense callback and clears registered; with no
     * observers it still unregisters the callback.
     */
    @JvmStatic
    @Synchronized
    fun unregisterAppSwitchObserver(context: Context) {
        SgLogger.debug(TAG, "unregisterAppSwitchObserver isRegistered=$registered")
        observers.forEach {
            OplusAppSwitchManager.getInstance().unregisterAppSwitchObserver(context, it)
        }
        observers.clear()
        FilterUtils.unregisterOsenseCallback()
        registered = false
    }

    /**
     * Caps the observed packages at the configured maximum. When the full map is larger, packages
     * entered most often come first, then random remaining packages fill the free slots. For
     * example, with max 3 and 5 packages of which one was used, that one is taken, then 2 of the
     * other 4 at random.
     */
    @JvmStatic
    private fun buildObserveAppMap(context: Context): HashMap<String, List<String>> {
        val allObserveMap = FilterUtils.getPackageActivityMap(context)
        val max = FrequencyLimitManager.getMaxObserveAppCount(context)
        SgLogger.debug(TAG, "getObserveAppMap allObserveSize=${allObserveMap.size}, max=${max}")
        // 数量未超过最大值，直接返回
        if (allObserveMap.size <= max) {
            return allObserveMap
        }
        val resultMap = HashMap<String, List<String>>()
        val lastDayPackageUsedMap = IdentifyRecord.countEnterActivities(context)
        SgLogger.debug(TAG, "getObserveAppMap used=${lastDayPackageUsedMap.size}")
        val restAppSet = HashSet<String>()
        allObserveMap.forEach {
            restAppSet.add(it.key)
        }
        // 从昨日有进入页面的中筛选
        lastDayPackageUsedMap.toSortedMap { a, b ->
            val valueA = lastDayPackageUsedMap[a] ?: 0
            val valueB = lastDayPackageUsedMap[b] ?: 0
            // 次数相同时按包名排序，避免被排序表合并
            if (valueB != valueA) valueB - valueA else a.compareTo(b)
        }.forEach {
            // 跳过进入次数为0的
            if (it.value <= 0 || resultMap.size >= max) {
                return@forEach
            }
            // A package is removed from the pool even if it is not observable, so the random fill
            // never picks it; a used package that is absent from allObserveMap takes no slot.
            restAppSet.remove(it.key)
            allObserveMap[it.key]?.let { activities ->
                resultMap[it.key] = activities
            }
        }
        // 剩下的随机补充
        while (resultMap.size < max && restAppSet.isNotEmpty()) {
            val selectedApp = restAppSet.random()
            restAppSet.remove(selectedApp)
            allObserveMap[selectedApp]?.let { activities ->
                resultMap[selectedApp] = activities
            }
        }
        return resultMap
    }

    /**
     * Updates the shared service flag and interface from bind callbacks and releases the latch
     * once the binder is usable.
     */
    private class ExtractServiceConnection : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
            SgLogger.debug(TAG, "onServiceConnected")
            serviceConnected = true
            extractService = ExtractServiceInterface.Stub.asInterface(service)

            // When the binder dies, both the flag and the interface are cleared so the next page
            // entry rebinds; a failing linkToDeath is only logged.
            kotlin.runCatching {
                // 进程死亡之后
                service?.linkToDeath(IBinder.DeathRecipient(::onIBinderDied), 0)
            }.onFailure { error ->
                SgLogger.warn(TAG, "linkToDeath failure:$error")
            }
            // Counted down after extractService is set, so a waiting observer sees the interface.
            latch?.countDown()
        }

        private fun onIBinderDied() {
            serviceConnected = false
            extractService = null
        }

        /**
         * Only the flag is cleared here; onActivityEnter still rebinds because it checks the flag
         * as well as the interface.
         */
        override fun onServiceDisconnected(name: ComponentName?) {
            SgLogger.debug(TAG, "onServiceDisconnected")
            serviceConnected = false
        }
    }

    /**
     * Each registered batch has one of these, and every instance filters against the shared
     * observeMap rather than against its own batch.
     */
    class AppSwitchObserver : OplusAppSwitchManager.OnAppSwitchObserver {
        /**
         * Set by onAppEnter and cleared by onAppExit; onActivityEnter needs it set to act.
         */
        private var packageName: String? = null
        private var activityName: String? = null
        /**
         * Batch number, used only in log lines.
         */
        var index = 0

        /**
         * Records the entered page, and when the page belongs to the current package in observeMap
         * and passes the checks, records an identification and calls extract, binding the service
         * first if needed.
         */
        override fun onActivityEnter(enterInfo: OplusAppEnterInfo?) {
            SgLogger.debug(
                TAG, "onActivityEnter index[" + index
                        + "] " + enterInfo?.targetName?.substringAfterLast(".")
            )
            activityName = enterInfo?.targetName
            // 触发采集流程
            val pName = packageName
            val aName = activityName
            val context = appContext ?: return
            if (pName.isNullOrEmpty() || aName.isNullOrEmpty()) {
                SgLogger.debug(TAG, "onActivityEnter empty target")
                return
            }
            val activityList = observeMap[pName]
            // Both the package and this exact page must be listed; for example, a package mapped
            // to [X] is ignored when page Y is entered.
            if (!observeMap.keys.contains(pName) || activityList?.contains(aName) != true) {
                SgLogger.debug(TAG, "onActivityEnter no need observe")
                return
            }

            // Recorded before the checks below, so every observed entry is counted even when
            // extraction is then skipped.
            IdentifyRecord.recordEnter(context, pName, aName)

            if (!FrequencyLimitManager.isEnabled(context)) {
                SgLogger.debug(TAG, "onActivityEnter ad identify not enabled.")
                // A disabled feature tears down all observers, not just this one.
                AppSwitchManager.unregisterAppSwitchObserver(context)
                return
            }
            if (FrequencyLimitManager.isFrequencyLimited(context, pName, aName)) {
                SgLogger.debug(TAG, "onActivityEnter frequency limited.")
                return
            }

            if (!FrequencyLimitManager.isInSample(context)) {
                SgLogger.debug(TAG, "onActivityEnter not in sample rating")
                return
            }

            if (FilterUtils.isPressureLimited(context)) {
                SgLogger.info(TAG, "onActivityEnter device environment limited.")
                return
            }
            IdentifyRecord.recordIdentify(context, pName, aName)
            // Any previous latch is released before it is replaced, so an earlier waiter is not
            // left blocked; the new latch is counted down by onServiceConnected or by a failed
            // lookup.
            if (!serviceConnected || extractService == null) {
                latch?.countDown()
                latch = CountDownLatch(1)
                SgLogger.debug(TAG, "onActivityEnter bind service")
                // 绑定采集服务
                appContext?.let {
                    bindLayoutExtractService(it)
                } ?: latch?.countDown()
            }
            // When the service was already connected, the latch is either null or already at zero,
            // so this returns at once; otherwise the wait is capped at 3 seconds and extraction
            // goes ahead only if extractService was set.
            val waitResult = latch?.await(3000, TimeUnit.MILLISECONDS)
            SgLogger.debug(TAG, "onActivityEnter [${waitResult}] extract")
            try {
                // 调用广告采集
                val service = extractService
                if (service != null) {
                    service.extract(packageName, activityName)
                } else {
                    SgLogger.warn(TAG, "onActivityEnter null context")
                    serviceConnected = false
                }
            } catch (e: DeadObjectException) {
                SgLogger.warn(TAG, "onActivityEnter extract exception:$e")
                serviceConnected = false
                extractService = null
            } catch (e: RemoteException) {
                SgLogger.warn(TAG, "onActivityEnter extract exception:$e")
            }
        }

        override fun onActivityExit(exitInfo: OplusAppExitInfo?) {
            SgLogger.debug(
                TAG, "onActivityExit index[" + index
                        + "] " + exitInfo?.targetName?.substringAfterLast(".")
            )
            try {
                extractService?.exitActivity(packageName, activityName)
            } catch (e: RemoteException) {
                SgLogger.warn(TAG, "onActivityExit exit exception:$e")
            }
            // Clears only the page; packageName stays set until onAppExit.
            activityName = ""
        }

        override fun onAppEnter(enterInfo: OplusAppEnterInfo?) {
            SgLogger.debug(TAG, "onAppEnter index[" + index + "] " + StringMasker.maskMiddle(enterInfo?.targetName))
            packageName = enterInfo?.targetName
            // lastObserveTime only changes after a non-empty registration. Entering an app on a
            // later day re-runs the init path, forced past the existing registration.
            if (!TimeUtil.isSameDay(lastObserveTime, System.currentTimeMillis())) {
                // 监听中切换到前台的跨天，重新开始采集
                appContext?.let { initAppSwitch(it, true) }
            }
        }

        override fun onAppExit(exitInfo: OplusAppExitInfo?) {
            SgLogger.debug(TAG, "onAppExit index[" + index + "] " + StringMasker.maskMiddle(exitInfo?.targetName))
            // Once this is cleared, page entries that arrive before the next onAppEnter are
            // ignored.
            packageName = null
        }
    }

}
