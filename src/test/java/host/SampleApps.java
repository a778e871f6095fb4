/*
 * Registers the providers and the system service that the sample code reaches outside the app, and
 * gives tests hooks around them. resetSdk clears static singletons and settings through reflection
 * so that tests sharing one JVM start alike. securityPermission fetches the registered service
 * back, and onSampleThread runs work on the shared executor.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ProviderInfo;

import com.oplus.deepthinker.SampleListenerProvider;
import com.oplus.permission.ISecurityPermissionInterface;
import com.oplus.permission.SecurityPermissionService;
import com.oplus.romupdate.RomUpdateProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.util.ReflectionHelpers;

import android.location.OplusLocationManager;

import app.config.TransferHelper;
import app.config.TransferManager;
import app.monitor.DataMonitor;
import app.risk.RiskMonitor;
import app.sample.SampleManager;
import com.oplus.datamap.storage.SampleDatabase;
import com.oplus.secstatuschecks.SecurityChecks;
import securityguard.SecurityEventLoader;

import java.util.List;
import java.util.concurrent.Callable;

import util.ExecutorHolder;

/**
 * What the sample SDK calls outside the app: the rom update provider, com.oplus.deepthinker with
 * its SampleListenerProvider, and the system service security_permission.
 */
public final class SampleApps {
    public static final String ROM_UPDATE = "com.oplus.romupdate.provider.db";
    public static final String DEEPTHINKER = "com.oplus.deepthinker.SampleListenerProvider";
    public static final String SECURITY_PERMISSION = "security_permission";

    public static void register() {
        Robolectric.setupContentProvider(RomUpdateProvider.class, ROM_UPDATE);
        // The deepthinker package is installed with this provider entry before the provider is set
        // up, so package manager lookups by authority find its package and class name as well as
        // the provider object.
        ProviderInfo provider = new ProviderInfo();
        provider.authority = DEEPTHINKER;
        provider.packageName = "com.oplus.deepthinker";
        provider.name = SampleListenerProvider.class.getName();
        PackageInfo deepthinker = packageInfo(provider.packageName);
        deepthinker.providers = new ProviderInfo[]{provider};
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(deepthinker);
        Robolectric.setupContentProvider(SampleListenerProvider.class, DEEPTHINKER);
        // After this call ServiceManager.getService("security_permission") returns this service's
        // binder, which securityPermission below reads back.
        ShadowServiceManager.addBinderService(SECURITY_PERMISSION, ISecurityPermissionInterface.class,
                new SecurityPermissionService());
    }

    /**
     * applicationInfo gets the same package name, so code reading either field sees the same
     * package.
     */
    public static PackageInfo packageInfo(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        return info;
    }

    /**
     * Drops the process-wide state of the sample SDK (its singletons, the parsed configuration, the
     * hook check's cache, the last verified location) that an earlier test left in this JVM.
     */
    public static void resetSdk() {
        // The database is closed before its instance is dropped, so the dropped instance does not
        // keep it open.
        SampleDatabase db = ReflectionHelpers.getStaticField(SampleDatabase.class, "instance");
        if (db != null) {
            db.close();
        }
        // Each listed class keeps its singleton in a static field named instance; setting it to
        // null lets the next test build a fresh one.
        for (Class<?> c : new Class<?>[]{SampleDatabase.class, SampleManager.class, TransferManager.class,
                DataMonitor.class, RiskMonitor.class, SecurityEventLoader.class, TransferHelper.class}) {
            ReflectionHelpers.setStaticField(c, "instance", null);
        }
        // The TransferHelper settings go back to fixed values, and mSampleConfig is emptied in
        // place, so the list object itself is kept.
        ReflectionHelpers.setStaticField(TransferHelper.class, "mAvailable", true);
        ReflectionHelpers.setStaticField(TransferHelper.class, "mUsb", "Strict");
        ReflectionHelpers.setStaticField(TransferHelper.class, "mSpeed", 0);
        ReflectionHelpers.setStaticField(TransferHelper.class, "mPeriod", 0);
        ReflectionHelpers.<List<?>>getStaticField(TransferHelper.class, "mSampleConfig").clear();
        // The stored check time returns to 0 and the stored location to null.
        ReflectionHelpers.setStaticField(SecurityChecks.class, "lastCheckTime", 0L);
        ReflectionHelpers.setStaticField(OplusLocationManager.class, "lastLocation", null);
    }

    /** The registered security_permission service, to give it a process's running ELF paths. */
    public static SecurityPermissionService securityPermission() {
        // For a binder living in this process, asInterface returns the local object itself, which
        // is what makes the cast to SecurityPermissionService hold.
        return (SecurityPermissionService) ISecurityPermissionInterface.Stub.asInterface(
                android.os.ServiceManager.getService(SECURITY_PERMISSION));
    }

    /**
     * Runs work on the sampling executor after what is queued there (so after a started sampling)
     * and returns its result; Room refuses the main thread.
     */
    public static <T> T onSampleThread(Callable<T> work) throws Exception {
        // get waits with no time limit; an exception thrown by work is rethrown wrapped in
        // ExecutionException.
        return ExecutorHolder.getExecutor().submit(work).get();
    }
}
