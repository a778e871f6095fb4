// Stand-in for the vendor framework's com.oplus.app.OplusAppExitInfo (not served by any registry):
// the package or activity that left the foreground.
package com.oplus.app;

public class OplusAppExitInfo {
    public final String targetName;

    public OplusAppExitInfo(String targetName) {
        this.targetName = targetName;
    }
}
