/*
 * Builds the event and record stores on DAOs from the database instance tied to the application
 * context. getEventStore goes through getOrCreate, while getRecordStore calls create on every
 * call. closeStores closes the database first and then resets both stores.
 */
package app.broadcast

import android.content.Context
import app.event.EventRepository
import app.event.RecordStore
import com.oplus.securityguard.data.SecurityGuardDatabase

object SecurityStores {
    @JvmStatic
    fun getEventStore(context: Context): EventRepository {
        return EventRepository.getOrCreate(context, SecurityGuardDatabase.getInstance(context.applicationContext).eventDao())
    }

    @JvmStatic
    fun getRecordStore(context: Context): RecordStore {
        return RecordStore.create(context, SecurityGuardDatabase.getInstance(context.applicationContext).recordDao())
    }

    @JvmStatic
    fun closeStores(context: Context) {
        SecurityGuardDatabase.closeDatabase(context)
        EventRepository.reset()
        RecordStore.reset()
    }
}
