/*
 * A RiskAppDao that stores nothing. getAll returns an empty list, deleteNonNull reports 0 rows,
 * and inserts and deletes do nothing.
 */
package app.prefs

import app.db.RiskAppDao
import app.risk.model.RiskApp
import collections.Lists

class EmptyRiskAppStore : RiskAppDao {

    override fun getAll(): List<RiskApp> {
        return Lists.empty()
    }

    override fun insertAll(riskApps: List<RiskApp>) {
    }

    override fun insert(riskApp: RiskApp) {
    }

    override fun deleteByPackage(pkgName: String) {
    }

    override fun deleteNonNull(): Int {
        return 0
    }
}
