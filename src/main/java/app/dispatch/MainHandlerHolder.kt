/*
 * Builds a main-looper Handler once, when the object is first used, and wraps it in HandlerContext
 * so it can serve as a HandlerDispatcher.
 */
package app.dispatch

import android.os.Handler
import android.os.Looper
import android.view.Choreographer

import java.lang.reflect.InvocationTargetException

object MainHandlerHolder {
    @Volatile
    private var choreographer: Choreographer? = null

    @JvmField
    val mainDispatcher: HandlerDispatcher? = runCatching {
        HandlerContext(createHandler(Looper.getMainLooper(), true))
    }.getOrNull()

    @JvmStatic
    @Throws(IllegalAccessException::class, NoSuchMethodException::class, InvocationTargetException::class)
    fun createHandler(looper: Looper, async: Boolean): Handler {
        if (async) {
            // Handler.createAsync is looked up reflectively
            return Handler::class.java.getDeclaredMethod(
                "createAsync",
                Looper::class.java
            ).invoke(null, looper) as Handler
        }
        return Handler(looper)
    }
}
