package host;

import android.app.Application;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import com.oplus.phonemanager.LayoutExtractService;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Callable;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowLog;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: plays the host's part for this app, which has no screen. Robolectric boots the app from its
 * manifest (the Application and the providers are created), the stand-ins of the other apps are registered,
 * then the one request given as -D properties is delivered and what came back is printed with the app's log.
 * Run it with the README's start command; it is not part of the test suite.
 */
@RunWith(RobolectricTestRunner.class)
public class SecurityHost {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        OtherApps.register();
        String pkg = System.getProperty("pkg");
        int uid = Integer.getInteger("uid", Process.myUid());
        if (System.getProperty("install") != null) {
            install(System.getProperty("install"));
        }
        if (System.getProperty("secure") != null) {
            String[] setting = System.getProperty("secure").split("=");
            Settings.Secure.putInt(app.getContentResolver(), setting[0], Integer.parseInt(setting[1]));
        }
        if (System.getProperty("global") != null) {
            String[] setting = System.getProperty("global").split("=");
            Settings.Global.putInt(app.getContentResolver(), setting[0], Integer.parseInt(setting[1]));
        }
        if (pkg != null && System.getProperty("uid") != null) {
            shadowOf(app.getPackageManager()).setPackagesForUid(uid, pkg);
        }
        Bundle extras = extras(System.getProperty("extras", ""));
        if (System.getProperty("call") != null) {
            ContentProvider provider = provider(System.getProperty("call"));
            shadowOf(provider).setCallingPackage(pkg);
            Bundle result = onBinderThread(uid,
                    () -> provider.call(System.getProperty("method"), System.getProperty("arg"), extras));
            settle();
            System.out.println("RESULT " + describe(result));
            if (System.getProperty("method2") != null) {
                Bundle extras2 = extras(System.getProperty("extras2", ""));
                result = onBinderThread(uid, () -> provider.call(System.getProperty("method2"), null, extras2));
                settle();
                System.out.println("RESULT2 " + describe(result));
            }
        } else if (System.getProperty("query") != null) {
            Uri uri = Uri.parse(System.getProperty("query"));
            ContentProvider provider = provider(uri.getAuthority());
            shadowOf(provider).setCallingPackage(pkg);
            String args = System.getProperty("args");
            try (Cursor c = onBinderThread(uid, () -> provider.query(uri, null, System.getProperty("selection"),
                    args == null ? null : args.split("\\|"), null))) {
                System.out.println("COLUMNS " + (c == null ? "null" : Arrays.toString(c.getColumnNames())));
                while (c != null && c.moveToNext()) {
                    StringBuilder row = new StringBuilder("ROW");
                    for (int i = 0; i < c.getColumnCount(); i++) {
                        row.append(' ').append(c.getColumnName(i)).append('=').append(c.getString(i));
                    }
                    System.out.println(row);
                }
            }
        } else if (System.getProperty("broadcast") != null || System.getProperty("component") != null) {
            Intent intent = new Intent(System.getProperty("broadcast"));
            if (System.getProperty("component") != null) {
                intent.setComponent(new ComponentName(app, System.getProperty("component")));
            }
            intent.putExtras(extras);
            app.sendBroadcast(intent);
            settle();
            System.out.println("SENT " + intent);
        } else if (System.getProperty("service") != null) {
            System.out.println("STARTED " + app.startService(
                    new Intent().setComponent(new ComponentName(app, System.getProperty("service")))));
            settle();
        }
        if (System.getProperty("event") != null) {
            for (String event : System.getProperty("event").split(";")) {
                OtherApps.deliver(event);
            }
            settle();
            System.out.println("EXTRACT SERVICE CALLS " + LayoutExtractService.CALLS);
        }
        settle();
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            System.out.println("LOG " + item.type + " " + item.tag + ": " + item.msg);
        }
    }

    /** The provider this app's manifest declares for the authority, created as Android creates it. */
    private static ContentProvider provider(String authority) throws Exception {
        ProviderInfo info = RuntimeEnvironment.getApplication().getPackageManager()
                .resolveContentProvider(authority, 0);
        @SuppressWarnings("unchecked")
        Class<? extends ContentProvider> type = (Class<? extends ContentProvider>) Class.forName(info.name);
        return Robolectric.setupContentProvider(type, authority);
    }

    /** Runs a provider request as Android does, on a binder thread of the given caller, while the main looper runs. */
    private static <T> T onBinderThread(int uid, Callable<T> request) throws Exception {
        Object[] out = new Object[2];
        Thread binder = new Thread(() -> {
            ShadowBinder.setCallingUid(uid);
            try {
                out[0] = request.call();
            } catch (Throwable t) {
                out[1] = t;
            }
        }, "binder");
        binder.start();
        while (binder.isAlive()) {
            shadowOf(Looper.getMainLooper()).idle();
            binder.join(20);
        }
        if (out[1] != null) {
            throw new RuntimeException((Throwable) out[1]);
        }
        @SuppressWarnings("unchecked")
        T result = (T) out[0];
        return result;
    }

    /** Installs a third-party app as PKG:Activity1,Activity2 (activities PKG.Activity1, ...) under /data/app. */
    private static void install(String spec) {
        String[] part = spec.split(":");
        ApplicationInfo appInfo = new ApplicationInfo();
        appInfo.packageName = part[0];
        appInfo.sourceDir = appInfo.publicSourceDir = "/data/app/" + part[0] + "/base.apk";
        PackageInfo info = new PackageInfo();
        info.packageName = part[0];
        info.applicationInfo = appInfo;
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

    /** Parses name=value|name:int=1|name:long=2|name:float=0.5|name:bool=true|name:list=a,b into a Bundle. */
    static Bundle extras(String spec) {
        Bundle b = new Bundle();
        for (String part : spec.split("\\|")) {
            int eq = part.indexOf('=');
            if (eq < 0) continue;
            String[] key = part.substring(0, eq).split(":");
            String value = part.substring(eq + 1);
            String type = key.length > 1 ? key[1] : "string";
            switch (type) {
                case "int": b.putInt(key[0], Integer.parseInt(value)); break;
                case "long": b.putLong(key[0], Long.parseLong(value)); break;
                case "float": b.putFloat(key[0], Float.parseFloat(value)); break;
                case "bool": b.putBoolean(key[0], Boolean.parseBoolean(value)); break;
                case "list": b.putStringArrayList(key[0], new ArrayList<>(Arrays.asList(value.split(",")))); break;
                default: b.putString(key[0], value);
            }
        }
        return b;
    }

    /** Waits for the app's background work: runs the main looper while worker threads finish. */
    static void settle() throws InterruptedException {
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
    }

    private static String describe(Bundle b) {
        if (b == null) return "null";
        StringBuilder s = new StringBuilder("{");
        for (String k : b.keySet()) {
            Object v = b.get(k);
            s.append(' ').append(k).append('=').append(v instanceof Object[] ? Arrays.toString((Object[]) v) : v);
        }
        return s.append(" }").toString();
    }
}
