// Stand-in for the vendor framework's feature.FeatureFlags (not served by any registry): a feature
// counts as enabled when the global setting of its name holds 1.
package feature;

import android.content.ContentResolver;
import android.provider.Settings;

public class FeatureFlags {
    public static boolean isFeatureEnabled(ContentResolver resolver, String name) {
        return Settings.Global.getInt(resolver, name, 0) == 1;
    }
}
