/*
 * Data ids that RiskSampleDispatcher answers with listener events queried by the same number, with
 * no mapping.
 */
package lordavo;

enum ScreenRiskType implements RiskCode {
    ACCESSIBILITY_FUNCTION(1002),
    SCREEN_SHARE_RISK(1003),
    SCREEN_CONTROL_RISK(1004),
    FLOAT_WINDOW_STATUS(1005);

    private final int code;

    ScreenRiskType(int code) {
        this.code = code;
    }

    @Override
    public int getCode() {
        return this.code;
    }
}
