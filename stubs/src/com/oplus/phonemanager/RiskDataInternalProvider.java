// Stand-in for com.oplus.phonemanager's risk data provider
// (content://com.oplus.phonemanager.RiskDataInternalProvider/InfectedApps) that SecurityEventProvider reads the
// risky apps from: it holds the rows inserted into it and answers queries with them.
package com.oplus.phonemanager;

import standin.MemoryTableProvider;

public class RiskDataInternalProvider extends MemoryTableProvider {
    public RiskDataInternalProvider() {
        super("packageName", "riskName", "riskDesc", "riskLevel", "certMd5");
    }
}
