/*
 * Robolectric tests of VolumeEnvironment: picking the internal storage path, a free-space check
 * that reads StatFs at most once per 30 seconds, and the user-unlocked check. Volumes are added to
 * the shadow StorageManager, StatFs figures are registered per path, and static fields are set by
 * reflection to reach each branch. tearDown puts SDK_INT back to 35 so the value lowered in one
 * test does not carry into others.
 */
package app.broadcast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.UserHandle;
import android.os.UserManager;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;

import java.io.File;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class VolumeEnvironmentTest {
    private static final String INTERNAL = "/storage/emulated/0";
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
    }

    /**
     * A fixed volume is added as primary and emulated, a removable one as neither. The path
     * doubles as id and description, and every volume reports the mounted state.
     */
    private void addVolume(String path, boolean removable) {
        File dir = new File(path);
        shadowOf(app.getSystemService(StorageManager.class)).addStorageVolume(new StorageVolume(path, dir, dir, path,
                !removable, removable, !removable, false, false, 0L, UserHandle.of(0), null, null, "mounted"));
    }

    @Test
    public void internalPathFromMountedStorageElseFirstFixedVolumeOnBothPaths() {
        // A null context gives null, not an empty string.
        assertNull(VolumeEnvironment.getInternalSdPath(null));
        addVolume("/mnt/media_rw/usb", true);
        // With only a removable volume there is no internal path, and the result is an empty
        // string.
        assertEquals("", VolumeEnvironment.getInternalSdPath(app));
        addVolume(INTERNAL, false);
        assertEquals(INTERNAL, VolumeEnvironment.getInternalSdPath(app));
        // SDK 33 takes the other branch, which also falls back to the first fixed volume while
        // external storage is not reported mounted.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 33);
        assertEquals(INTERNAL, VolumeEnvironment.getInternalSdPath(app));
        // Once external storage reads as mounted, Environment's directory is used instead of the
        // volume list.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        assertEquals(Environment.getExternalStorageDirectory().getPath(), VolumeEnvironment.getInternalSdPath(app));
    }

    @Test
    public void spaceCheckReadsStatFsAtMostEvery30s() {
        addVolume(INTERNAL, false);
        // Zeroing the last check time makes the next call read StatFs.
        ReflectionHelpers.setStaticField(VolumeEnvironment.class, "lastCheckTime", 0L);
        // 300000 blocks of 4096 bytes are above the 1000 MiB limit, 1000 blocks below it.
        ShadowStatFs.registerStats(INTERNAL, 300000, 300000, 300000);
        // 300000 × 4096 = 1228800000 bytes, which is about 1172 MiB, so the space is enough.
        assertTrue(VolumeEnvironment.isSpaceEnoughToAccessFile(app));
        ShadowStatFs.registerStats(INTERNAL, 1000, 1000, 1000);
        // Within 30 seconds of the last read the cached answer is returned, so the smaller stats
        // are not seen yet.
        assertTrue(VolumeEnvironment.isSpaceEnoughToAccessFile(app));
        // With at least 30 seconds elapsed StatFs is read again: 1000 × 4096 = 4096000 bytes,
        // about 3.9 MiB, which is below the limit.
        ReflectionHelpers.setStaticField(VolumeEnvironment.class, "lastCheckTime",
                System.currentTimeMillis() - 30000);
        assertFalse(VolumeEnvironment.isSpaceEnoughToAccessFile(app));
    }

    @Test
    public void unlockedCheckFollowsUserManager() {
        shadowOf((UserManager) app.getSystemService(Context.USER_SERVICE)).setUserUnlocked(false);
        assertFalse(VolumeEnvironment.isUserUnlocked(app));
        shadowOf((UserManager) app.getSystemService(Context.USER_SERVICE)).setUserUnlocked(true);
        assertTrue(VolumeEnvironment.isUserUnlocked(app));
        // A null context reports locked instead of throwing.
        assertFalse(VolumeEnvironment.isUserUnlocked(null));
    }
}
