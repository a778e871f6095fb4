/*
 * Wraps a lambda in a thread and applies only the options that differ from their defaults.
 * Priority is set only when it is positive, so the default of -1 keeps the inherited priority.
 * When start is false, the thread is returned unstarted and the caller must start it.
 */
package threading

/**
 * Creates a thread that runs [block], applying the given options and starting it when [start] is true.
 */
fun createThread(
    start: Boolean = true,
    daemon: Boolean = false,
    loader: ClassLoader? = null,
    name: String? = null,
    priority: Int = -1,
    block: () -> Unit
): Thread {
    val thread = object : Thread() {
        override fun run() = block()
    }
    if (daemon) {
        thread.isDaemon = true
    }

    if (priority > 0) {
        thread.priority = priority
    }

    if (name != null) {
        thread.name = name
    }

    if (loader != null) {
        thread.contextClassLoader = loader
    }

    if (start) {
        thread.start()
    }
    return thread
}
