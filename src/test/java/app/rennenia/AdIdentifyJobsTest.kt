/*
 * Runs the ad identification jobs end to end under Robolectric. Configuration arrives through
 * SecurityEventProvider.call, and observers register on the app switch manager. Tests check
 * observers by delivering app and activity entries to it, and see extraction in the calls
 * LayoutExtractService records. Config sync registers in the background, so sync() waits for its
 * daily stamp in shared preferences before asserting. Static state in AppSwitchManager,
 * FrequencyLimitManager, FilterUtils and the thermal helper outlives each test, which is why setUp
 * stamps today's split and tearDown undoes observers, control, pressure and temperature.
 */
package app.rennenia

import android.app.Application
import android.app.Notification
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.ServiceInfo
import android.os.Bundle
import android.os.Looper
import android.provider.Settings
import app.broadcast.TimeUtil
import com.coloros.securityguard.R
import com.oplus.app.OplusAppSwitchManager
import com.oplus.osense.OsenseResEventClient
import com.oplus.osense.eventinfo.OsenseEventResult
import com.oplus.phonemanager.LayoutExtractService
import com.oplus.securityguard.data.SecureAppDatabase
import com.oplus.securityguard.data.SecurityEventProvider
import com.oplus.securityguard.rennenia.DateChangedReceiver
import com.oplus.securityguard.rennenia.RenneNiaForegroundService
import com.oplus.util.OplusHoraeThermalHelper
import host.RenneniaApps
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.text.SimpleDateFormat
import java.util.Date

/** The ad identification jobs, driven through the provider, the start, broadcasts and the vendor stand-ins. */
@RunWith(RobolectricTestRunner::class)
class AdIdentifyJobsTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    /**
     * A singleton, so observers registered in one test stay until tearDown unregisters them.
     */
    private val switches = OplusAppSwitchManager.getInstance()

    @Before
    fun setUp() {
        RenneniaApps.register()
        // today's split done, so only a forced registration (a config sync) stamps the day again:
        // the start's own registration, still running in the background, cannot pass for it
        FrequencyLimitManager.updateDailyPackageLimit(app, listOf("com.example.none"), true)
    }

    @After
    fun tearDown() {
        // tests share one process: leave nothing observed for the next test's start
        AppSwitchManager.unregisterAppSwitchObserver(app)
        // These restore static defaults a test may have changed, since a leftover control switch,
        // pressure level or temperature would alter the gates in the next test.
        FrequencyLimitManager.setFrequencyControlEnabled(true)
        FilterUtils.setPressureLevel(0)
        OplusHoraeThermalHelper.getInstance().currentThermal = 0f
    }

    @Test
    fun syncConfigObservesMostUsedThirdPartyAppsAndSplitsLimits() {
        // The activity count caps each app's daily limit, as the split at the end shows.
        install(app, "com.example.a", 3)
        install(app, "com.example.b", 5)
        install(app, "com.example.c", 2)
        // The updated system app, the app under /system, the vendorapp package, the app in pkgList
        // and the app in secureApps are all left out, so only a, b and c are observed below.
        install(app, "com.example.updated", 2, ApplicationInfo.FLAG_UPDATED_SYSTEM_APP)
        install(app, "com.example.preloaded", 2, source = "/system/app/preloaded/base.apk")
        install(app, "com.oplus.vendorapp", 2)
        install(app, "com.example.trusted", 2)
        install(app, "com.example.secure", 2)
        // Writes straight into the secureApps table through the database's open helper.
        SecureAppDatabase.getInstance(app).openHelper.writableDatabase
            .execSQL("insert or replace into secureApps (packageName) values (?)", arrayOf("com.example.secure"))
        val all = listOf("com.example.a", "com.example.b", "com.example.c", "com.example.updated",
            "com.example.preloaded", "com.oplus.vendorapp", "com.example.trusted", "com.example.secure")
        val trusted = arrayListOf("com.example.trusted")

        // A caller other than the default package gets null and changes nothing, and the maximum
        // stays at its default 30.
        assertNull(call("syncRenneNiaConfig", config(maxObserveAppCount = 2, trusted = trusted), "com.example.other"))
        assertEquals(30, FrequencyLimitManager.getMaxObserveAppCount(app))

        sync(config(trusted = trusted))
        // A positive count from deliverAppEnter marks an app that is observed.
        assertEquals(listOf("com.example.a", "com.example.b", "com.example.c"), all.filter { switches.deliverAppEnter(it) > 0 })

        // over the maximum, yesterday's most used come first and yesterday's use splits the limit
        yesterday(app, "com.example.a;A0", "com.example.a;A1", "com.example.b;B0")
        sync(config(maxObserveAppCount = 2, trusted = trusted))
        // With room for only 2, c is dropped although it is installed.
        assertEquals(listOf("com.example.a", "com.example.b"), all.filter { switches.deliverAppEnter(it) > 0 })
        // limit 10 over 3 entries: a 2*10/3+1 = 7 capped at its 3 activities, b 1*10/3+1 = 4
        assertEquals(3, FrequencyLimitManager.getPackageDailyLimit(app, "com.example.a"))
        assertEquals(4, FrequencyLimitManager.getPackageDailyLimit(app, "com.example.b"))
    }

    @Test
    fun frequencyControlConfigRoundTrips() {
        // A foreign caller cannot change the setting, so the read that follows still shows the
        // default true.
        assertNull(call("syncRenneNiaFrequencyControlConfig", Bundle().apply { putBoolean("isLimited", false) }, "com.example.other"))
        assertTrue(call("getRenneNiaFrequencyControlConfig", null)!!.getBoolean("isLimited"))
        // The same call from the default caller's accepted peer turns limiting off, and a foreign
        // caller cannot read the setting either.
        call("syncRenneNiaFrequencyControlConfig", Bundle().apply { putBoolean("isLimited", false) }, "com.coloros.phonemanager")
        assertFalse(call("getRenneNiaFrequencyControlConfig", null)!!.getBoolean("isLimited"))
        assertNull(call("getRenneNiaFrequencyControlConfig", null, "com.example.other"))
    }

    @Test
    fun startRegistersDateReceiverOnceAndDateChangeObservesAgain() {
        install(app, NEWS, 2)
        // Robolectric gives each test its own application in one shared process; the start's
        // receiver flag is per process, so clear it to start as a new process would
        val flag = AppSwitchManager::class.java.getDeclaredField("receiverRegistered").apply { isAccessible = true }
        // Waits until any start from an earlier test has set the flag, so clearing it here is not
        // undone afterwards.
        await("an earlier start") { flag.getBoolean(null) }
        // Unregistering the old receivers and clearing the flag run as one unit under the class's
        // monitor.
        synchronized(AppSwitchManager::class.java) {
            dateReceivers().forEach { app.unregisterReceiver(it) }
            flag.setBoolean(null, false)
        }
        // Calling onCreate again runs the start as a process launch would.
        app.onCreate()
        // an app entry before the start stamps the day would itself observe again
        await("observing from the start") { dateReceivers().size == 1 &&
            TimeUtil.isSameDay(AppSwitchManager.lastObserveTime, System.currentTimeMillis()) && switches.deliverAppEnter(NEWS) == 1 }

        // a new day observes again over the registration in place: on the date change, and on
        // entering an app when the last observation was on an earlier day
        install(app, "com.example.later", 2)
        // The broadcast is delivered only when the main looper is idled.
        app.sendBroadcast(Intent(Intent.ACTION_DATE_CHANGED))
        shadowOf(Looper.getMainLooper()).idle()
        // com.example.later was installed after the first observation, so seeing it observed
        // proves a new observation ran.
        await("observing after the date change") { switches.deliverAppEnter("com.example.later") == 1 }
        install(app, "com.example.nextday", 2)
        // Moving the last observation a day back makes the next app entry the first of a new day.
        AppSwitchManager::class.java.getDeclaredField("lastObserveTime").apply { isAccessible = true }
            .setLong(null, System.currentTimeMillis() - 86400000)
        switches.deliverAppEnter(NEWS)
        await("observing after an entry on a later day") { switches.deliverAppEnter("com.example.nextday") == 1 }
        sync(config())
        // After the date change, the later-day entry and a sync, there is still one receiver, so
        // observing again registers no second one.
        assertEquals(1, dateReceivers().size)
    }

    @Test
    fun activityEnterPassingEveryGateExtractsAndFailingGateStops() {
        install(app, NEWS, 3)
        // A sample rate of 1 puts every entry in the sample, leaving only the limits, pressure and
        // heat to stop extraction.
        sync(config(sampleRate = 1f))
        switches.deliverAppEnter(NEWS)
        switches.deliverActivityEnter("$NEWS.A0")
        assertEquals(listOf(listOf("extract", NEWS, "$NEWS.A0")), LayoutExtractService.CALLS)
        // A successful extraction also marks the activity as identified for today.
        assertTrue(IdentifyRecord.isActivityIdentified(app, NEWS, "$NEWS.A0"))
        switches.deliverActivityExit("$NEWS.A0")
        assertEquals(listOf("exitActivity", NEWS, "$NEWS.A0"), LayoutExtractService.CALLS.last())

        // the app's daily limit (1 with no use yesterday) stops the next activity; the entry still counts
        switches.deliverActivityEnter("$NEWS.A1")
        // Still only the extract and exitActivity calls.
        assertEquals(2, LayoutExtractService.CALLS.size)
        assertEquals(1, todayEntries("$NEWS;$NEWS.A1"))

        // without frequency control, CPU pressure from osense and then heat hold it back
        FrequencyLimitManager.setFrequencyControlEnabled(false)
        // With frequency control off, the pressure level from scene(2) holds the next entry back.
        assertEquals(1, scene(2))
        switches.deliverActivityEnter("$NEWS.A1")
        OplusHoraeThermalHelper.getInstance().currentThermal = 38f
        // Level 1 lifts the pressure gate, leaving the 38-degree temperature to hold the entry
        // back, and the count check confirms neither entry extracted.
        scene(1)
        switches.deliverActivityEnter("$NEWS.A1")
        assertEquals(2, LayoutExtractService.CALLS.size)
        OplusHoraeThermalHelper.getInstance().currentThermal = 30f
        switches.deliverActivityEnter("$NEWS.A1")
        // At 30 degrees every gate passes and A1 is extracted.
        assertEquals(listOf("extract", NEWS, "$NEWS.A1"), LayoutExtractService.CALLS.last())

        // turned off: the next entry drops every observer
        FrequencyLimitManager.saveAdConfig(app, FrequencyLimitManager.AdConfig(false, 10, 1f, 30, 38f, 2, null))
        switches.deliverActivityEnter("$NEWS.A2")
        assertEquals(0, switches.deliverAppEnter(NEWS))
        // A2 was not extracted, so the count stays at 3.
        assertEquals(3, LayoutExtractService.CALLS.size)
    }

    @Test
    fun foregroundServiceFollowsSwitchAndIgnoredNotification() {
        install(app, NEWS, 1)
        // The setting switch is not on yet, so a sync starts no foreground service.
        sync(config())
        assertEquals(0, foregroundStarts().size)

        Settings.Secure.putInt(app.contentResolver, SWITCH, 1)
        sync(config())
        val intent = foregroundStarts().single()
        // a target-35 device refuses startForeground to a service that declares no type
        assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE,
            app.packageManager.getServiceInfo(intent.component!!, 0).foregroundServiceType)
        // Creates and starts the service from the recorded intent, so its foreground notification
        // can be read.
        val service = Robolectric.buildService(RenneNiaForegroundService::class.java, intent).create().startCommand(0, 1).get()
        val notification = shadowOf(service).lastForegroundNotification
        assertEquals(app.getString(R.string.ad_identify_title), notification.extras.getString(Notification.EXTRA_TITLE))

        // Sending the delete intent acts as dismissing the notification, and the idle runs the
        // handling on the main looper.
        notification.deleteIntent.send()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(FrequencyLimitManager.isNotificationIgnoredRecently(app))
        // Clears the earlier start so the count below sees only what the next sync does.
        shadowOf(app).clearStartedServices()
        sync(config())
        // A recently ignored notification keeps the sync from starting the service again.
        assertEquals(0, foregroundStarts().size)

        Settings.Secure.putInt(app.contentResolver, SWITCH, 0)
        // notifyChange tells observers of the setting, so the running service sees the switch go
        // off.
        app.contentResolver.notifyChange(Settings.Secure.getUriFor(SWITCH), null)
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(shadowOf(service).isStoppedBySelf)
        assertTrue(shadowOf(service).isForegroundStopped)
    }

    /**
     * Starts Robolectric recorded since the last clear, narrowed to the foreground service's
     * class.
     */
    private fun foregroundStarts() = shadowOf(app).allStartedServices
        .filter { it.component?.className == RenneNiaForegroundService::class.java.name }

    /**
     * Today's entry count for one package;activity key, read from the preference file named by
     * today's date.
     */
    private fun todayEntries(key: String): Int =
        app.getSharedPreferences("daily_identify_record_" + SimpleDateFormat("yyyyMMdd").format(Date()), 0)
            .getInt("enter_activity_$key", 0)

    /**
     * pkgList is put only when a trusted list is given, and the defaults are 30 apps, a rate of
     * 0.01 and a total limit of 10.
     */
    private fun config(maxObserveAppCount: Int = 30, sampleRate: Float = 0.01f, trusted: ArrayList<String>? = null) =
        Bundle().apply {
            putBoolean("enabled", true)
            putInt("totalLimit", 10)
            putFloat("sampleRate", sampleRate)
            putInt("maxObserveAppCount", maxObserveAppCount)
            trusted?.let { putStringArrayList("pkgList", it) }
        }

    /**
     * Builds a provider for each call and sets the calling package it checks callers against.
     */
    private fun call(method: String, extras: Bundle?, caller: String = "com.oplus.phonemanager"): Bundle? {
        val provider = Robolectric.setupContentProvider(SecurityEventProvider::class.java, AUTHORITY)
        shadowOf(provider).setCallingPackage(caller)
        return provider.call(method, null, extras)
    }

    /** syncRenneNiaConfig, then waits for the forced registration it runs in the background. */
    private fun sync(extras: Bundle) {
        // The 2 ms pause puts start after any stamp from an earlier sync in the same millisecond,
        // so the wait can pass only on this sync's stamp.
        Thread.sleep(2)
        val start = System.currentTimeMillis()
        call("syncRenneNiaConfig", extras)
        val prefs = app.getSharedPreferences("ad_identify_config", 0)
        await("observation") { prefs.getLong("last_daily_config_time", 0) >= start }
    }

    /**
     * Delivers a scene event that carries the given level in its extras, and returns what
     * deliverEventResult returns.
     */
    private fun scene(level: Int) = OsenseResEventClient.getInstance()
        .deliverEventResult(OsenseEventResult(103, 1, Bundle().apply { putInt("level", level) }))

    private fun dateReceivers() = shadowOf(app).registeredReceivers
        .map { it.broadcastReceiver }.filterIsInstance<DateChangedReceiver>()

    /**
     * Polls every 20 ms for up to 10 seconds; check then throws IllegalStateException naming what
     * timed out.
     */
    private fun await(what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            Thread.sleep(20)
        }
    }

    companion object {
        private const val AUTHORITY = "com.oplus.securityguard.SecurityEventProvider"
        private const val NEWS = "com.example.news"
        private const val SWITCH = "block_malicious_component_switch"
    }
}

/** Installs a third-party app (under /data unless told) with activities pkg.A0, pkg.A1, ... */
internal fun install(app: Application, pkg: String, activities: Int, flags: Int = 0, source: String = "/data/app/$pkg/base.apk") {
    val appInfo = ApplicationInfo().apply {
        packageName = pkg; this.flags = flags; sourceDir = source; publicSourceDir = source
    }
    shadowOf(app.packageManager).installPackage(PackageInfo().apply {
        packageName = pkg
        applicationInfo = appInfo
        // Names run from pkg.A0 to pkg.A(activities-1); a count of zero gives an empty array.
        this.activities = Array(activities) { i ->
            ActivityInfo().apply { name = "$pkg.A$i"; packageName = pkg; applicationInfo = appInfo }
        }
    })
}

/** Writes yesterday's record of entered activities ("package;activity"). */
internal fun yesterday(app: Application, vararg activities: String) {
    // The file name carries the date of 24 hours ago, in the same pattern todayEntries uses for
    // today.
    val name = "daily_identify_record_" + SimpleDateFormat("yyyyMMdd").format(Date(System.currentTimeMillis() - 86400000))
    val edit = app.getSharedPreferences(name, 0).edit()
    // Each key gets the count 1, and commit writes before the caller goes on.
    activities.forEach { edit.putInt("enter_activity_$it", 1) }
    edit.commit()
}
