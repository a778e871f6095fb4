/*
 * Returns a storage volume's path by calling its getPath method reflectively. Any reflective
 * failure becomes a HiddenApiException that keeps the original cause, including a missing method
 * or an exception thrown by getPath.
 */
package app.compat;

import android.os.storage.StorageVolume;

/**
 * API 33 and below: reaches the hidden StorageVolume.getPath() by reflection.
 */
public class StorageVolumeCompat {
    public static String getPath(StorageVolume volume) throws HiddenApiException {
        try {
            return (String) StorageVolume.class.getMethod("getPath").invoke(volume);
        } catch (ReflectiveOperationException e) {
            throw new HiddenApiException(e);
        }
    }
}
