/*
 * Turns broadcast data into SecurityEvent objects, stores them in the event store from
 * SecurityStores and forwards them to FamilyGuardUtil. parseBroadcastEvent saves in the background
 * and returns at once. parseBroadcastEventReturnIds saves on the calling thread and returns the
 * local ids of the stored events. Types 4 and 5 carry a ';'-separated list and go through
 * buildEvents; other known types go through buildEvent. A separate path reads a localId from JSON,
 * looks up the stored event on a lazily created IO scope, and passes it to SecurityEventProcess or
 * reports a failure.
 */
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

    /**
     * Created on first use. SupervisorJob keeps one failed launch from cancelling the scope's
     * other jobs.
     */
    private val scope by lazy {
        CoroutineScope(SupervisorJob(null).plus(Dispatchers.IO))
    }

    @JvmStatic
    fun buildEvent(
        context: Context,
        eventType: Int,
        pkgName: String?,
        moduleName: String?,
        extend: String?,
        appendix: String?
    ): SecurityEvent {
        val category = EventUtil.getEventCategory(context, eventType, moduleName)
        // The operation comes from the type plus extend and appendix. The category uses the module
        // name, not the package.
        val operation = EventUtil.parseEventValue(eventType, extend, appendix)
        val appName: String?
        val displayName: String?
        val description: String?

        // Type 1 resolves the label of the module, types 6 and 8 the label of the package
        when {
            // Example: type 1 with pkgName "a" and moduleName "m" gives appName "a", displayName
            // "m" and the label of m as the description.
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

        // Null strings become empty strings, and the fifth argument is always false here.
        return SecurityEvent(
            context,
            eventType,
            displayName.orEmpty(),
            appName.orEmpty(),
            false,
            description.orEmpty(),
            operation,
            category,
            pkgName.orEmpty(),
            moduleName.orEmpty(),
            extend.orEmpty(),
            appendix.orEmpty()
        )
    }

    // One event per ';'-separated entry of the info string
    @JvmStatic
    private fun buildEvents(
        context: Context,
        eventType: Int,
        infoString: String?,
        fromPkg: String?,
        extend: String?,
        appendix: String?
    ): List<SecurityEvent> {
        // Category and operation are computed once and shared by every event in the batch.
        val category = EventUtil.getEventCategory(context, eventType, fromPkg)
        val operation = EventUtil.parseEventValue(eventType, extend, appendix)

        // infoString must not be null, since !! throws otherwise. Example: "a;b" yields two
        // events, whose displayName and appName are "a" and "b". An empty string still yields one
        // event with an empty name, and a trailing ';' adds an event with an empty name.
        return infoString!!.split(";").toTypedArray()
            .map { pkg ->
                SecurityEvent(
                    context,
                    eventType,
                    pkg,
                    pkg,
                    false,
                    fromPkg.orEmpty(),
                    operation,
                    category,
                    infoString.orEmpty(),
                    fromPkg.orEmpty(),
                    extend.orEmpty(),
                    appendix.orEmpty()
                )
            }
    }

    /**
     * Forwards to handleEventProcessByLocalId, which receives the Long boxed as Any.
     */
    private fun processLocalId(context: Context, localId: String, instructionId: Long) {
        handleEventProcessByLocalId(context, localId, instructionId)
    }

    @JvmStatic
    fun parseBroadcastEvent(
        context: Context?,
        eventType: Int,
        infoString: String?,
        fromPkg: String?,
        extend: String?,
        appendix: String?
    ) {
        // A null context ends the call after logging, so nothing is built or stored.
        if (context == null) {
            Log.i("DataParser", "context is null when parsing broadcast")
            return
        }

        Log.i("DataParser", "parseBroadcastEvent, event type: " + eventType)

        // Unknown types are dropped without any further log after the type line above.
        if (!SecurityEvent.isKnownType(eventType)) {
            return
        }

        val eventStore = SecurityStores.getEventStore(context)
        if (eventType == 4 || eventType == 5) {
            val events = buildEvents(context, eventType, infoString, fromPkg, extend, appendix)
            // The events are built on the calling thread, but saving runs in GlobalScope. The
            // method therefore returns before the store and FamilyGuardUtil receive them.
            GlobalScope.launch {
                eventStore.saveEvents(events)
                FamilyGuardUtil.insertSecurityEvents(context, events)
            }
        } else {
            // infoString goes into the package slot of buildEvent and fromPkg into the module
            // slot.
            val event = buildEvent(context, eventType, infoString, fromPkg, extend, appendix)
            GlobalScope.launch {
                eventStore.saveEvent(event)
                FamilyGuardUtil.insertSecurityEvent(context, event)
            }
        }
    }

    @JvmStatic
    fun parseBroadcastEventProcess(context: Context?, data: String, instructionId: Long) {
        Log.i("DataParser", "parseBroadcastEventProcess: " + data)
        // Empty data or a null context is ignored, with only the log line above.
        if (!TextUtils.isEmpty(data) && context != null) {
            try {
                // getString throws when the key is missing, and the catch below turns that into a
                // warning.
                val localId = JSONObject(data).getString("localId")
                if (localId.isNullOrEmpty()) {
                    Log.w("DataParser", "not find event by localId, refuse to handle it")
                    return
                }
                // The instruction id is passed on as the instruction, and its string form goes into
                // the failure callback.
                processLocalId(context, localId, instructionId)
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
        extend: String?,
        appendix: String?
    ): List<String>? {
        Log.i("DataParser", "parseBroadcastEventReturnIds, event type: " + eventType)

        // null here means an unknown type. Known types return a list or null, as described below.
        if (!SecurityEvent.isKnownType(eventType)) {
            return null
        }

        var localId: String?
        val eventStore = SecurityStores.getEventStore(context)
        val localIds = ArrayList<String>()
        return when {
            eventType == 4 || eventType == 5 -> {
                val events = buildEvents(context, eventType, infoString, fromPkg, extend, appendix)
                // Unlike parseBroadcastEvent, this saves on the calling thread, so the ids are
                // ready to return.
                val ids = eventStore.saveEventsForIds(events)
                FamilyGuardUtil.insertSecurityEvents(context, events)
                // Ids pair with events by position. Negative ids (failed inserts), ids beyond
                // events.size and events without a localId are skipped, so the result can be
                // shorter than ids.
                if (ids != null) {
                    var index = 0
                    for (id in ids) {
                        val next = index + 1
                        // index starts at 0 and grows by one, so this only triggers if the count
                        // overflows Int.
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
                val event = buildEvent(context, eventType, infoString, fromPkg, extend, appendix)
                val id = eventStore.saveEventForId(event)
                FamilyGuardUtil.insertSecurityEvent(context, event)
                // A negative id yields null, and so does an event whose localId is null. Otherwise
                // the result is a one-element list.
                if (id >= 0L) {
                    localId = event.localId
                    if (localId != null) Lists.of(localId) else null
                } else null
            }
        }
    }

    /**
     * Runs on the shared scope. It looks up the event by localId, lets SecurityEvent.parseContent
     * refine it, and passes it with the value 1 to SecurityEventProcess. When no event is found,
     * FamilyGuardUtil gets a callback with the instruction's string form, the localId, null, the
     * current time and false.
     */
    fun handleEventProcessByLocalId(context: Context, localId: String, instruction: Any) {
        getScope().launch(Dispatchers.IO) {
            val eventStore = SecurityStores.getEventStore(context)
            var securityEvent: SecurityEvent? = eventStore.findEventById(localId)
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
