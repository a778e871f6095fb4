/*
 * Serves security events and risk apps to other processes through this content provider. call()
 * routes each method name to a private handler that returns a Bundle. query() returns read-only
 * cursors over the "events" and "riskApps" tables, while insert, update, delete and getType do
 * nothing. Each call() and query() first runs DbEncryptUtil.encryptDatabase and then refreshes the
 * shared database field. Handlers that change state compare the calling package with two fixed
 * names and write through SecurityStores. Some of that work runs on GlobalScope, so the reply can
 * go back before the store is updated. query() depends on the matcher that onCreate builds.
 */
package com.oplus.securityguard.data

import android.content.ContentProvider
import android.content.ContentValues
import android.content.UriMatcher
import android.database.Cursor
import android.net.Uri
import android.os.Binder
import android.os.Bundle
import android.util.Log

import app.rennenia.AppSwitchManager
import app.rennenia.FrequencyLimitManager
import app.broadcast.DbEncryptUtil
import app.broadcast.FamilyGuardUtil
import app.broadcast.FeatureOption
import app.broadcast.RetryThrottle
import app.broadcast.SecurityStores
import app.broadcast.SgLogger
import app.broadcast.CommonUtil.isPrefEnabled
import app.broadcast.CommonUtil.setPrefEnabled
import app.broadcast.CommonUtil.setPrefEnabledByUser
import androidx.sqlite.db.SupportSQLiteQueryBuilder
import app.risk.model.RiskApp
import app.risk.model.SecurityEvent
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import net.sqlcipher.database.SQLiteDatabase
import org.json.JSONObject
import sms.SmsHelper

class SecurityEventProvider : ContentProvider() {
    /**
     * Stays null until onCreate runs. If it is still null, match() yields null in query(), no
     * branch of the when matches, and query returns a null cursor.
     */
    private var uriMatcher: UriMatcher? = null
    /**
     * Replaced on every call() and query() with SecurityGuardDatabase.getInstance, so the last
     * assignment wins; if context is null the earlier instance stays.
     */
    private var database: SecurityGuardDatabase? = null
    private val eventUri: Uri = Uri.parse("content://com.oplus.securityguard.SecurityEventProvider")

    /**
     * Encryption and the database refresh run before dispatch for every method name, including
     * names that never touch the database. An unknown method name returns null. Handlers return
     * null or an empty Bundle on rejected input, depending on the handler.
     */
    override fun call(method: String, arg: String?, extras: Bundle?): Bundle? {
        DbEncryptUtil.encryptDatabase(context, "securityguard.db",SecurityGuardDatabase.key)
        context?.let { database = SecurityGuardDatabase.getInstance(it) }
        Log.d(TAG, "call [$method]")
        return when (method) {
            "insertSecurityEvent" -> {
                callInsertSecurityEvent(arg,extras)
            }

            "insertSecurityEventReturnId" -> {
                callInsertSecurityEventReturnId(arg,extras)
            }

            "changeSecurityEvent" -> {
                callChangeEvent(arg,extras)
            }

            "queryFunctionState" -> {
                callQueryFunctionState(arg,extras)
            }

            "notifyFunctionStateChanged" -> {
                callNotifyFunctionStateChanged(arg,extras)
            }
            "notifyRiskAppChanged" -> {
                callNotifyRiskAppChanged(arg,extras)
            }

            "notifyAllRiskAppsChanged" -> {
                callNotifyAllRiskAppsChanged(arg,extras)
            }
            "getRenneNiaFrequencyControlConfig" -> {
                callGetRenneNiaFrequencyControlSwitch(arg,extras)
            }
            "syncRenneNiaFrequencyControlConfig" -> {
                callSyncRenneNiaFrequencyControlSwitch(arg,extras)
            }
            "syncRenneNiaConfig" -> {
                callSyncRenneNiaConfig(arg,extras)
            }
            "updateEventByLocalId" -> {
                callUpdateEventByLocalId(arg,extras)
            }
            else -> null
        }
    }

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?,
                       sortOrder: String?): Cursor? {
        Log.i(TAG, "query")
        // Loads the native libraries for net.sqlcipher before anything below can open the
        // encrypted database.
        SQLiteDatabase.loadLibs(context)
        DbEncryptUtil.encryptDatabase(context, "securityguard.db",SecurityGuardDatabase.key)
        context?.let { database = SecurityGuardDatabase.getInstance(it) }
        // Reached only when context was null and no earlier instance exists; the caller gets a
        // null cursor.
        if (database==null){
            Log.e(TAG,"query() DatabaseHelper is null pointer!")
            return null
        }
        // Clears the binder caller identity, so the database reads below run under this process's
        // own identity.
        Binder.clearCallingIdentity()
        val cursor: Cursor?
        when (uriMatcher?.match(uri)) {
            EVENTS -> {
                val query = SupportSQLiteQueryBuilder.builder("events").columns(projection)
                    .selection(selection, selectionArgs)
                    .orderBy(sortOrder).create()
                cursor = database?.query(query)
                Log.i(
                    TAG, "query EVENTS projection=$projection, selection=$selection, " +
                            "sortOrder=$sortOrder, count=${cursor?.count}"
                )
            }

            RISK_APPS -> {
                val query = SupportSQLiteQueryBuilder.builder("riskApps").columns(projection)
                    .selection(selection, selectionArgs)
                    .orderBy(sortOrder).create()
                cursor = database?.query(query)
                Log.i(
                    TAG, "query RISK_APPS projection=$projection, selection=$selection, " +
                            "sortOrder=$sortOrder, count=${cursor?.count}"
                )
            }

            else -> cursor = null
        }
        return cursor
    }

    /**
     * Writes are not accepted through the standard provider entry points; changes go only through
     * call().
     */
    override fun insert(uri: Uri, values: ContentValues?): Uri? {
        return null
    }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?): Int {
        return 0
    }

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?): Int {
        return 0
    }

    override fun getType(uri: Uri): String? {
        return null
    }

    /**
     * Records the process start with RetryThrottle, then registers two paths under the provider
     * authority. Those paths map to the EVENTS and RISK_APPS codes that query() switches on.
     */
    override fun onCreate(): Boolean {
        RetryThrottle.recordProcessStart()
        Log.i(TAG, "onCreate()")
        database = context?.let { SecurityGuardDatabase.getInstance(it) }
        uriMatcher = UriMatcher(UriMatcher.NO_MATCH)
        uriMatcher?.addURI("com.oplus.securityguard.SecurityEventProvider", "events", EVENTS)
        uriMatcher?.addURI("com.oplus.securityguard.SecurityEventProvider", "riskApps", RISK_APPS)
        return true
    }

    /**
     * Builds a SecurityEvent from a JSON string. A null string gives a default event. Missing keys
     * fall back through the opt* getters to 0, "" or false. For example, {"id":5,"status":2}
     * yields eventId 5, status 2 and localId "". A string that is not valid JSON makes the
     * JSONObject constructor throw.
     */
    private fun parseEventJson(eventJsonStr: String?): SecurityEvent {
        val event = SecurityEvent()
        if (eventJsonStr != null) {
            val jsonObject = JSONObject(eventJsonStr)
            event.eventId = jsonObject.optInt("id")
            event.localId = jsonObject.optString("localId")
            event.type = jsonObject.optInt("type")
            event.category = jsonObject.optInt("category")
            event.status = jsonObject.optInt("status")
            event.eventTime = jsonObject.optString("eventTime")
            event.content = jsonObject.optString("content")
            event.initialData = jsonObject.optString("initialData")
            event.name = jsonObject.optString("name")
            event.fromName = jsonObject.optString("fromName")
            event.isFromCipher = jsonObject.optBoolean("isFromCipher")
            event.detail = jsonObject.optString("detail")
            event.extend = jsonObject.optInt("extend")
            // The JSON keys do not all match the field names: "idSrc" fills srcLocalId and
            // "operator" fills operateFrom.
            event.srcLocalId = jsonObject.optString("idSrc")
            event.timeSrc = jsonObject.optString("timeSrc")
            event.operateFrom = jsonObject.optInt("operator")
            event.initialIdentify = jsonObject.optString("initialIdentify")
            event.initialDetail = jsonObject.optString("initialDetail")
            event.initialExtend = jsonObject.optString("initialExtend")
            event.initialAppendix = jsonObject.optString("initialAppendix")
        }
        return event
    }

    /**
     * Prefers the application context and falls back to the provider's own context. It returns the
     * current preference state under the key "agreed".
     */
    private fun callQueryFunctionState(arg: String?, extras: Bundle?): Bundle? {
        val context = context?.applicationContext ?: context
        if (context == null) {
            Log.w(TAG, "callQueryFunctionStateMethod appContext null")
            return null
        }

        val returnValue = Bundle()
        returnValue.putBoolean("agreed", isPrefEnabled(context))
        return returnValue
    }

    /**
     * Only the two allowed caller packages get the flag. Other callers get null.
     */
    private fun callGetRenneNiaFrequencyControlSwitch(arg: String?, extras: Bundle?): Bundle? {
        if (!isCallerAllowed()) {
            SgLogger.warn(TAG, "callGetRenneNiaFrequencyControlSwitchMethod wrong caller!")
            return null
        }
        val isLimited = FrequencyLimitManager.isFrequencyControlEnabled()
        SgLogger.info(TAG, "callGetRenneNiaFrequencyControlSwitchMethod isLimited=$isLimited")

        val returnValue = Bundle()
        returnValue.putBoolean("isLimited",isLimited)
        return returnValue
    }
    /**
     * Null extras are rejected before the caller is checked. A missing "isLimited" key reads as
     * false, so it turns frequency control off.
     */
    private fun callSyncRenneNiaFrequencyControlSwitch(arg: String?, extras: Bundle?): Bundle? {
        if (extras == null) {
            SgLogger.warn(TAG, "callSyncRenneNiaFrequencyControlSwitchMethod extras null")
            return null
        }
        if (!isCallerAllowed()) {
            SgLogger.warn(TAG, "callSyncRenneNiaFrequencyControlSwitchMethod wrong caller!")
            return null
        }
        val isLimited = extras.getBoolean("isLimited")
        FrequencyLimitManager.setFrequencyControlEnabled(isLimited)
        SgLogger.info(TAG, "callSyncRenneNiaFrequencyControlSwitchMethod isLimited=$isLimited")

        return Bundle()
    }

    /**
     * Checks the context, then extras, then the caller, and each failure returns null. It builds
     * an AdConfig from extras, saves it, and then re-initialises the app switch, in that order.
     */
    private fun callSyncRenneNiaConfig(arg: String?, extras: Bundle?): Bundle? {
        val context = context?.applicationContext ?: context
        if (context == null) {
            SgLogger.warn(TAG, "callSyncRenneNiaConfigMethod appContext null")
            return null
        }
        if (extras == null) {
            SgLogger.warn(TAG, "callSyncRenneNiaConfigMethod extras null")
            return null
        }
        if (!isCallerAllowed()) {
            SgLogger.warn(TAG, "callSyncRenneNiaConfigMethod wrong caller!")
            return null
        }
        // Defaults when a key is absent: enabled true, maxObserveAppCount 30,
        // maxExtractTemperature 38f and maxExtractCpuPressureLevel 2. A missing totalLimit reads
        // as 0 and a missing sampleRate as 0f.
        val enabled = extras.getBoolean("enabled", true)
        val totalLimit = extras.getInt("totalLimit")
        val sampleRate = extras.getFloat("sampleRate")
        val maxObserveAppCount = extras.getInt("maxObserveAppCount", 30)
        val maxExtractTemperature = extras.getFloat("maxExtractTemperature", 38f)
        val maxExtractCpuPressureLevel = extras.getInt("maxExtractCpuPressureLevel", 2)
        // A missing list leaves trustedPackages null, and toSet() collapses duplicates. For
        // example, ["a","b","a"] becomes {a, b}.
        val pkgList = extras.getStringArrayList("pkgList")?.toSet()
        val adConfig = FrequencyLimitManager.AdConfig(
            enabled = enabled,
            totalLimit = totalLimit,
            sampleRate = sampleRate,
            maxObserveAppCount = maxObserveAppCount,
            maxExtractTemperature = maxExtractTemperature,
            maxExtractCpuPressureLevel = maxExtractCpuPressureLevel,
            trustedPackages = pkgList
        )
        SgLogger.info(TAG,"callSyncRenneNiaConfigMethod config=$adConfig")
        FrequencyLimitManager.saveAdConfig(context, adConfig)
        AppSwitchManager.initAppSwitch(context, true)
        return Bundle()
    }

    /**
     * Writes the same "agreed" value twice: once as the user's choice and once as the effective
     * preference. A missing key reads as false and disables both.
     */
    private fun callNotifyFunctionStateChanged(arg: String?, extras: Bundle?): Bundle? {
        if (!isCallerAllowed()) {
            Log.w(TAG, "callNotifyFunctionStateChangedMethod illegal caller")
            return null
        }

        val context = context?.applicationContext ?: context
        if (context == null) {
            Log.w(TAG, "callNotifyFunctionStateChangedMethod appContext null")
            return null
        }
        if (extras == null) {
            Log.w(TAG, "callNotifyFunctionStateChangedMethod extras null")
            return null
        }

        val agreed = extras.getBoolean("agreed")
        setPrefEnabledByUser(context, agreed)
        setPrefEnabled(context, agreed)

        return Bundle()
    }

    /**
     * Accepted only when FeatureOption.isPhone() is true. String fields may be null and pass to
     * SmsHelper.insertEvent as they are. The reply holds result=true even when context is null and
     * nothing is inserted.
     */
    private fun callInsertSecurityEvent(arg: String?, extras: Bundle?): Bundle? {
        if (extras == null) {
            Log.w(TAG, "call insert event but field 'extras' is null")
            return null
        }
        if (!FeatureOption.isPhone()) {
            Log.w(TAG, "call insert event but device not support")
            return null
        }
        val type = extras.getInt("type")
        val identify = extras.getString("identify")
        val detail = extras.getString("detail")
        val extend = extras.getString("extend")
        val appendix = extras.getString("appendix")
        context?.let { SmsHelper.insertEvent(it, type, identify, detail, extend, appendix) }
        return Bundle().apply { putBoolean("result", true) }
    }

    /**
     * Same input rules as callInsertSecurityEvent, but it returns the ids produced by SmsHelper
     * under "result". It returns null when context is null or the helper returns null.
     */
    private fun callInsertSecurityEventReturnId(arg: String?, extras: Bundle?): Bundle? {
        if (extras == null) {
            Log.w(TAG, "call insert event but field 'extras' is null")
            return null
        }
        if (!FeatureOption.isPhone()) {
            Log.w(TAG, "call insert event but device not support")
            return null
        }
        val type = extras.getInt("type")
        val identify = extras.getString("identify")
        val detail = extras.getString("detail")
        val extend = extras.getString("extend")
        val appendix = extras.getString("appendix")
        val ids = context?.let {
            // The result is copied into an ArrayList because putStringArrayList takes that type.
            SmsHelper.insertEventReturnIds(it, type, identify, detail, extend, appendix)?.let { list -> ArrayList(list) }
        }
        if (ids!=null){
            return Bundle().apply { putStringArrayList("result",ids) }
        }
        return null
    }

    /**
     * Called only from the coroutine in callChangeEvent, which is why it can be suspend. It reads
     * the id list from the "localId" key. A null or empty list yields result=false and skips the
     * store.
     */
    private suspend fun deleteEventsByLocalIds(arg: String?, bundle: Bundle): Bundle {
        Log.d(TAG, "callDeleteEventByLocalIdsMethod")
        val context = context?.applicationContext ?: context
        if (context == null) {
            Log.w(TAG, "callDeleteEventByLocalIdsMethod appContext null")
            return Bundle().apply { putBoolean("result", false) }
        }
        val localIds = bundle.getStringArrayList("localId")
        if (localIds.isNullOrEmpty()) {
            Log.w(TAG, "callDeleteEventByLocalIdsMethod mLocalIds is null")
            return Bundle().apply { putBoolean("result", false) }
        }
        SecurityStores.getEventStore(context)
            .deleteEventByLocalIdList(localIds)
        return Bundle().apply { putBoolean("result", true) }
    }

    /**
     * Checks the caller, then extras, context and packageName. An "isAdd" flag that is false or
     * missing removes the package from the record store. Otherwise the package is added with the
     * given risk fields.
     */
    private fun callNotifyRiskAppChanged(arg: String?, extras: Bundle?): Bundle? {
        if (!isCallerAllowed()) {
            Log.w(TAG, "callNotifyRiskAppChangedMethod illegal caller")
            return null
        }

        val context = context?.applicationContext ?: context
        if (extras == null) {
            Log.w(TAG, "callNotifyRiskAppChangedMethod extras null")
            return null
        }
        if (context == null) {
            Log.w(TAG, "callNotifyRiskAppChangedMethod appContext null")
            return null
        }
        val pkg = extras.getString("packageName")
        if (pkg == null) {
            Log.w(TAG, "callNotifyRiskAppChangedMethod pkg null")
            return null
        }
        if (!extras.getBoolean("isAdd")) {
            Log.d(TAG, "callNotifyRiskAppChangedMethod remove pkg")
            SecurityStores.getRecordStore(context).removeRiskApp(pkg)
        } else {
            // Absent string fields become "" and an absent riskLevel becomes 0. For example, only
            // packageName "x" plus isAdd=true stores RiskApp("x", "", "", 0, "").
            val riskName = extras.getString("riskName") ?: ""
            val riskDesc = extras.getString("riskDesc") ?: ""
            val riskLevel = extras.getInt("riskLevel")
            val certMd5 = extras.getString("certMd5") ?: ""
            Log.d(TAG, "callNotifyRiskAppChangedMethod add pkg")
            SecurityStores.getRecordStore(context)
                .addRiskApp(RiskApp(pkg, riskName, riskDesc, riskLevel, certMd5))
        }

        return Bundle()
    }

    /**
     * Performs a full resync. It reads every row from an external provider's InfectedApps table
     * and then replaces the whole risk-app list in the record store with what it read. The
     * unstable client is released by use() when the block exits.
     */
    private fun callNotifyAllRiskAppsChanged(arg: String?, extras: Bundle?): Bundle? {
        if (!isCallerAllowed()) {
            Log.w(TAG, "callNotifyAllRiskAppsChangedMethod illegal caller")
            return null
        }

        val context = context?.applicationContext ?: context
        if (context == null) {
            Log.w(TAG, "callNotifyAllRiskAppsChangedMethod appContext null")
            return null
        }

        val uri = Uri.parse("content://com.oplus.phonemanager.RiskDataInternalProvider/InfectedApps")
        try {
            context.contentResolver.acquireUnstableContentProviderClient(uri).use { client ->
                if (client == null) {
                    Log.w(TAG, "callNotifyAllRiskAppsChangedMethod provider null")
                    // If no provider answers, the reply is an empty Bundle and the stored list
                    // stays unchanged. A null cursor below gives null instead.
                    return Bundle()
                }
                val cursor = client.query(uri, null, null, null, null)
                if (cursor == null) {
                    Log.w(TAG, "callNotifyAllRiskAppsChangedMethod cursor null")
                    return null
                }
                val riskApps = mutableListOf<RiskApp>()

                while (cursor.moveToNext()) {
                    val pkgIndex = cursor.getColumnIndex("packageName")
                    val riskNameIndex = cursor.getColumnIndex("riskName")
                    val riskDescIndex = cursor.getColumnIndex("riskDesc")
                    val riskLevelIndex = cursor.getColumnIndex("riskLevel")
                    val certMd5Index = cursor.getColumnIndex("certMd5")
                    // A row is skipped when any of the five columns is absent, so with a missing
                    // certMd5 column every row is dropped. An empty list then replaces the stored
                    // risk apps.
                    if (!isValidIndex(pkgIndex) || !isValidIndex(riskNameIndex)
                        || !isValidIndex(riskDescIndex) || !isValidIndex(riskLevelIndex)
                        || !isValidIndex(certMd5Index)
                    ) {
                        Log.w(TAG, "callNotifyAllRiskAppsChangedMethod invalid index")
                        continue
                    }
                    val pkg = cursor.getString(pkgIndex)
                    val riskName = cursor.getString(riskNameIndex)
                    val riskDesc = cursor.getString(riskDescIndex)
                    val riskLevel = cursor.getInt(riskLevelIndex)
                    val certMd5 = cursor.getString(certMd5Index)
                    riskApps.add(RiskApp(pkg, riskName, riskDesc, riskLevel, certMd5))
                }
                cursor.close()
                Log.d(TAG, "callNotifyAllRiskAppsChangedMethod risk apps size=${riskApps.size}")

                SecurityStores.getRecordStore(context).replaceRiskApps(riskApps)
            }
        } catch (throwable: Throwable) {
            Log.w(TAG, "callNotifyAllRiskAppsChangedMethod failure:$throwable")
        }
        return Bundle()
    }

    /**
     * Cursor.getColumnIndex returns -1 for an unknown column, so only non-negative indexes count.
     */
    private fun isValidIndex(index: Int): Boolean {
        return index >= 0
    }

    /**
     * Validates synchronously and then returns an empty Bundle at once. The update itself runs
     * later on GlobalScope, so the reply does not show whether the event existed or the write
     * succeeded.
     */
    private fun callUpdateEventByLocalId(arg: String?, extras: Bundle?): Bundle? {
        if (extras==null){
            SgLogger.warn(TAG,"call updateEventByLocalId but field 'extras' is null")
            return null
        }
        if (!FeatureOption.isPhone()){
            SgLogger.warn(TAG,"call updateEventByLocalId but device not support")
            return null
        }
        val localId = extras.getString("localId")
        if (localId.isNullOrEmpty()){
            SgLogger.warn(TAG,"call updateEventByLocalId localId isNullOrEmpty")
            return null
        }
        // A null context skips the update silently while the caller still gets an empty Bundle.
        context?.let { appContext ->
            GlobalScope.launch {
                val eventStore = SecurityStores.getEventStore(appContext)
                runCatching {
                    // runCatching takes an inline lambda, so return@launch here ends the whole
                    // coroutine when the event is missing.
                    val event = eventStore.findEventById(localId)
                    if (event==null){
                        SgLogger.warn(TAG,"call updateEventByLocalId can not find event localId=$localId")
                        return@launch
                    }
                    // Existing initial data is parsed first, so fields with no matching extra keep
                    // their stored values. Only keys present in extras overwrite them before the
                    // event is serialised back.
                    event.parseInitialData()
                    extras.getString("identify")?.let { event.initialIdentify = it }
                    extras.getString("detail")?.let { event.initialDetail = it }
                    extras.getString("extend")?.let { event.initialExtend = it }
                    extras.getString("appendix")?.let { event.initialAppendix = it }
                    val initialData = SecurityEvent.toInitialJson(event).toString()
                    eventStore.updateEventInitialDataByLocalId(localId,initialData)
                }.onFailure {
                    SgLogger.warn(TAG,"call updateEventByLocalId onFailure ${it.message}")
                }
            }
        }
        return Bundle()
    }


    /**
     * Rejected callers and null extras get an empty Bundle without "result". An accepted request
     * gets result=true at once, before the store work on GlobalScope runs, so the flag only means
     * the request was queued.
     */
    private fun callChangeEvent(arg: String?, extras: Bundle?): Bundle? {
        Log.d(TAG, "changeEventMethod")
        if (!isCallerAllowed()) {
            Log.w(TAG, "callChangeEventMethod illegal caller")
            return Bundle()
        }
        if (extras==null){
            Log.w(TAG,"call insert event but field 'extras' is null")
            return Bundle()
        }
        GlobalScope.launch {
            val context = context?.applicationContext ?: context
            if (context == null) {
                Log.w(TAG, "callChangeEventMethod appContext null")
                return@launch
            }

            val method = extras.getString("method")
            Log.d(TAG, "method:$method")
            val eventJsonStr = extras.getString("event")
            // The event JSON is parsed before the method is checked, so parsing runs for every
            // method even though only updateEventStatus uses the event.
            val event = parseEventJson(eventJsonStr)
            // Calling equals on a nullable String handles null, so a missing "method" key matches
            // none of the names. Such a request falls through to purgeEvents in the final branch.
            if (method.equals("updateEventStatus")) {
                // The store update comes first, and then FamilyGuardUtil receives the same parsed
                // event.
                SecurityStores.getEventStore(context).updateEventStatus(event)
                FamilyGuardUtil.updateSecurityEvent(context,event)
            } else if (method.equals("deleteFinishedEvents")) {
                SecurityStores.getEventStore(context).deleteFinishedEvents()
            } else if (method.equals("deleteEventByLocalId")) {
                val localId = extras.getString("localId")
                if (localId!=null){
                    SecurityStores.getEventStore(context).deleteEventByLocalId(localId)
                }
            } else if (method.equals("deleteEventByLocalIdList")){
                // Deletion reads the id list from the "localId" key. The same extras then go to
                // FamilyGuardUtil, which runs even when the list was empty and nothing was
                // deleted.
                deleteEventsByLocalIds(arg,extras)
                FamilyGuardUtil.deleteSecurityEvents(context, extras)
            }else {
                SecurityStores.getEventStore(context).purgeEvents()
            }
        }
        val returnValue = Bundle()
        returnValue.putBoolean("result", true)
        return returnValue
    }

    /**
     * Compares the binder caller's package with two fixed names. A null callingPackage matches
     * neither, so it is refused.
     */
    private fun isCallerAllowed(): Boolean {
        return callingPackage == "com.coloros.phonemanager" || callingPackage == "com.oplus.phonemanager"
    }

    companion object {
        /**
         * Match codes registered in onCreate and switched on in query(). They only need to differ
         * from each other and from UriMatcher.NO_MATCH.
         */
        private const val EVENTS = 1001
        private const val RISK_APPS = 1002
        private const val TAG = "SecurityEventProvider"
    }
}
