/*
 * Thin wrapper that forwards risk-app changes to a RiskAppDao and is held as a lazily made
 * singleton. create uses double-checked locking on the class with a volatile field. reset clears
 * that field under the same lock, so the next create builds a new store around that call's DAO.
 */
package app.event

import android.content.Context
import app.db.RiskAppDao
import app.risk.model.RiskApp

/**
 * Singleton over the risk apps table, made and reset like EventRepository.
 */
class RecordStore private constructor(private val riskAppDao: RiskAppDao) {

    companion object {
        @Volatile
        private var instance: RecordStore? = null

        /** Only the first call's riskAppDao is used until reset; the context is not kept. */
        fun create(context: Context, riskAppDao: RiskAppDao): RecordStore =
            instance ?: synchronized(RecordStore::class.java) {
                instance ?: RecordStore(riskAppDao).also { instance = it }
            }

        fun reset() {
            synchronized(RecordStore::class.java) {
                instance = null
            }
        }
    }

    fun removeRiskApp(pkg: String) {
        riskAppDao.deleteByPackage(pkg)
    }

    /** A known package has its row overwritten. */
    fun addRiskApp(riskApp: RiskApp) {
        riskAppDao.insert(riskApp)
    }

    /** The table afterwards holds exactly the given apps. */
    fun replaceRiskApps(riskApps: List<RiskApp>) {
        riskAppDao.deleteNonNull()
        riskAppDao.insertAll(riskApps)
    }
}
