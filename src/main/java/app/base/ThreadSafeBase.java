/*
 * Abstract base whose constructor records the concrete subclass name and marks the new instance as
 * initialized.
 */
package app.base;

import java.util.concurrent.locks.ReentrantLock;

public abstract class ThreadSafeBase<T> {
    protected static String className;
    protected String tag;
    protected ThreadLocal<String> threadValue = new ThreadLocal<>();
    private final ReentrantLock lock = new ReentrantLock(true);
    protected boolean initialized;

    protected ThreadSafeBase() {
        // This field is static, so each new instance of any subclass overwrites it with its own
        // runtime class name.
        className = getClass().getName();
        this.initialized = true;
    }
}
