/*
 * Holds the integer resource identifier for the app name string.
 */
package com.oplus.tingle;

public final class R$string {
    public static final int app_name = 2130968578;

    private R$string() {
    }
}
