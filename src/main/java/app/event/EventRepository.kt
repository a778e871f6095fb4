/*
 * Wraps the events DAO in a process-wide singleton and runs most of its inserts, updates, lookups
 * and deletes through one SQLCipher recovery ladder, written out inline in each method. Callers
 * get the instance from getOrCreate, call repository methods on it, and can drop it with reset.
 * The two caught exception types never reach the caller: write methods return a Result, the ID
 * variants return 0L or null, and the lookups return null or an empty list. After a successful
 * insert, each event with a non-null type is reported through DcsUploader. purgeEvents,
 * deleteFinishedEvents and deleteEventByLocalId call the DAO with no recovery, so their exceptions
 * reach the caller.
 */
package app.event

import android.annotation.SuppressLint
import android.content.Context
import android.util.Log
import app.broadcast.DbEncryptUtil
import app.broadcast.DcsUploader
import app.broadcast.SecurityStores
import app.db.EventDao
import app.risk.model.SecurityEvent
import com.oplus.securityguard.data.SecurityGuardDatabase
import net.sqlcipher.database.SQLiteException

/**
 * Singleton over the encrypted events database. Every write or read that has recovery goes through
 * three tries: the plain call, then a retry after encryptDatabase, then a retry after deleting the
 * database file and clearing SecurityStores. Only IllegalStateException on the first call
 * skips the recovery path.
 */
class EventRepository private constructor(
    @SuppressLint("StaticFieldLeak") private val context: Context,
    private val eventDao: EventDao
) {

    companion object {
        /**
         * Volatile makes the instance written inside the synchronized block visible to the
         * unlocked first read in getOrCreate.
         */
        @Volatile
        private var instance: EventRepository? = null

        /**
         * Double-checked locking means only the first caller's arguments build the instance. Later
         * calls get the same object even if they pass a different EventDao, until reset runs.
         */
        fun getOrCreate(context: Context, eventDao: EventDao): EventRepository =
            instance ?: synchronized(EventRepository::class.java) {
                // Stores the application context rather than the one passed in, so the singleton
                // does not hold on to a shorter-lived context.
                instance ?: EventRepository(
                    context = context.applicationContext,
                    eventDao = eventDao,
                ).also { instance = it }
            }

        /**
         * Clears the cached instance under the same lock as getOrCreate, so the next getOrCreate
         * call builds a fresh repository with its own arguments.
         */
        fun reset() {
            synchronized(EventRepository::class.java) {
                instance = null
            }
        }
    }

    /**
     * The success value is the upload call's result, or null when event.type is null and no upload
     * happens. Exceptions of any other type from the first insert propagate, and so does an
     * IllegalStateException thrown during a retry, because only the listed types are caught at
     * each step.
     */
    suspend fun saveEvent(event: SecurityEvent): Result<Unit?> = try {
        eventDao.insert(event)
        // The upload sits in the same try as the insert, so it runs only after insert returns, on
        // whichever step succeeded.
        Result.success(event.type?.let { type -> DcsUploader.uploadInsertEventInfo(context, type) })
    } catch (e: SQLiteException) {
        // Encrypt the database and retry; if that fails too, recreate it and retry
        Log.e("EventRepository", "runCatchingCipherSafe [first access] exception=$e")
        // If encryptDatabase itself throws, nothing here catches it, and the exception leaves
        // saveEvent without a Result.
        DbEncryptUtil.encryptDatabase(context, "securityguard.db", SecurityGuardDatabase.getPassphrase(), true)
        try {
            eventDao.insert(event)
            Result.success(event.type?.let { type -> DcsUploader.uploadInsertEventInfo(context, type) })
                .also { Log.i("EventRepository", "runCatchingCipherSafe [db encrypted]") }
        } catch (encryptError: SQLiteException) {
            // The last step runs only when the retry throws an SQLiteException again. Its catch
            // takes any Exception, so the caller always gets a Result from here.
            Log.e("EventRepository", "runCatchingCipherSafe [force encrypted] exception=$encryptError")
            try {
                // This removes securityguard.db and its journal files only; the other databases
                // stay. The next DAO call then works against a fresh database.
                context.deleteDatabase("securityguard.db")
                SecurityStores.closeStores(context)
                eventDao.insert(event)
                Result.success(event.type?.let { type -> DcsUploader.uploadInsertEventInfo(context, type) })
                    .also { Log.i("EventRepository", "runCatchingCipherSafe [db recreated]") }
            } catch (recreateError: Exception) {
                Log.e("EventRepository", "runCatchingCipherSafe [recreate] exception=$recreateError")
                Result.failure(recreateError)
            }
        }
    } catch (e: IllegalStateException) {
        // An IllegalStateException on the first insert fails at once, with no encryption or
        // recreation attempt.
        Log.e("EventRepository", "runCatchingCipherSafe exception=$e")
        Result.failure(e)
    }

    /**
     * Uses the same ladder as saveEvent but keeps the row ID from insert. Example: the first two
     * inserts throw SQLiteException and the insert on the recreated database returns 1, so the
     * result is 1 and one upload runs.
     */
    fun saveEventForId(event: SecurityEvent): Long {
        val result = try {
            Result.success(eventDao.insert(event))
        } catch (e: SQLiteException) {
            // Encrypt the database and retry; if that fails too, recreate it and retry
            Log.e("EventRepository", "runCatchingCipherSafe [first access] exception=$e")
            DbEncryptUtil.encryptDatabase(context, "securityguard.db", SecurityGuardDatabase.getPassphrase(), true)
            try {
                Result.success(eventDao.insert(event))
                    .also { Log.i("EventRepository", "runCatchingCipherSafe [db encrypted]") }
            } catch (encryptError: SQLiteException) {
                Log.e("EventRepository", "runCatchingCipherSafe [force encrypted] exception=$encryptError")
                try {
                    context.deleteDatabase("securityguard.db")
                    SecurityStores.closeStores(context)
                    Result.success(eventDao.insert(event))
                        .also { Log.i("EventRepository", "runCatchingCipherSafe [db recreated]") }
                } catch (recreateError: Exception) {
                    Log.e("EventRepository", "runCatchingCipherSafe [recreate] exception=$recreateError")
                    Result.failure(recreateError)
                }
            }
        } catch (e: IllegalStateException) {
            Log.e("EventRepository", "runCatchingCipherSafe exception=$e")
            Result.failure(e)
        }
        // The upload runs once, outside the ladder, so a failure inside the upload cannot start a
        // database retry.
        if (result.isSuccess) {
            event.type?.let { type -> DcsUploader.uploadInsertEventInfo(context, type) }
        }
        // Every failure path yields 0L, so callers cannot tell which step failed, only that no ID
        // came back.
        return result.getOrDefault(0L)
    }

    /**
     * The batch insert and the per-event uploads share one try. Events whose type is null are
     * inserted but not reported. An empty list still calls insertAll and then uploads nothing.
     */
    suspend fun saveEvents(events: List<SecurityEvent>): Result<Unit> = try {
        eventDao.insertAll(events)
        // Uploads start only after insertAll returns for the whole list, so a batch failure sends
        // no reports for any event in it.
        events.forEach { event ->
            event.type?.let { type -> DcsUploader.uploadInsertEventInfo(context, type) }
        }
        Result.success(Unit)
    } catch (e: SQLiteException) {
        // Encrypt the database and retry; if that fails too, recreate it and retry
        Log.e("EventRepository", "runCatchingCipherSafe [first access] exception=$e")
        DbEncryptUtil.encryptDatabase(context, "securityguard.db", SecurityGuardDatabase.getPassphrase(), true)
        try {
            eventDao.insertAll(events)
            events.forEach { event ->
                event.type?.let { type -> DcsUploader.uploadInsertEventInfo(context, type) }
            }
            Result.success(Unit).also { Log.i("EventRepository", "runCatchingCipherSafe [db encrypted]") }
        } catch (encryptError: SQLiteException) {
            Log.e("EventRepository", "runCatchingCipherSafe [force encrypted] exception=$encryptError")
            try {
                context.deleteDatabase("securityguard.db")
                SecurityStores.closeStores(context)
                eventDao.insertAll(events)
                events.forEach { event ->
                    event.type?.let { type -> DcsUploader.uploadInsertEventInfo(context, type) }
                }
                Result.success(Unit).also { Log.i("EventRepository", "runCatchingCipherSafe [db recreated]") }
            } catch (recreateError: Exception) {
                Log.e("EventRepository", "runCatchingCipherSafe [recreate] exception=$recreateError")
                Result.failure(recreateError)
            }
        }
    } catch (e: IllegalStateException) {
        Log.e("EventRepository", "runCatchingCipherSafe exception=$e")
        Result.failure(e)
    }

    /**
     * Returns the IDs from insertAll on success and null on any handled failure. An empty input
     * returns whatever insertAll gives for it, which is not null.
     */
    fun saveEventsForIds(events: List<SecurityEvent>): List<Long>? {
        val result = try {
            Result.success(eventDao.insertAll(events))
        } catch (e: SQLiteException) {
            // Encrypt the database and retry; if that fails too, recreate it and retry
            Log.e("EventRepository", "runCatchingCipherSafe [first access] exception=$e")
            DbEncryptUtil.encryptDatabase(context, "securityguard.db", SecurityGuardDatabase.getPassphrase(), true)
            try {
                Result.success(eventDao.insertAll(events))
                    .also { Log.i("EventRepository", "runCatchingCipherSafe [db encrypted]") }
            } catch (encryptError: SQLiteException) {
                Log.e("EventRepository", "runCatchingCipherSafe [force encrypted] exception=$encryptError")
                try {
                    context.deleteDatabase("securityguard.db")
                    SecurityStores.closeStores(context)
                    Result.success(eventDao.insertAll(events))
                        .also { Log.i("EventRepository", "runCatchingCipherSafe [db recreated]") }
                } catch (recreateError: Exception) {
                    Log.e("EventRepository", "runCatchingCipherSafe [recreate] exception=$recreateError")
                    Result.failure(recreateError)
                }
            }
        } catch (e: IllegalStateException) {
            Log.e("EventRepository", "runCatchingCipherSafe exception=$e")
            Result.failure(e)
        }
        // As in saveEventForId, reporting happens once after the ladder. Only events with a
        // non-null type are reported, in list order.
        if (result.isSuccess) {
            events.forEach { event ->
                event.type?.let { type -> DcsUploader.uploadInsertEventInfo(context, type) }
            }
        }
        return result.getOrNull()
    }

    /**
     * No recovery here: a cipher error from markSkipped reaches the caller.
     */
    suspend fun purgeEvents() {
        eventDao.markSkipped()
    }

    /**
     * The try is used as an expression only for its failure branches. Each successful DAO call
     * returns from the function, so error is bound only when every allowed attempt failed.
     */
    suspend fun findEventById(localId: String): SecurityEvent? {
        // Successful lookups return directly; only a final failure falls through
        val error: Throwable = try {
            // A null from the DAO is returned here as-is, the same value a final failure gives.
            // Only the failure path writes the warning.
            return eventDao.getByLocalId(localId)
        } catch (e: SQLiteException) {
            Log.e("EventRepository", "runCatchingCipherSafe [first access] exception=$e")
            DbEncryptUtil.encryptDatabase(context, "securityguard.db", SecurityGuardDatabase.getPassphrase(), true)
            try {
                return eventDao.getByLocalId(localId)
            } catch (encryptError: SQLiteException) {
                Log.e("EventRepository", "runCatchingCipherSafe [force encrypted] exception=$encryptError")
                try {
                    context.deleteDatabase("securityguard.db")
                    SecurityStores.closeStores(context)
                    return eventDao.getByLocalId(localId)
                } catch (recreateError: Exception) {
                    Log.e("EventRepository", "runCatchingCipherSafe [recreate] exception=$recreateError")
                    // The last expression of this catch becomes error, so the recreate failure is
                    // the one logged below.
                    recreateError
                }
            }
        } catch (e: IllegalStateException) {
            Log.e("EventRepository", "runCatchingCipherSafe exception=$e")
            // An IllegalStateException on the first lookup becomes error without any encryption or
            // recreation attempt.
            e
        }
        Log.w("EventRepository", "findEventById $localId failure: $error")
        return null
    }

    /**
     * No recovery ladder; any DAO exception propagates to the caller.
     */
    suspend fun deleteFinishedEvents() {
        eventDao.deleteDone()
    }

    /**
     * Follows the saveEvent ladder without any upload. A successful update reports Unit whether or
     * not a matching row existed.
     */
    suspend fun updateEventStatus(event: SecurityEvent): Result<Unit> = try {
        eventDao.update(event)
        Result.success(Unit)
    } catch (e: SQLiteException) {
        // Encrypt the database and retry; if that fails too, recreate it and retry
        Log.e("EventRepository", "runCatchingCipherSafe [first access] exception=$e")
        DbEncryptUtil.encryptDatabase(context, "securityguard.db", SecurityGuardDatabase.getPassphrase(), true)
        try {
            eventDao.update(event)
            Result.success(Unit).also { Log.i("EventRepository", "runCatchingCipherSafe [db encrypted]") }
        } catch (encryptError: SQLiteException) {
            Log.e("EventRepository", "runCatchingCipherSafe [force encrypted] exception=$encryptError")
            try {
                context.deleteDatabase("securityguard.db")
                SecurityStores.closeStores(context)
                eventDao.update(event)
                Result.success(Unit).also { Log.i("EventRepository", "runCatchingCipherSafe [db recreated]") }
            } catch (recreateError: Exception) {
                Log.e("EventRepository", "runCatchingCipherSafe [recreate] exception=$recreateError")
                Result.failure(recreateError)
            }
        }
    } catch (e: IllegalStateException) {
        Log.e("EventRepository", "runCatchingCipherSafe exception=$e")
        Result.failure(e)
    }

    /**
     * A final failure returns emptyList(), the same value a query with no matching rows gives.
     * Callers cannot tell the two apart.
     */
    suspend fun getUnhandledEventsByType(type: Int): List<SecurityEvent> {
        // Successful queries return directly; any final failure yields an empty list
        try {
            return eventDao.getPendingByType(type)
        } catch (e: SQLiteException) {
            Log.e("EventRepository", "runCatchingCipherSafe [first access] exception=$e")
            DbEncryptUtil.encryptDatabase(context, "securityguard.db", SecurityGuardDatabase.getPassphrase(), true)
            try {
                return eventDao.getPendingByType(type)
            } catch (encryptError: SQLiteException) {
                Log.e("EventRepository", "runCatchingCipherSafe [force encrypted] exception=$encryptError")
                try {
                    context.deleteDatabase("securityguard.db")
                    SecurityStores.closeStores(context)
                    return eventDao.getPendingByType(type)
                } catch (recreateError: Exception) {
                    // The recreate failure is only logged, and control falls through to the
                    // empty-list return below.
                    Log.e("EventRepository", "runCatchingCipherSafe [recreate] exception=$recreateError")
                }
            }
        } catch (e: IllegalStateException) {
            // An IllegalStateException on the first query also ends in the empty list, with no
            // recovery attempt.
            Log.e("EventRepository", "runCatchingCipherSafe exception=$e")
        }
        return emptyList()
    }

    /**
     * Same ladder as updateEventStatus, keyed by localId. If the last attempt runs on a freshly
     * recreated database, the update can succeed while changing nothing.
     */
    suspend fun updateEventInitialDataByLocalId(localId: String, initialData: String): Result<Unit> = try {
        eventDao.updateInitialData(localId, initialData)
        Result.success(Unit)
    } catch (e: SQLiteException) {
        // Encrypt the database and retry; if that fails too, recreate it and retry
        Log.e("EventRepository", "runCatchingCipherSafe [first access] exception=$e")
        DbEncryptUtil.encryptDatabase(context, "securityguard.db", SecurityGuardDatabase.getPassphrase(), true)
        try {
            eventDao.updateInitialData(localId, initialData)
            Result.success(Unit).also { Log.i("EventRepository", "runCatchingCipherSafe [db encrypted]") }
        } catch (encryptError: SQLiteException) {
            Log.e("EventRepository", "runCatchingCipherSafe [force encrypted] exception=$encryptError")
            try {
                context.deleteDatabase("securityguard.db")
                SecurityStores.closeStores(context)
                eventDao.updateInitialData(localId, initialData)
                Result.success(Unit).also { Log.i("EventRepository", "runCatchingCipherSafe [db recreated]") }
            } catch (recreateError: Exception) {
                Log.e("EventRepository", "runCatchingCipherSafe [recreate] exception=$recreateError")
                Result.failure(recreateError)
            }
        }
    } catch (e: IllegalStateException) {
        Log.e("EventRepository", "runCatchingCipherSafe exception=$e")
        Result.failure(e)
    }

    /**
     * Single-ID delete with no recovery, unlike deleteEventByLocalIdList below, so its errors
     * reach the caller.
     */
    suspend fun deleteEventByLocalId(localId: String) {
        eventDao.deleteByLocalId(localId)
    }

    /**
     * Recovery ladder for deleting a batch of local IDs. Success means the DAO call returned,
     * whether or not any of the IDs matched a row.
     */
    suspend fun deleteEventByLocalIdList(localIds: List<String>): Result<Unit> = try {
        eventDao.deleteByLocalIds(localIds)
        Result.success(Unit)
    } catch (e: SQLiteException) {
        // Encrypt the database and retry; if that fails too, recreate it and retry
        Log.e("EventRepository", "runCatchingCipherSafe [first access] exception=$e")
        DbEncryptUtil.encryptDatabase(context, "securityguard.db", SecurityGuardDatabase.getPassphrase(), true)
        try {
            eventDao.deleteByLocalIds(localIds)
            Result.success(Unit).also { Log.i("EventRepository", "runCatchingCipherSafe [db encrypted]") }
        } catch (encryptError: SQLiteException) {
            Log.e("EventRepository", "runCatchingCipherSafe [force encrypted] exception=$encryptError")
            try {
                context.deleteDatabase("securityguard.db")
                SecurityStores.closeStores(context)
                // On the recreated database this delete runs against whatever tables the fresh
                // database holds, so it reports success even when nothing is removed.
                eventDao.deleteByLocalIds(localIds)
                Result.success(Unit).also { Log.i("EventRepository", "runCatchingCipherSafe [db recreated]") }
            } catch (recreateError: Exception) {
                Log.e("EventRepository", "runCatchingCipherSafe [recreate] exception=$recreateError")
                Result.failure(recreateError)
            }
        }
    } catch (e: IllegalStateException) {
        Log.e("EventRepository", "runCatchingCipherSafe exception=$e")
        Result.failure(e)
    }
}
