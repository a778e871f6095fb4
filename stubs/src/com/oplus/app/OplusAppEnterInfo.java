// Stand-in for the vendor framework's com.oplus.app.OplusAppEnterInfo (not served by any registry):
// the package or activity that came to the foreground.
package com.oplus.app;

public class OplusAppEnterInfo {
    public final String targetName;

    public OplusAppEnterInfo(String targetName) {
        this.targetName = targetName;
    }
}
