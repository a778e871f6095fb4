/*
 * Holds an IWindowSession through ThreadSafeBase, tagged "windowInner" and starting uninitialized.
 */
package app.window;

import android.view.IWindowSession;

import app.base.ThreadSafeBase;

public class WindowSessionHolder extends ThreadSafeBase<IWindowSession> {
    public WindowSessionHolder() {
        tag = "windowInner";
        initialized = false;
    }
}
