/*
 * Pairs each data id that RiskSampleDispatcher serves from stored events with the event type it
 * queries. For example, 1001 reads events of type 19.
 */
package lordavo;

enum RiskType implements RiskCode {
    CALL_FORWARDING(1001, 19),
    SUSPICIOUS_CALL(2001, 15),
    MINOR_RECOGNITION(3001, 18),
    CONTACT_LEAK(4001, 17),
    PHOTO_LEAK(4002, 16);

    private final int code;
    private final int resultId;

    RiskType(int code, int resultId) {
        this.code = code;
        this.resultId = resultId;
    }

    @Override
    public int getCode() {
        return this.code;
    }

    public int getResultId() {
        return resultId;
    }
}
