/*
 * Checks through reflection alone that the app.http and app.reflect2 types sit on Kotlin runtime
 * types. Function0 to Function12 extend kotlin.Function, Callable's getReturnType gives a KType,
 * the property and setter types extend the function of matching arity, and UnitFunction fixes its
 * first type argument to Unit.
 */
package app.reflect2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.ParameterizedType;

import kotlin.reflect.KAnnotatedElement;
import kotlin.reflect.KType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ReflectTypesTest {
    @Test
    public void typesBuildOnKotlinTypes() throws Exception {
        // The bound is inclusive, so thirteen interfaces must load by name.
        for (int i = 0; i <= 12; i++) {
            assertTrue(kotlin.Function.class.isAssignableFrom(Class.forName("app.http.Function" + i)));
        }
        assertTrue(KAnnotatedElement.class.isAssignableFrom(Callable.class));
        assertEquals(KType.class, Callable.class.getMethod("getReturnType").getReturnType());
        assertTrue(kotlin.Function.class.isAssignableFrom(Function.class));
        assertTrue(app.http.Function0.class.isAssignableFrom(Property0.class));
        assertTrue(app.http.Function2.class.isAssignableFrom(MutableProperty.Setter.class));
        ParameterizedType unitFunction = (ParameterizedType) UnitFunction.class.getGenericInterfaces()[0];
        assertEquals(kotlin.Unit.class, unitFunction.getActualTypeArguments()[0]);
    }
}
