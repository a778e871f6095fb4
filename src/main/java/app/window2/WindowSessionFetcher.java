/*
 * Thread-safe holder of an IWindowSession, created uninitialized and tagged "window".
 */
package app.window2;

import android.view.IWindowSession;

import app.base.ThreadSafeBase;

public class WindowSessionFetcher extends ThreadSafeBase<IWindowSession> {

    public WindowSessionFetcher() {
        tag = "window";
        initialized = false;
    }
}
