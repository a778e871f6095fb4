/*
 * Makes the layout extract service resolvable and bindable. The package manager gets the service
 * with a filter for EXTRACT_ACTION, and bindService for a matching intent hands back the binder of
 * a service that Robolectric created. register also clears the recorded CALLS, so each test sees
 * only its own.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;

import com.oplus.phonemanager.LayoutExtractService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowPackageManager;

/** com.oplus.phonemanager's layout extract service, resolvable by its action and bound to the stand-in. */
public final class RenneniaApps {
    public static final String EXTRACT_ACTION = "com.oplus.phonemanager.ACTION_LAYOUT_EXTRACT";

    public static void register() {
        Application app = RuntimeEnvironment.getApplication();
        ComponentName component = new ComponentName("com.oplus.phonemanager", LayoutExtractService.class.getName());
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        pm.addServiceIfNotPresent(component);
        IntentFilter filter = new IntentFilter(EXTRACT_ACTION);
        // the caller resolves with MATCH_DEFAULT_ONLY
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        pm.addIntentFilterForService(component, filter);
        LayoutExtractService service = Robolectric.setupService(LayoutExtractService.class);
        // Binding is matched on this intent, the action plus the package with no component, so the
        // caller's intent has to have that same form.
        Intent intent = new Intent(EXTRACT_ACTION).setPackage(component.getPackageName());
        ShadowApplication shadowApp = shadowOf(app);
        // onBind runs once here, and every later bind gets this same binder.
        shadowApp.setComponentNameAndServiceForBindServiceForIntent(intent, component, service.onBind(intent));
        // the binding answers at once, also for a caller off the main looper (app-switch callbacks come
        // on a binder thread)
        shadowApp.setBindServiceCallsOnServiceConnectedDirectly(true);
        // CALLS is static and outlives a test, so it is cleared on every register.
        LayoutExtractService.CALLS.clear();
    }
}
