/*
 * Routes a sample data id to its source. Ids with a RiskInfoCollector method trigger that
 * collection and return null, because the sample goes to the database. Id 2002 returns security
 * events of types 10 and 11 combined. Screen risk codes return listener events under the same id,
 * and RiskType codes return security events under their mapped result id. Any other id returns
 * null, which the caller cannot tell apart from a collection that was only written to the
 * database.
 */
package lordavo;

import securityguard.SecurityEventLoader;

import java.util.List;

public class RiskSampleDispatcher {

    public static List<SecurityEventLoader.EventData> collectSampleRecords(int dataId) {
        SecurityEventLoader loader = SecurityEventLoader.getInstance();
        switch (dataId) {
            case 1006:
                RiskInfoCollector.getInstance().collectAdbRisk();
                return null;
            case 1007:
                RiskInfoCollector.getInstance().collectSimRisk();
                return null;
            case 1008:
                RiskInfoCollector.getInstance().collectUsbRisk();
                return null;
            case 1009:
                RiskInfoCollector.getInstance().collectHookRisk();
                return null;
            case 1010:
                RiskInfoCollector.getInstance().collectSecureRisk();
                return null;
            case 2002:
                // addAll changes the list returned for type 10 in place, so that list must be
                // modifiable; the result lists type 10 events before type 11 events.
                List<SecurityEventLoader.EventData> calls = loader.getSecurityEvents(10);
                calls.addAll(loader.getSecurityEvents(11));
                return calls;
            case 4003:
                RiskInfoCollector.getInstance().collectSuspiciousPermissionRisk();
                return null;
            case 4004:
                RiskInfoCollector.getInstance().collectRecentAppRisk();
                return null;
            case 5001:
                RiskInfoCollector.getInstance().collectKoRisk();
                return null;
            case 5002:
                RiskInfoCollector.getInstance().collectSyscallRisk();
                return null;
            default:
                // ScreenRiskType codes are checked before RiskType codes; the two enums share no
                // code, so the order only affects cost.
                if (containsCode(dataId, ScreenRiskType.values())) {
                    return loader.getListenerEvents(dataId);
                }
                return collectMappedRecords(dataId, loader);
        }
    }

    /**
     * Looks up security events only for ids that RiskType knows, translating the data id into the
     * loader's event type first. Any other id yields null.
     */
    private static List<SecurityEventLoader.EventData> collectMappedRecords(int dataId, SecurityEventLoader loader) {
        if (containsCode(dataId, RiskType.values())) {
            return loader.getSecurityEvents(toSampleId(dataId));
        }
        return null;
    }

    /**
     * Maps a data id to its RiskType result id, for example 2001 to 15. It returns -1 on no match,
     * which cannot happen here because collectMappedRecords checks containsCode first.
     */
    private static int toSampleId(int dataId) {
        for (RiskType mappedType : RiskType.values()) {
            if (mappedType.getCode() == dataId) {
                return mappedType.getResultId();
            }
        }
        return -1;
    }

    /**
     * Linear scan over either enum's values, which works because both ScreenRiskType and RiskType
     * implement RiskCode.
     */
    private static boolean containsCode(int dataId, RiskCode[] riskCodes) {
        for (RiskCode riskCode : riskCodes) {
            if (riskCode.getCode() == dataId) {
                return true;
            }
        }
        return false;
    }
}
