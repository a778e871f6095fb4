package app.broadcast

import android.content.Context
import app.event.EventRepository
import app.event.RecordStore
import com.oplus.securityguard.data.SecurityGuardDatabase
import com.oplus.securityguard.data.SecurityGuardDatabaseProvider

object SecurityStores {
    @JvmStatic
    fun getEventStore(context: Context): EventRepository {
        // The application context goes to the database provider, not the caller's possibly
        // short-lived context.
        return EventRepository.create(context, SecurityGuardDatabaseProvider.getDatabase(context.applicationContext).eventDao())
    }

    @JvmStatic
    fun getRecordStore(context: Context): RecordStore {
        return RecordStore.create(context, SecurityGuardDatabaseProvider.getDatabase(context.applicationContext).recordDao())
    }

    @JvmStatic
    fun closeStores(context: Context) {
        // The database is closed before both store singletons are reset.
        SecurityGuardDatabase.closeDatabase(context)
        EventRepository.reset()
        RecordStore.reset()
    }
}
