/*
 * Sets up, for the current Robolectric application, the content providers and the change receiver
 * that security event handling reaches in other apps, each under the authority or component the
 * tests query. register has to run before events are inserted or instructions are sent. The
 * constants let tests read back what those apps received.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.IntentFilter;

import com.coloros.provider.BlackListProvider;
import com.oplus.familyguard.FamilyProvider;
import com.oplus.phonemanager.RiskDataInternalProvider;
import com.oplusos.provider.PermissionProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

/**
 * The other apps the security event jobs call: the family guard provider, the black list provider and the
 * black list app's change receiver, the permission provider and the phone manager's risk data provider.
 */
public final class EventApps {
    public static final String FAMILY = "com.oplus.familyguard.familyprovider";
    public static final String BLACK_LIST = "com.coloros.provider.BlackListProvider";
    public static final String PERMISSION = "com.oplusos.provider.PermissionProvider";
    public static final String RISK_DATA = "com.oplus.phonemanager.RiskDataInternalProvider";
    public static final ComponentName BLACK_LIST_RECEIVER =
            new ComponentName("com.coloros.blacklist", "com.coloros.blacklist.BlacklistChangeReceiver");

    public static void register() {
        Application app = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(FamilyProvider.class, FAMILY);
        Robolectric.setupContentProvider(BlackListProvider.class, BLACK_LIST);
        Robolectric.setupContentProvider(PermissionProvider.class, PERMISSION);
        // PermissionProvider is registered under a second authority as well, so a caller using
        // either name finds a provider; each setupContentProvider call creates its own instance.
        Robolectric.setupContentProvider(PermissionProvider.class, "com.coloros.provider.PermissionProvider");
        Robolectric.setupContentProvider(RiskDataInternalProvider.class, RISK_DATA);
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        // The receiver has to exist in the package manager, with a filter for the black list
        // change action, for that broadcast to resolve; tests find the broadcast by this
        // component.
        pm.addReceiverIfNotPresent(BLACK_LIST_RECEIVER);
        pm.addIntentFilterForReceiver(BLACK_LIST_RECEIVER, new IntentFilter("oplus.intent.action.BLACKLIST_DATA_CHANGE"));
        // The permission the app declares in its manifest and holds on the device (the family guard calls need it).
        shadowOf(app).grantPermissions("oplus.permission.OPLUS_COMPONENT_SAFE");
    }
}
