/*
 * Drives the app under Robolectric from system properties, one step per loop pass. deliver reads
 * the step's values through get, prepares packages, settings, grants and the caller's uid, then
 * makes at most one request. Provider requests go through request and onBinderThread, so the
 * provider runs on a separate thread as the caller while the main looper keeps turning. After each
 * step, settle lets background work run and handedOn prints what is new, using the identity set
 * seen so nothing is printed twice. lastId carries the first id a call returned into later steps
 * through {id}.
 */
package host;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentProviderClient;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import com.oplus.phonemanager.LayoutExtractService;
import com.oplus.util.OplusHoraeThermalHelper;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowProcess;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: plays the host's part for this app, which has no screen. Robolectric boots the app from its
 * manifest (the Application and the providers are created), the stand-ins of the other apps are registered,
 * then the steps given as -D properties are delivered in order (step 1 by the plain names, step N by the names
 * with the suffix .N), each followed by what the app handed to the system, and at the end the app's log.
 * Run it with the README's start command; it is not part of the test suite.
 */
@RunWith(RobolectricTestRunner.class)
public class SecurityHost {
    /** The property names a step may give; step N (N > 1) gives each with the suffix .N. */
    private static final String[] NAMES = {"call", "method", "arg", "extras", "query", "insert", "update", "delete",
            "batch", "values", "selection", "args", "broadcast", "component", "service", "event", "pkg", "uid",
            "install", "secure", "global", "grant", "elf", "thermal"};

    private final Application app = RuntimeEnvironment.getApplication();
    /** The services of this app that run, by class name, one instance each as Android keeps them. */
    private final Map<String, ServiceController<? extends Service>> services = new LinkedHashMap<>();
    /** The broadcasts and notifications already printed, and the host's own broadcasts. */
    private final Set<Object> seen = Collections.newSetFromMap(new IdentityHashMap<>());
    /**
     * Read by get, so get gives a step's values only while start's loop has set it to that step.
     */
    private int step;
    /** The first entry of the result list the last call returned, for {id}. */
    private String lastId;

    @Test
    public void start() throws Exception {
        ShadowProcess.setPid(4242); // a device's process has a pid; Robolectric's is 0
        OtherApps.register();
        // Settling and printing once before step 1 shows what the app did while booting, so the
        // output of step 1 holds only that step's effects.
        settle();
        handedOn();
        // Step 1 always runs, even with no properties. Step N runs only while some name has a .N
        // property, so a gap ends the run: with .2 and .4 set but no .3, the run stops after step
        // 2.
        for (step = 1; step == 1 || Arrays.stream(NAMES).anyMatch(n -> System.getProperty(n + "." + step) != null);
             step++) {
            System.out.println("STEP " + step);
            try {
                // Any Throwable is caught, so a failing step prints ERROR and is still settled and
                // printed, and later steps still run.
                deliver();
            } catch (Throwable t) {
                System.out.println("ERROR " + t);
            }
            settle();
            handedOn();
        }
        // ShadowLog gathers the whole run, so the log is printed once at the end rather than per
        // step.
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            System.out.println("LOG " + item.type + " " + item.tag + ": " + item.msg);
        }
    }

    /** This step's value of a property, {id} standing for the last call's first result. */
    private String get(String name) {
        // A plain name is read only in step 1; later steps do not inherit it and must give the
        // suffixed name.
        String value = System.getProperty(step == 1 ? name : name + "." + step);
        // Before any call has returned a list, {id} is left in the value as written.
        return value == null || lastId == null ? value : value.replace("{id}", lastId);
    }

    private void deliver() throws Exception {
        String pkg = get("pkg");
        // Without uid the request runs as this process's own uid; a uid that is not a number
        // throws NumberFormatException, which start reports as ERROR.
        int uid = get("uid") != null ? Integer.parseInt(get("uid")) : Process.myUid();
        // Setup runs in this fixed order, before the request, so the request sees the packages,
        // settings, grants and uid mapping of its own step.
        if (get("install") != null) {
            for (String spec : get("install").split(";")) {
                install(spec);
            }
        }
        if (get("secure") != null) {
            // Takes name=value, as in adb_enabled=1; a spec without '=' throws on setting[1], and
            // text after a second '=' is dropped.
            String[] setting = get("secure").split("=");
            Settings.Secure.putInt(app.getContentResolver(), setting[0], Integer.parseInt(setting[1]));
        }
        if (get("global") != null) {
            String[] setting = get("global").split("=");
            Settings.Global.putInt(app.getContentResolver(), setting[0], Integer.parseInt(setting[1]));
        }
        if (get("grant") != null) {
            grant(pkg, get("grant").split(","));
        }
        // The uid is mapped to the package only when both are given, so the provider can resolve
        // the calling uid back to that package.
        if (pkg != null && get("uid") != null) {
            shadowOf(app.getPackageManager()).setPackagesForUid(uid, pkg);
        }
        if (get("elf") != null) {
            // Splits at the first '=' only, so the path part may itself hold '='.
            String[] elf = get("elf").split("=", 2);
            SampleApps.securityPermission().putRunningElfPaths(elf[0], elf[1]);
        }
        if (get("thermal") != null) {
            OplusHoraeThermalHelper.getInstance().setCurrentThermal(Float.parseFloat(get("thermal")));
        }
        // An empty spec yields an empty Bundle, because the single empty part has no '=' and is
        // skipped.
        Bundle extras = extras(get("extras") != null ? get("extras") : "");
        String selection = get("selection");
        // The pipe is escaped because split takes a regex; without args, null is passed as the
        // selection arguments.
        String[] args = get("args") == null ? null : get("args").split("\\|");
        // Only the first kind that is set runs, in this order: call, query, insert, update,
        // delete, batch, broadcast or component, and service.
        if (get("call") != null) {
            // For a call, the value of call names the authority, while method, arg and extras make
            // up the call itself.
            Bundle result = request(get("call"), pkg, uid, p -> p.call(get("method"), get("arg"), extras));
            System.out.println("RESULT " + describe(result));
            Object ids = result == null ? null : result.get("result");
            // lastId changes only when result holds a non-empty list; otherwise the previous id
            // stays in use.
            if (ids instanceof List && !((List<?>) ids).isEmpty()) {
                lastId = String.valueOf(((List<?>) ids).get(0));
            }
        } else if (get("query") != null) {
            Uri uri = Uri.parse(get("query"));
            // try-with-resources closes the cursor and skips a null one, and the loop below guards
            // against null as well.
            try (Cursor c = request(uri.getAuthority(), pkg, uid, p -> p.query(uri, null, selection, args, null))) {
                System.out.println("COLUMNS " + (c == null ? "null" : Arrays.toString(c.getColumnNames())));
                while (c != null && c.moveToNext()) {
                    StringBuilder row = new StringBuilder("ROW");
                    for (int i = 0; i < c.getColumnCount(); i++) {
                        row.append(' ').append(c.getColumnName(i)).append('=').append(c.getString(i));
                    }
                    System.out.println(row);
                }
            }
        } else if (get("insert") != null) {
            Uri uri = Uri.parse(get("insert"));
            System.out.println("RESULT " + request(uri.getAuthority(), pkg, uid,
                    p -> p.insert(uri, values(get("values")))));
        } else if (get("update") != null) {
            Uri uri = Uri.parse(get("update"));
            System.out.println("RESULT " + request(uri.getAuthority(), pkg, uid,
                    p -> p.update(uri, values(get("values")), selection, args)));
        } else if (get("delete") != null) {
            Uri uri = Uri.parse(get("delete"));
            System.out.println("RESULT " + request(uri.getAuthority(), pkg, uid, p -> p.delete(uri, selection, args)));
        } else if (get("batch") != null) {
            Uri uri = Uri.parse(get("batch"));
            ArrayList<ContentProviderOperation> operations = new ArrayList<>();
            // Each ';'-separated values spec becomes one insert into the same uri; a batch without
            // values throws on split.
            for (String values : get("values").split(";")) {
                operations.add(ContentProviderOperation.newInsert(uri).withValues(values(values)).build());
            }
            ContentProviderResult[] results = request(uri.getAuthority(), pkg, uid, p -> p.applyBatch(operations));
            System.out.println("RESULT " + Arrays.toString(results));
        } else if (get("broadcast") != null || get("component") != null) {
            // With only component given, the intent has a null action and is delivered by
            // component alone.
            Intent intent = new Intent(get("broadcast"));
            if (get("component") != null) {
                intent.setComponent(new ComponentName(app, get("component")));
            }
            intent.putExtras(extras);
            // Added before sending, so handedOn, which compares by identity, does not report the
            // host's own broadcast as the app's.
            seen.add(intent);
            app.sendBroadcast(intent);
            System.out.println("SENT " + intent);
        } else if (get("service") != null) {
            // Only recorded here; handedOn creates the service and runs its start command.
            app.startService(new Intent().setComponent(new ComponentName(app, get("service"))));
        }
        if (get("event") != null) {
            // Settling first lets the request's work finish before the events, and settling again
            // afterwards lets the events' work finish before CALLS is printed.
            settle();
            for (String event : get("event").split(";")) {
                OtherApps.deliver(event);
            }
            settle();
            System.out.println("EXTRACT SERVICE CALLS " + LayoutExtractService.CALLS);
        }
    }

    /** A provider request of the caller. */
    private interface Request<T> {
        T to(ContentProviderClient provider) throws Exception;
    }

    /**
     * Delivers a request to the provider of the authority, the one instance this boot made of it: to this app's as
     * the calling package and uid; to another app's stand-in as the ContentResolver hands it on.
     */
    private <T> T request(String authority, String pkg, int uid, Request<T> request) throws Exception {
        // The client is closed once the request returns or throws.
        try (ContentProviderClient client = app.getContentResolver().acquireContentProviderClient(authority)) {
            // A null client means no provider is registered for the authority, so the step fails
            // with ERROR.
            if (client == null) {
                throw new IllegalArgumentException("no provider " + authority);
            }
            ProviderInfo info = app.getPackageManager().resolveContentProvider(authority, 0);
            if (info != null && app.getPackageName().equals(info.packageName)) {
                shadowOf(client.getLocalContentProvider()).setCallingPackage(pkg);
            }
            return onBinderThread(uid, () -> request.to(client));
        }
    }

    /**
     * Prints what the app handed to the system since the last time: broadcasts, notifications and the services
     * started, which are created and started as Android does; a service that stopped itself is destroyed.
     */
    private void handedOn() throws Exception {
        ShadowApplication shadowApp = shadowOf(app);
        // This list holds every broadcast since boot; seen filters out those already printed.
        for (Intent intent : shadowApp.getBroadcastIntents()) {
            if (seen.add(intent)) {
                System.out.println("BROADCAST " + intent.getAction() + " to " + (intent.getComponent() != null
                        ? intent.getComponent().flattenToShortString() : intent.getPackage())
                        + " " + describe(intent.getExtras()));
            }
        }
        // getNextStartedService takes each start off the queue, so every start is handled exactly
        // once.
        for (Intent intent; (intent = shadowApp.getNextStartedService()) != null; ) {
            ComponentName component = intent.getComponent();
            System.out.println("SERVICE STARTED " + (component != null ? component.flattenToShortString() : intent));
            // Starts aimed at other packages are printed but not run.
            if (component == null || !app.getPackageName().equals(component.getPackageName())) {
                continue;
            }
            ServiceController<? extends Service> service = services.get(component.getClassName());
            // Only the first start creates the service; a later start reuses that instance and
            // only delivers another start command, as Android keeps one instance per service.
            if (service == null) {
                service = Robolectric.buildService(serviceClass(component.getClassName()), intent).create();
                services.put(component.getClassName(), service);
            }
            service.withIntent(intent).startCommand(0, 1);
            // Checked after every start, so a foreground notification raised on a later start is
            // still printed once.
            Notification foreground = shadowOf(service.get()).getLastForegroundNotification();
            if (foreground != null && seen.add(foreground)) {
                System.out.println("FOREGROUND " + describe(foreground));
            }
        }
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification n : shadowOf(notifications).getAllNotifications()) {
            if (seen.add(n)) {
                System.out.println("NOTIFICATION " + describe(n));
            }
        }
        // Iterator.remove drops a destroyed service during the loop, so a later start of it builds
        // a new instance.
        for (Iterator<ServiceController<? extends Service>> it = services.values().iterator(); it.hasNext(); ) {
            ServiceController<? extends Service> service = it.next();
            if (shadowOf(service.get()).isStoppedBySelf()) {
                System.out.println("SERVICE STOPPED " + service.get().getClass().getName());
                service.destroy();
                it.remove();
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Service> serviceClass(String name) throws ClassNotFoundException {
        // A name that is not on the classpath throws ClassNotFoundException, which start reports
        // as ERROR.
        return (Class<? extends Service>) Class.forName(name);
    }

    /** Runs a provider request as Android does, on a binder thread of the given caller, while the main looper runs. */
    private static <T> T onBinderThread(int uid, Callable<T> request) throws Exception {
        // out[0] holds the result and out[1] whatever was thrown, since the lambda cannot assign
        // local variables.
        Object[] out = new Object[2];
        Thread binder = new Thread(() -> {
            // The calling uid is set on the binder thread itself before the request runs, so the
            // provider sees the caller's uid rather than the test's.
            ShadowBinder.setCallingUid(uid);
            try {
                out[0] = request.call();
            } catch (Throwable t) {
                out[1] = t;
            }
        }, "binder");
        binder.start();
        // The main looper is idled while the binder thread runs, so work the provider posts to the
        // main thread and waits for can complete; join(20) limits each wait to 20 ms.
        while (binder.isAlive()) {
            shadowOf(Looper.getMainLooper()).idle();
            binder.join(20);
        }
        // What the request threw is rethrown on the test thread: checked exceptions unchanged,
        // anything else as an Error.
        if (out[1] instanceof Exception) {
            throw (Exception) out[1];
        } else if (out[1] != null) {
            throw (Error) out[1];
        }
        @SuppressWarnings("unchecked")
        T result = (T) out[0];
        return result;
    }

    /** Installs a third-party app as PKG:Activity1,Activity2 (activities PKG.Activity1, ...) under /data/app. */
    private static void install(String spec) {
        // For example, pkg.a:Main,Other installs pkg.a with activities pkg.a.Main and pkg.a.Other
        // from /data/app/pkg.a/base.apk.
        String[] part = spec.split(":");
        ApplicationInfo appInfo = new ApplicationInfo();
        appInfo.packageName = part[0];
        appInfo.sourceDir = appInfo.publicSourceDir = "/data/app/" + part[0] + "/base.apk";
        PackageInfo info = new PackageInfo();
        info.packageName = part[0];
        info.applicationInfo = appInfo;
        // Without ':' the package is installed with an empty activity list.
        String[] names = part.length > 1 ? part[1].split(",") : new String[0];
        info.activities = new ActivityInfo[names.length];
        for (int i = 0; i < names.length; i++) {
            info.activities[i] = new ActivityInfo();
            info.activities[i].name = part[0] + "." + names[i];
            info.activities[i].packageName = part[0];
            info.activities[i].applicationInfo = appInfo;
        }
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    /** Grants the permissions to the package, as the user does in its settings. */
    private void grant(String pkg, String[] permissions) {
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        // The stored PackageInfo is edited in place, so the manager reports the new permissions
        // without a second install.
        PackageInfo info = pm.getInternalMutablePackageInfo(pkg);
        // A package not yet installed is first installed from SampleApps.packageInfo, then fetched
        // again so that the stored instance is the one edited.
        if (info == null) {
            info = SampleApps.packageInfo(pkg);
            pm.installPackage(info);
            info = pm.getInternalMutablePackageInfo(pkg);
        }
        // Replaces any earlier list for the package and marks every permission in it as granted.
        info.requestedPermissions = permissions;
        info.requestedPermissionsFlags = new int[permissions.length];
        Arrays.fill(info.requestedPermissionsFlags, PackageInfo.REQUESTED_PERMISSION_GRANTED);
    }

    /**
     * Parses name=value|name:int=1|name:long=2|name:float=0.5|name:bool=true|name:list=a,b|name:location=LAT,LON[,mock]
     * into a Bundle.
     */
    static Bundle extras(String spec) {
        Bundle b = new Bundle();
        // For example, a=1|n:int=2|l:list=x,y gives a the string "1", n the int 2, and l the list
        // [x, y].
        for (String part : spec.split("\\|")) {
            int eq = part.indexOf('=');
            // Parts without '=' are skipped, which is also how an empty spec gives an empty
            // Bundle.
            if (eq < 0) continue;
            // The type follows ':' in the key; an unknown type falls through to the default case
            // and is stored as a string.
            String[] key = part.substring(0, eq).split(":");
            // Only the first '=' separates key from value, so a value may contain '='.
            String value = part.substring(eq + 1);
            String type = key.length > 1 ? key[1] : "string";
            switch (type) {
                case "int": b.putInt(key[0], Integer.parseInt(value)); break;
                case "long": b.putLong(key[0], Long.parseLong(value)); break;
                case "float": b.putFloat(key[0], Float.parseFloat(value)); break;
                case "bool": b.putBoolean(key[0], Boolean.parseBoolean(value)); break;
                case "list": b.putStringArrayList(key[0], new ArrayList<>(Arrays.asList(value.split(",")))); break;
                case "location": b.putParcelable(key[0], location(value.split(","))); break;
                default: b.putString(key[0], value);
            }
        }
        return b;
    }

    /** A GPS fix of now at LAT,LON, from a mock provider when a third part says mock. */
    private static Location location(String[] spec) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(Double.parseDouble(spec[0]));
        location.setLongitude(Double.parseDouble(spec[1]));
        location.setTime(System.currentTimeMillis());
        // The fix is marked mock only when the third part is exactly "mock"; any other third part
        // leaves it a real fix.
        location.setMock(spec.length > 2 && "mock".equals(spec[2]));
        return location;
    }

    /** Provider values in the extras syntax. */
    private static ContentValues values(String spec) {
        // Reuses the extras syntax; lists and locations have no ContentValues form and become
        // their String.valueOf text.
        Bundle b = extras(spec);
        ContentValues values = new ContentValues();
        for (String key : b.keySet()) {
            Object value = b.get(key);
            if (value instanceof Integer) values.put(key, (Integer) value);
            else if (value instanceof Long) values.put(key, (Long) value);
            else if (value instanceof Float) values.put(key, (Float) value);
            else if (value instanceof Boolean) values.put(key, (Boolean) value);
            else values.put(key, String.valueOf(value));
        }
        return values;
    }

    /** Waits for the app's background work: runs the main looper while worker threads finish. */
    static void settle() throws InterruptedException {
        // Twenty passes of 100 ms wait about two seconds; work that runs longer than that lands in
        // a later step's output.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
    }

    private static String describe(Notification n) {
        // A notification without a title or text prints null in that place.
        return n.extras.getCharSequence(Notification.EXTRA_TITLE) + ": " + n.extras.getCharSequence(Notification.EXTRA_TEXT);
    }

    private static String describe(Bundle b) {
        if (b == null) return "null";
        StringBuilder s = new StringBuilder("{");
        for (String k : b.keySet()) {
            Object v = b.get(k);
            // Object arrays print element by element; lists and other values print through their
            // own toString.
            s.append(' ').append(k).append('=').append(v instanceof Object[] ? Arrays.toString((Object[]) v) : v);
        }
        return s.append(" }").toString();
    }
}
