/*
 * Exposes an event DAO and a risk-app DAO as properties that implementers supply.
 */
package app.prefs

import app.db.EventDao
import app.db.RiskAppDao

interface EventStoreProvider {
    val eventStore: EventDao

    val riskAppStore: RiskAppDao

}
