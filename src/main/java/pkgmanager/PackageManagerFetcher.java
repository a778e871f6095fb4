/*
 * ThreadSafeBase typed to IPackageManager, whose constructor only sets the inherited tag to
 * "package".
 */
package pkgmanager;

import android.content.pm.IPackageManager;

import app.base.ThreadSafeBase;

public class PackageManagerFetcher extends ThreadSafeBase<IPackageManager> {
    public PackageManagerFetcher() {
        tag = "package";
    }
}
