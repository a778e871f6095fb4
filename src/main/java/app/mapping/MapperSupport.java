/*
 * Java-side access to Kotlin's lazy delegate, so callers can wrap a request in a value that is
 * computed on first use.
 */
package app.mapping;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.jvm.functions.Function0;

final class MapperSupport {
    private MapperSupport() {
    }

    /**
     * Kotlin's lazy(initializer): synchronized, the initializer runs once on first value.
     */
    static <T> Lazy<T> map(Function0<? extends T> request) {
        return LazyKt.lazy(request);
    }
}
