/*
 * Carries out the action for a security event, chosen by its type. Depending on the type, it
 * blocks the sender's number, denies SEND_SMS to a package, or does nothing. processEvents holds a
 * 2-second partial wake lock and picks the action. It then passes the result to processResultData.
 * That step claims the event under a class-wide lock, renews its ids and serialized fields, stores
 * it, and reports through callbacks, notifications or sync. Finally, processEvents uploads a
 * statistics event whether or not the claim succeeded.
 */
package security

import android.content.Context
import android.os.PowerManager
import android.util.Log
import app.broadcast.DcsUploader
import app.broadcast.FamilyGuardUtil
import app.broadcast.SecurityStores
import app.event.EventRepository
import app.risk.model.SecurityEvent
import com.coloros.securityguard.R
import notify.SecurityNotifier

object SecurityEventProcess {
    private const val TAG = "SecurityEventProcess"
    /**
     * processEvents only ever yields these two values as the result code.
     */
    private const val PROCESS_SUCCESS = 0
    private const val PROCESS_FAILED = 1

    private fun addToBlackListOnly(context: Context, phone: String): Int {
        // A failed insert maps to PROCESS_FAILED, as in denySendSms.
        return if (BlackListManager.addToBlackList(context, phone)) PROCESS_SUCCESS else PROCESS_FAILED
    }

    private fun denySendSms(context: Context, packageName: String): Int {
        // A true result from setSendSmsPermission maps to PROCESS_SUCCESS; false maps to
        // PROCESS_FAILED.
        return if (BlackListManager.setSendSmsPermission(context, packageName, 1)) PROCESS_SUCCESS else PROCESS_FAILED
    }

    /**
     * Stamps the event with fresh ids and timestamps. The old localId becomes srcLocalId, or ""
     * when it is null, and a new localId is generated. content and initialData are built after
     * localId changes but before eventTime and operateFrom are set, so reorder these lines with
     * care.
     */
    private fun updateEventFields(event: SecurityEvent, context: Context, operateFrom: Int) {
        event.srcLocalId = event.localId ?: ""
        event.localId = SecurityEvent.generateLocalId(context)
        event.content = SecurityEvent.toJson(event).toString()
        event.initialData = SecurityEvent.toInitialJson(event).toString()
        event.eventTime = System.currentTimeMillis().toString()
        event.operateFrom = operateFrom
    }

    private suspend fun processResultData(
        context: Context,
        event: SecurityEvent,
        processResult: Int,
        operateFrom: Int,
        instruction: Any
    ) {
        // The check and the set happen under one class-wide lock, so if two callers race on the
        // same event object, only the first one that sees status 0 goes on. A null or nonzero
        // status returns with nothing stored.
        synchronized(SecurityEventProcess::class.java) {
            val status = event.status
            if (status == null || status != 0) {
                Log.d(TAG, "this event has been processed, return")
                return
            }
            // The in-memory status becomes 2 even when processResult is PROCESS_FAILED. The
            // failure branch below does not store it.
            event.status = 2
        }

        // Runs for both results, so the failure callback also receives the new localId and
        // srcLocalId.
        updateEventFields(event, context, operateFrom)
        val eventStore: EventRepository = SecurityStores.getEventStore(context)
        
        when (processResult) {
            PROCESS_SUCCESS -> {
                eventStore.updateEventStatus(event)
                val updatedEvents = ArrayList<SecurityEvent>()
                if (event.type == 1) {
                    // Marks the stored events of the same app as done as well.
                    for (item in eventStore.getUnhandledEventsByType(1)) {
                        // When parseContent returns null, the stored item itself is updated.
                        val relatedEvent = SecurityEvent.parseContent(item) ?: item
                        if (relatedEvent.from == event.from) {
                            relatedEvent.status = 2
                            relatedEvent.srcLocalId = relatedEvent.localId ?: ""
                            relatedEvent.localId = SecurityEvent.generateLocalId(context)
                            relatedEvent.content = SecurityEvent.toJson(relatedEvent).toString()
                            relatedEvent.initialData = SecurityEvent.toInitialJson(relatedEvent).toString()
                            relatedEvent.eventTime = System.currentTimeMillis().toString()
                            relatedEvent.operateFrom = operateFrom
                            updatedEvents.add(relatedEvent)
                            eventStore.updateEventStatus(relatedEvent)
                        }
                    }
                }
                // event.operateFrom was just set from the operateFrom argument, so this branch
                // follows the caller's value.
                if (event.operateFrom == 1) {
                    FamilyGuardUtil.handleEventCallback(
                        context,
                        instruction.toString(),
                        event.localId,
                        event.srcLocalId,
                        event.eventTime?.toLong() ?: System.currentTimeMillis()
                    )
                    SecurityNotifier.showNotification(
                        context,
                        SecurityEvent.buildDoneMessage(context, event.type!!, event.detail, event.operateFrom),
                        context.getString(R.string.notify_seemore)
                    )
                } else {
                    // The event is only synced here when operateFrom is not 1. With operateFrom 1
                    // and an empty related list, nothing is synced.
                    updatedEvents.add(event)
                }
                if (updatedEvents.isNotEmpty()) {
                    FamilyGuardUtil.updateSecurityEvents(context, updatedEvents)
                }
            }

            PROCESS_FAILED -> {
                // When operateFrom is not 1, a failure is neither stored nor reported.
                if (event.operateFrom == 1) {
                    FamilyGuardUtil.handleEventCallback(
                        context,
                        instruction.toString(),
                        event.localId,
                        event.srcLocalId,
                        event.eventTime?.toLong() ?: System.currentTimeMillis(),
                        false
                    )
                }
            }

            2 -> {
                eventStore.updateEventStatus(event)
                FamilyGuardUtil.updateSecurityEvent(context, event)
            }
            else -> {}
        }
    }

    suspend fun processEvents(context: Context, event: SecurityEvent, operateFrom: Int, instruction: Any): Int {
        // The 2000 ms timeout releases the lock on its own, and nothing releases it earlier.
        val powerManager = context.getSystemService(Context.POWER_SERVICE) as PowerManager
        powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG).acquire(2000L)
        Log.i(TAG, "processEvents type:" + event.type)

        // Type 1 and any type not listed below keep PROCESS_FAILED.
        var processResult = PROCESS_FAILED
        // A null status also enters this block, then stops in processResultData after the action
        // has already run.
        if (event.status != 2) {
            when (event.type) {
                // For these types, event.from is treated as a phone number and added to the block
                // list.
                5, 2, 3 -> {
                    processResult = addToBlackListOnly(context, event.from)
                }
                // Here event.from is treated as a package name whose SEND_SMS state is set to 1.
                // For example, from "com.x" leads to setSendSmsPermission(context, "com.x", 1).
                8 -> {
                    processResult = denySendSms(context, event.from)
                }
                9, 15 -> {
                    processResult = addToBlackListOnly(context, event.from)
                }
                // Type 0 counts as success without any provider action.
                0 -> processResult = PROCESS_SUCCESS
                1 -> Log.w(TAG, "TYPE_BROADCAST_INSTALL event cannot be processed")
            }
        } else {
            // Events already at status 2 return PROCESS_SUCCESS early, skipping result handling and the
            // upload.
            Log.w(TAG, "event is already done, no need to process")
            return PROCESS_SUCCESS
        }
        
        // If another caller already claimed the event, this does nothing, yet the upload below
        // still runs and the action's result is still returned.
        processResultData(context, event, processResult, operateFrom, instruction)
        
        // operateFrom 0 is reported as the user's own handling. Any other value is reported as
        // handling by a guardian.
        if (operateFrom == 0) {
            DcsUploader.uploadSelfEvent(context, event.type.toString(), "1")
        } else {
            DcsUploader.uploadDealGuarderEvent(context, event.type.toString(), "1")
        }
        Log.i(TAG, "processEvents ret:$processResult")
        // The return value reflects only the action's outcome, not whether processResultData
        // stored anything.
        return processResult
    }
}
