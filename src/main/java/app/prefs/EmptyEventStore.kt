/*
 * An EventDao that keeps nothing. Reads return empty lists or a fresh default SecurityEvent,
 * inserts return an empty id list or 0, and updates and deletes do nothing.
 */
package app.prefs

import app.db.EventDao
import app.risk.model.SecurityEvent
import collections.Lists

class EmptyEventStore : EventDao {

    override suspend fun getPendingByType(type: Int): List<SecurityEvent> {
        return emptyEvents
    }

    /**
     * Returns a new default SecurityEvent on every call, never null.
     */
    override suspend fun getByLocalId(localId: String): SecurityEvent {
        return SecurityEvent()
    }

    override suspend fun updateInitialData(localId: String, initialData: String) {
    }

    override fun insertAll(events: List<SecurityEvent>): List<Long> {
        return Lists.empty()
    }

    override fun insert(event: SecurityEvent): Long {
        return 0L
    }

    override suspend fun update(event: SecurityEvent) {
    }

    override suspend fun deleteDone() {
    }

    override suspend fun deleteByLocalIds(eventLocalIds: List<String>) {
    }

    override suspend fun deleteByLocalId(localId: String) {
    }

    override suspend fun markSkipped() {
    }

    companion object {
        /**
         * A shared empty list, returned by getPendingByType for every type.
         */
        private val emptyEvents: List<SecurityEvent> = Lists.empty()
    }
}
