/*
 * Turns a Kotlin producer function into a Lazy result by delegating entirely to MapperSupport.map.
 */
package app.mapping;

import kotlin.Lazy;
import kotlin.jvm.functions.Function0;

public final class RequestMapper extends BaseMapper {
    public static <T> Lazy<T> map(Function0<? extends T> request) {
        return MapperSupport.map(request);
    }
}
