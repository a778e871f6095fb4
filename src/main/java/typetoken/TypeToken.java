/*
 * Captures a full generic Type at runtime, either from the type argument of a direct anonymous
 * subclass or from a given Class or Type. Each type is canonicalized with Gson's $Gson$Types
 * helpers, and the raw class and hash are computed once in the constructor. Equality compares the
 * canonical types, so tokens built either way for the same type are equal.
 */
package typetoken;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.Objects;

import com.google.gson.internal.$Gson$Types;

/**
 * Reflective type representation for things like {@code Comparable<String>}
 *
 * <p>Create it as a direct anonymous subclass, {@code new TypeToken<...>() {}},
 * so that the type argument can be read from the generic superclass.
 */

public class TypeToken<T> {
    private final Type type;
    private final Class<? super T> rawType;
    /**
     * Stored because the type never changes after construction, so hashCode need not rehash it.
     */
    private final int cachedHash;

    @SuppressWarnings("unchecked")
    public static <T> TypeToken<T> of(Class<T> aClass) {
        return new TypeToken<T>(aClass);
    }

    /**
     * A null type throws NullPointerException through requireNonNull.
     */
    public static TypeToken<?> ofType(Type type) {
        return new TypeToken<>(type);
    }


    /**
     * Used by anonymous subclasses; the type comes from the subclass's generic superclass, not
     * from an argument.
     */
    @SuppressWarnings("unchecked")
    protected TypeToken() {
        type = resolveSuperclassType();
        rawType = (Class<? super T>) $Gson$Types.getRawType(type);
        cachedHash = type.hashCode();
    }

    @SuppressWarnings("unchecked")
    private TypeToken(Type type) {
        this.type = $Gson$Types.canonicalize(
                Objects.requireNonNull(type));
        rawType = (Class<? super T>) $Gson$Types.getRawType(this.type);
        cachedHash = this.type.hashCode();
    }

    /**
     * For new TypeToken<List<String>>() {}, the superclass is TypeToken<List<String>>, its raw
     * type is TypeToken and List<String> is returned. A raw subclass hits the first exception; a
     * subclass of a subclass hits the second.
     */
    private Type resolveSuperclassType() {
        Type superclass = getClass().getGenericSuperclass();
        if (superclass instanceof ParameterizedType) {
            ParameterizedType parameterized = (ParameterizedType) superclass;
            if (parameterized.getRawType() == TypeToken.class) {
                return $Gson$Types.canonicalize(
                        parameterized.getActualTypeArguments()[0]);
            }
        } else if (superclass == TypeToken.class) {
            throw new IllegalStateException(
                    "TypeToken must be created with a type argument: new TypeToken<...>() {}; "
                            + "When using code shrinkers (ProGuard, R8, ...) make sure that generic signatures are preserved.");
        }
        throw new IllegalStateException(
                "Must only create direct subclasses of TypeToken");
    }

    /**
     * Returns the raw (non-generic) type for this type token.
     */
    public final Class<? super T> getRawType() {
        return rawType;
    }

    /**
     * Gets type.
     *
     * @return the type
     */
    public final Type getType() {
        return type;
    }

    @Override
    public final boolean equals(Object o) {
        // Compares canonical types, so TypeToken.of(String.class) equals new TypeToken<String>()
        // {}.
        return o instanceof TypeToken<?> && $Gson$Types.equals(type, ((TypeToken<?>) o).type);
    }

    @Override
    public final int hashCode() {
        return cachedHash;
    }

    @Override
    public final String toString() {
        return $Gson$Types.typeToString(type);
    }

}
