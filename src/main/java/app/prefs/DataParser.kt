package app.prefs

import android.content.Context
import android.text.TextUtils
import android.util.Log
import app.broadcast.CommonUtil
import app.broadcast.FamilyGuardUtil
import app.broadcast.SecurityStores
import app.event2.EventUtil
import app.risk.model.SecurityEvent
import collections.Lists
import org.json.JSONObject
import security.SecurityEventProcess
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

object DataParser {

    private val scope by lazy {
        CoroutineScope(SupervisorJob(null).plus(Dispatchers.IO))
    }

    @JvmStatic
    fun buildEvent(
        context: Context,
        eventType: Int,
        pkgName: String?,
        moduleName: String?,
        level1Str: String?,
        level2Str: String?
    ): SecurityEvent {
        val category = EventUtil.getEventCategory(context, eventType, moduleName)
        val level = EventUtil.parseEventValue(eventType, level1Str, level2Str)
        val appName: String?
        val displayName: String?
        val description: String?

        // Type 1 resolves the label of the module, types 6 and 8 the label of the package
        when {
            eventType == 1 -> {
                description = CommonUtil.getAppName(context, moduleName)
                displayName = moduleName
                appName = pkgName
            }
            eventType == 6 || eventType == 8 -> {
                appName = CommonUtil.getAppName(context, pkgName)
                displayName = pkgName
                description = moduleName
            }
            else -> {
                appName = pkgName
                displayName = appName
                description = moduleName
            }
        }

        return SecurityEvent(
            context,
            eventType,
            displayName.orEmpty(),
            appName.orEmpty(),
            false,
            description.orEmpty(),
            level,
            category,
            pkgName.orEmpty(),
            moduleName.orEmpty(),
            level1Str.orEmpty(),
            level2Str.orEmpty()
        )
    }

    // One event per ';'-separated entry of the info string
    @JvmStatic
    private fun buildEvents(
        context: Context,
        eventType: Int,
        infoString: String?,
        fromPkg: String?,
        level1Str: String?,
        level2Str: String?
    ): List<SecurityEvent> {
        // Category and level are computed once and shared by every event in the batch.
        val category = EventUtil.getEventCategory(context, eventType, fromPkg)
        val level = EventUtil.parseEventValue(eventType, level1Str, level2Str)

        // Throws on a null infoString, so types 4 and 5 need one. Each entry becomes the display
        // and app name, and the whole string is kept as the package field.
        return infoString!!.split(";").toTypedArray()
            .map { pkg ->
                SecurityEvent(
                    context,
                    eventType,
                    pkg,
                    pkg,
                    false,
                    fromPkg.orEmpty(),
                    level,
                    category,
                    infoString.orEmpty(),
                    fromPkg.orEmpty(),
                    level1Str.orEmpty(),
                    level2Str.orEmpty()
                )
            }
    }

    private fun processLocalId(context: Context, localId: String, eventHandleTime: Long) {
        handleEventProcessByLocalId(context, localId, eventHandleTime)
    }

    @JvmStatic
    fun parseBroadcastEvent(
        context: Context?,
        eventType: Int,
        infoString: String?,
        fromPkg: String?,
        level1Str: String?,
        level2Str: String?
    ) {
        if (context == null) {
            Log.i("DataParser", "context is null when parsing broadcast")
            return
        }

        Log.i("DataParser", "parseBroadcastEvent, event type: " + eventType)

        if (!SecurityEvent.isKnownType(eventType)) {
            return
        }

        val eventDao = SecurityStores.getEventStore(context)
        // Types 4 and 5 carry several entries, and every other supported type carries one.
        if (eventType == 4 || eventType == 5) {
            val events = buildEvents(context, eventType, infoString, fromPkg, level1Str, level2Str)
            // Saving runs on the global scope, so this returns before the events are stored.
            GlobalScope.launch {
                eventDao.saveEvents(events)
                FamilyGuardUtil.insertSecurityEvents(context, events)
            }
        } else {
            // The argument order maps infoString to pkgName and fromPkg to moduleName.
            val event = buildEvent(context, eventType, infoString, fromPkg, level1Str, level2Str)
            GlobalScope.launch {
                eventDao.saveEvent(event)
                FamilyGuardUtil.insertSecurityEvent(context, event)
            }
        }
    }

    @JvmStatic
    fun parseBroadcastEventProcess(context: Context?, data: String, eventProcessTime: Long) {
        Log.i("DataParser", "parseBroadcastEventProcess: " + data)
        // Empty data or a null context is dropped without logging a reason.
        if (!TextUtils.isEmpty(data) && context != null) {
            try {
                // A missing key throws and is caught below, so this check only rejects an empty
                // value.
                val localId = JSONObject(data).getString("localId")
                if (localId.isNullOrEmpty()) {
                    Log.w("DataParser", "not find event by localId, refuse to handle it")
                    return
                }
                // The process time is passed on as the instruction, and its string form goes into
                // the failure callback.
                processLocalId(context, localId, eventProcessTime)
            } catch (e: Exception) {
                Log.w("DataParser", "parse event process broadcast error: " + e)
            }
        }
    }

    @JvmStatic
    fun parseBroadcastEventReturnIds(
        context: Context,
        eventType: Int,
        infoString: String?,
        fromPkg: String?,
        level1Str: String?,
        level2Str: String?
    ): List<String>? {
        Log.i("DataParser", "parseBroadcastEventReturnIds, event type: " + eventType)

        if (!SecurityEvent.isKnownType(eventType)) {
            return null
        }

        var localId: String?
        val eventDao = SecurityStores.getEventStore(context)
        val localIds = ArrayList<String>()
        // Returns null for an unsupported type or a failed single insert. For types 4 and 5 the
        // list may be empty.
        return when {
            eventType == 4 || eventType == 5 -> {
                val events = buildEvents(context, eventType, infoString, fromPkg, level1Str, level2Str)
                // Unlike parseBroadcastEvent, this inserts on the calling thread so the ids can be
                // returned.
                val ids = eventDao.saveEventsForIds(events)
                FamilyGuardUtil.insertSecurityEvents(context, events)
                // Ids pair with events by position. Negative ids (failed inserts), ids beyond
                // events.size and events without a localId are skipped, so the result can be
                // shorter than ids.
                if (ids != null) {
                    var index = 0
                    for (id in ids) {
                        val next = index + 1
                        if (index < 0) Lists.throwIndexOverflow()
                        if (index < events.size && id >= 0L) {
                            localId = events[index].localId
                            if (localId != null) localIds.add(localId)
                        }
                        index = next
                    }
                }
                localIds
            }
            else -> {
                val event = buildEvent(context, eventType, infoString, fromPkg, level1Str, level2Str)
                val id = eventDao.saveEventForId(event)
                FamilyGuardUtil.insertSecurityEvent(context, event)
                // A negative id counts as a failed insert.
                if (id >= 0L) {
                    localId = event.localId
                    if (localId != null) Lists.of(localId) else null
                } else null
            }
        }
    }

    fun handleEventProcessByLocalId(context: Context, localId: String, instruction: Any) {
        getScope().launch(Dispatchers.IO) {
            val eventDao = SecurityStores.getEventStore(context)
            var securityEvent: SecurityEvent? = eventDao.findEventById(localId)
            // This is only logged. It shows whether trim would shorten the id.
            val validLocalId = localId.length == localId.trim().length
            Log.d("DataParser", "query by localId: " + localId + ", " + localId.length + ", " +
                    validLocalId + ", res: " + securityEvent
            )
            // Falls back to the stored event when parseContent gives null.
            securityEvent = SecurityEvent.parseContent(securityEvent) ?: securityEvent

            if (securityEvent != null) {
                SecurityEventProcess.processEvents(context, securityEvent, 1, instruction)
            } else {
                Log.d("DataParser", "failed to find event from database, send fail")
                FamilyGuardUtil.handleEventCallback(
                    context,
                    instruction.toString(),
                    localId,
                    null,
                    System.currentTimeMillis(),
                    false
                )
            }
        }
    }

    @JvmName("taskScope") private fun getScope(): CoroutineScope {
        return scope
    }

}
