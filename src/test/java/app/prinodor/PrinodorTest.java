/*
 * Exercises three routing pieces under Robolectric. The first is the activity tracker that
 * LegacyInitializer.init registers, which keeps weak references to activities on a stack. The
 * second is the route registry, looked up by name. The third is the interceptor chain, which runs
 * interceptors in list order and reaches its callback only when none of them stops. Private fields
 * are read and filled through ReflectionHelpers, so renaming activityTracker, activityStack or
 * routes breaks these tests.
 */
package app.prinodor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.app.Application;

import app.legacy.LegacyInitializer;
import com.heytap.epona.Request;
import com.heytap.epona.Response;
import com.heytap.epona.b_2;
import com.heytap.epona.f_2;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PrinodorTest {
    /**
     * A second Activity class, so the stack holds entries of two classes and the test can tell
     * apart two entries of the same class.
     */
    public static class OtherActivity extends Activity {
    }

    @Test
    public void trackerRegisteredByLegacyInitPushesAndRemovesTheDestroyedInstance() {
        Application app = RuntimeEnvironment.getApplication();
        LegacyInitializer.init(app);
        ActivityTracker tracker = ReflectionHelpers.getStaticField(LegacyInitializer.class, "activityTracker");
        // Read once; the same Stack object is checked after each destroy, so the tracker has to
        // change it in place.
        Stack<WeakReference<Activity>> stack = ReflectionHelpers.getField(tracker, "activityStack");
        ActivityController<Activity> first = Robolectric.buildActivity(Activity.class).create();
        ActivityController<OtherActivity> other = Robolectric.buildActivity(OtherActivity.class).create();
        ActivityController<Activity> second = Robolectric.buildActivity(Activity.class).create();
        // Each create() adds one entry, in creation order: first, other, second.
        assertEquals(3, stack.size());
        // Destroying the older Activity removes its own entry; the newer one of its class stays.
        first.destroy();
        assertEquals(Arrays.asList(other.get(), second.get()), Arrays.asList(stack.get(0).get(), stack.get(1).get()));
        other.destroy();
        second.destroy();
        // After the remaining destroys no entry is left, not even a cleared weak reference.
        assertEquals(0, stack.size());
    }

    @Test
    public void registryFindsRoutesByName() {
        RouteRegistry registry = new RouteRegistry();
        // An empty anonymous subclass gives one instance whose identity assertSame can check.
        b_2 route = new b_2() {
        };
        // The map is filled directly, so the lookups below do not depend on any registration path.
        Map<String, b_2> routes = ReflectionHelpers.getField(registry, "routes");
        routes.put("Location", route);
        assertSame(route, registry.a("Location"));
        assertNull(registry.a("Storage"));
        assertNull(registry.b("Location"));
    }

    @Test
    public void chainRunsInterceptorsInOrderThenCallsBack() {
        List<String> calls = new ArrayList<>();
        Request request = new Request();
        List<f_2> interceptors = new ArrayList<>();
        for (String name : new String[] {"first", "second"}) {
            // Each lambda captures its own loop value of name, so calls records first, then
            // second.
            interceptors.add(chain -> {
                assertSame(request, chain.a());
                calls.add(name);
                chain.d();
            });
        }
        // A one-element array, because the callback lambda can only assign through an effectively
        // final reference.
        Response[] answer = new Response[1];
        // Starts at index 0.
        InterceptorChain chain = new InterceptorChain(interceptors, 0, request, r -> answer[0] = r, false);
        // This one is added after the chain was built, and the assertion below expects it not to
        // run in this pass.
        interceptors.add(c -> calls.add("added later"));
        chain.d();
        assertEquals(Arrays.asList("first", "second"), calls);
        assertNotNull(answer[0]);
        // An interceptor that does not go on stops the chain before the callback.
        answer[0] = null;
        // subList(2, 3) holds only the interceptor that records "added later" and never goes on,
        // so the callback is not reached.
        new InterceptorChain(interceptors.subList(2, 3), 0, request, r -> answer[0] = r, false).d();
        assertNull(answer[0]);
    }
}
