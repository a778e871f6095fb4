/*
 * Implementers expose one integer through getCode, which callers use as the lookup key.
 */
package lordavo;

/**
 * A data id that RiskSampleDispatcher can look up among the risk types.
 */
interface RiskCode {
    int getCode();
}
