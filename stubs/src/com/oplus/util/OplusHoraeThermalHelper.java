// Stand-in for the vendor framework's com.oplus.util.OplusHoraeThermalHelper (not served by any registry):
// reports the device temperature it holds, which the host sets.
package com.oplus.util;

public class OplusHoraeThermalHelper {
    private static final OplusHoraeThermalHelper INSTANCE = new OplusHoraeThermalHelper();

    private volatile float currentThermal;

    public static OplusHoraeThermalHelper getInstance() {
        return INSTANCE;
    }

    public float getCurrentThermal() {
        return currentThermal;
    }

    public void setCurrentThermal(float thermal) {
        currentThermal = thermal;
    }
}
