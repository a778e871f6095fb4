/*
 * Decides which installed apps are candidates for activity inspection, and whether the device is
 * too loaded to do that work right now. getPackageActivityMap walks every installed package and
 * drops preinstalled, system-flagged, vendor-prefixed, trusted and secure-app packages. It maps
 * each package that remains to its declared activity class names. Load gating combines two inputs,
 * both compared against thresholds that FrequencyLimitManager reads from preferences: a pressure
 * level that SceneCallback pushes in after registerOsenseCallback, and a thermal reading. The
 * pressure level is shared object state that starts at 0. It keeps its last pushed value, even
 * after unregistering, until another event or setPressureLevel changes it.
 */
package app.rennenia

import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.util.Log
import app.broadcast.SgLogger
import com.oplus.osense.OsenseResEventClient
import com.oplus.osense.eventinfo.EventConfig
import com.oplus.osense.eventinfo.OsenseEventCallback
import com.oplus.osense.eventinfo.OsenseEventResult
import com.oplus.securityguard.data.SecureAppDatabase
import com.oplus.util.OplusHoraeThermalHelper
import java.io.File

object FilterUtils {

    /**
     * Set by registerOsenseCallback and cleared only after an unregister that does not throw;
     * while it is null, unregisterOsenseCallback does nothing.
     */
    private var osenseClient: OsenseResEventClient? = null
    private var pressureLevel = 0
    /**
     * A single lazily created instance, so unregister hands the client the same callback object
     * that register passed.
     */
    private val callbackLazy by lazy { SceneCallback() }

    fun setPressureLevel(level: Int) {
        pressureLevel = level
    }

    /**
     * With the default maximum level of 2, a pushed level of 2 is limited at once and the thermal
     * helper is not queried; a level of 1 falls through to the temperature check.
     */
    fun isPressureLimited(context: Context): Boolean {
        return pressureLevel >= FrequencyLimitManager.getMaxExtractCpuLevel(context) ||
                isTemperatureLimited(context)
    }

    /**
     * A lookup failure, such as an uninstalled package, is logged and returns an empty list, the
     * same result as a package that declares no activities.
     */
    fun getActivityNames(packageManager: PackageManager, packageName: String): List<String> {
        return runCatching {
            packageManager.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES)
                .activities?.map { it.name } ?: emptyList()
        }.onFailure {
            SgLogger.debug("FilterUtils", "getActivityListByPackageName failure:$it")
        }.getOrDefault(emptyList())
    }

    /**
     * Loads the whole secure-app table on the calling thread and keeps it as a hash set, so each
     * membership test in the filter below is a constant-time lookup.
     */
    private fun getSecureAppPackages(context: Context): Set<String> {
        return SecureAppDatabase.getInstance(context).secureAppDao().getAll().map { it.packageName }.toHashSet()
    }

    /**
     * Every package left after filtering gets an entry, even one whose activity list is empty, and
     * each list is copied into a fresh mutable list. Each package costs two PackageManager
     * lookups: one in isSystemApp and one in getActivityNames.
     */
    fun getPackageActivityMap(context: Context): HashMap<String, List<String>> {
        val pm = context.packageManager
        val installedPkgs = pm.getInstalledPackages(0)
        val pkgList = mutableListOf<String>()

        installedPkgs.forEach { pkgInfo ->
            pkgList.add(pkgInfo.packageName)
        }

        val packageActivityMap = HashMap<String, List<String>>()
        val trustedApps = FrequencyLimitManager.getTrustedPackages(context)
        val secureAppPkgs = getSecureAppPackages(context)
        // If isSystemApp fails it counts as not system, so a package that cannot be looked up is
        // still kept unless another check excludes it.
        pkgList.filterNot { pkgName ->
            isSystemApp(pm, pkgName) || isVendorPackage(pkgName) ||
                    trustedApps.contains(pkgName) || secureAppPkgs.contains(pkgName)
        }.forEach { pkgName ->
            val curActivityList = getActivityNames(pm, pkgName)
            val activityList = mutableListOf<String>()
            activityList.addAll(curActivityList)
            packageActivityMap[pkgName] = activityList
        }
        return packageActivityMap
    }

    /**
     * Plain prefix matches that include the trailing dot, so a name equal to a prefix without its
     * dot does not match.
     */
    private fun isVendorPackage(packageName: String): Boolean {
        return packageName.startsWith("com.coloros.") ||
                packageName.startsWith("com.oplus.") ||
                packageName.startsWith("com.heytap.") ||
                packageName.startsWith("com.nearme.") ||
                packageName.startsWith("com.oppo.") ||
                packageName.startsWith("com.realme.")
    }

    private fun isSystemApp(pkgManager: PackageManager, packageName: String): Boolean {
        return runCatching {
            val info = pkgManager.getPackageInfo(packageName, 0)
            hasSystemFlag(info) || isOutsideDataPartition(info)
        }.onFailure {
            SgLogger.debug("FilterUtils", "isSystemApp failure:$it")
        }.getOrDefault(false)
    }

    /**
     * FLAG_UPDATED_SYSTEM_APP covers preinstalled apps whose updates live under /data, which the
     * partition check alone would let through.
     */
    private fun hasSystemFlag(info: PackageInfo?): Boolean {
        if (info == null) return false
        val flags = info.applicationInfo?.flags ?: return false
        return (flags and ApplicationInfo.FLAG_SYSTEM) != 0 ||
                (flags and ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0
    }

    // Apps installed from a partition other than /data are treated as preinstalled.
    private fun isOutsideDataPartition(info: PackageInfo?): Boolean {
        if (info == null) return false
        // Takes the second path segment, because the leading separator yields an empty first
        // element: "/data/app/x/base.apk" gives "data" and returns false, while
        // "/system/app/Foo/Foo.apk" gives "system" and returns true. A missing source dir or a
        // one-segment path gives null and returns false.
        return runCatching {
            val firstDirName = info.applicationInfo?.publicSourceDir
                ?.split(File.separator)
                ?.getOrNull(1)
            firstDirName != null && firstDirName != "data"
        }.onFailure {
            Log.e("", "get partition error for: ${info.packageName}")
        }.getOrDefault(false)
    }

    private fun isTemperatureLimited(context: Context): Boolean {
        return runCatching {
            // Compared with >= against the stored maximum, which defaults to 38.0. Any failure
            // reading the thermal value returns false, so temperature does not block work in that
            // case.
            val temp = OplusHoraeThermalHelper.getInstance().currentThermal
            val threshold = FrequencyLimitManager.getMaxExtractTemperature(context)
            SgLogger.debug("FilterUtils", "isTemperatureLimitStatus temp=$temp, max=$threshold")
            temp >= threshold
        }.onFailure {
            SgLogger.error("FilterUtils", "isTemperatureLimitStatus failure=$it")
        }.getOrDefault(false)
    }

    fun registerOsenseCallback() {
        osenseClient = OsenseResEventClient.getInstance()
        // Subscribes to the single event type 103. A registration failure is only logged, and
        // osenseClient stays set even though no callback was registered.
        val eventConfig = EventConfig(setOf(103))
        runCatching {
            osenseClient?.registerEventCallback(getSceneCallback(), eventConfig)
        }.onFailure { throwable ->
            SgLogger.warn("FilterUtils", "registerOsenseEventCallback failure:$throwable")
        }
    }

    fun unregisterOsenseCallback() {
        runCatching {
            // If unregistering throws, the client is not cleared, so a later call tries again.
            osenseClient?.unregisterEventCallback(getSceneCallback())
            osenseClient = null
        }.onFailure { throwable ->
            SgLogger.warn("FilterUtils", "registerOsenseEventCallback failure:$throwable")
        }
    }

    private fun getSceneCallback(): SceneCallback {
        return callbackLazy
    }

    private class SceneCallback : OsenseEventCallback() {
        /**
         * The local pressureLevel shadows the object field; only the value read here is passed to
         * setPressureLevel. A null result is ignored. Bundle.getInt returns 0 for a missing key,
         * so extras without "level" reset the level to 0, and only null extras leave it unchanged.
         */
        override fun onEventSceneChanged(result: OsenseEventResult?) {
            super.onEventSceneChanged(result)
            result ?: return
            val type = result.eventType
            val state = result.eventStateType
            val extraData = result.extraData
            val pressureLevel = extraData?.getInt("level")
            val cpuLoad = extraData?.getInt("cpuLoad")
            val lastCpuLoadLevel = extraData?.getInt("lastCpuLoadLevel")
            SgLogger.info(
                "FilterUtils",
                "onEventSceneChanged() type:$type, state:$state, level:$pressureLevel," +
                        "cpuLoad:$cpuLoad, lastCpuLoadLevel:$lastCpuLoadLevel"
            )
            pressureLevel?.let { setPressureLevel(it) }
        }
    }
}
