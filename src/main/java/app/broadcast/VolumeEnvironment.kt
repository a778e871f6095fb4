/*
 * Finds the internal shared storage path and answers space and user-unlock queries.
 * getInternalSdPath asks the vendor environment first. When that returns an empty string, it falls
 * back to the first non-removable StorageVolume from a StorageManager kept in the object.
 * getSdAvailableSize runs StatFs on that path. isSpaceEnoughToAccessFile caches the available
 * bytes for 30 seconds and compares them with a fixed threshold. The manager and the cache fields
 * persist across calls.
 */
package app.broadcast

import android.content.Context
import android.os.Build
import android.os.StatFs
import android.os.UserManager
import android.os.storage.StorageManager
import android.os.storage.StorageVolume
import app.compat.HiddenApiException
import app.compat.StorageVolumeCompat
import com.oplus.os.OplusUsbEnvironment
import com.oplus.util.OplusLog

object VolumeEnvironment {
    private val TAG = "VolumeEnvironment"
    /**
     * Milliseconds between fresh StatFs reads in isSpaceEnoughToAccessFile.
     */
    private val INTERVAL_DELAY = 30000
    private val ONE_GB = 1000000000
    /**
     * Minimum available bytes, 1000 × 1024 × 1024, for isSpaceEnoughToAccessFile to return true.
     */
    private val LEFT_SPACE_TO_ACCESS_FILE: Long = 1048576000L
    private var storageManager: StorageManager? = null
    private var lastCheckTime: Long = 0
    private var cachedAvailableBytes: Long = 0

    @JvmStatic
    val isAboveTiramisu: Boolean
        get() = Build.VERSION.SDK_INT > Build.VERSION_CODES.TIRAMISU

    @JvmStatic
    fun getSdAvailableSize(context: Context?): Pair<Long, Long> {
        // Both sizes start at 1,000,000,000 so that a throwing StatFs still returns a value. That
        // value is below the 1,048,576,000 threshold, so a failed read makes
        // isSpaceEnoughToAccessFile report false.
        var freeSize = ONE_GB.toLong()
        var availableSize = ONE_GB.toLong()
        try {
            val statFs = StatFs(getInternalSdPath(context))
            freeSize = statFs.freeBytes
            availableSize = statFs.availableBytes
        } catch (e: Exception) {
            OplusLog.w(TAG, "getSDAvailableSize() e: $e")
        }
        OplusLog.d(TAG, "getSDAvailableSize() freeSize: $freeSize, availableSize: $availableSize")
        return Pair(freeSize, availableSize)
    }

    @JvmStatic
    fun getInternalSdPath(context: Context?): String? {
        if (context == null) {
            OplusLog.e(TAG, "getInternalSdPath() context is null")
            return null
        }
        var sdPath = ""
        try {
            // A missing vendor class or method returns null at once, and the StorageManager
            // fallback is not tried.
            sdPath = OplusUsbEnvironment.getInternalPath(context)
        } catch (e: NoClassDefFoundError) {
            OplusLog.e(TAG, "getInternalSdPath() error", e)
            return null
        } catch (e: NoSuchMethodError) {
            OplusLog.e(TAG, "getInternalSdPath() error", e)
            return null
        }
        // Only an empty vendor path triggers the fallback. The early returns inside it hand back
        // that empty string, not null.
        if (sdPath.isEmpty()) {
            var internalStoreVolume: StorageVolume? = null
            if (!checkStorageManager(context)) {
                OplusLog.e(TAG, "getInternalSdPath() return false")
                return sdPath
            }
            val storageVolumes = storageManager?.getStorageVolumes()
            if (storageVolumes != null) {
                for (volume in storageVolumes) {
                    if (!volume.isRemovable()) {
                        internalStoreVolume = volume
                        break
                    }
                }
            }
            if (internalStoreVolume == null) {
                OplusLog.e(TAG, "getInternalSdPath() volume is null")
                return sdPath
            }
            // A HiddenApiException from either path reader is logged, and the empty sdPath is
            // returned.
            try {
                return if (isAboveTiramisu) {
                    com.oplus.wrapper.os.storage.StorageVolume(internalStoreVolume).getPath()
                } else {
                    StorageVolumeCompat.getPath(internalStoreVolume)
                }
            } catch (e: HiddenApiException) {
                OplusLog.e(TAG, "getInternalSdPath() error internalSdDir: " + e.message)
            }
        }
        return sdPath
    }

    private fun checkStorageManager(context: Context): Boolean {
        if (storageManager == null) {
            OplusLog.e(TAG, "checkStorageManager() storageManager is null")
            // The manager is looked up once and then reused.
            storageManager = context.getSystemService(Context.STORAGE_SERVICE) as? StorageManager
        }
        return storageManager != null
    }

    @JvmStatic
    fun isSpaceEnoughToAccessFile(context: Context?): Boolean {
        // lastCheckTime starts at 0, so the first call always reads fresh. Example: after a read
        // at t, calls before t+30000 reuse the cached bytes, and a call at t+30000 reads again.
        if (System.currentTimeMillis() - lastCheckTime >= INTERVAL_DELAY) {
            val (freeBytes, available) = getSdAvailableSize(context)
            cachedAvailableBytes = available
            lastCheckTime = System.currentTimeMillis()

            val result = cachedAvailableBytes >= LEFT_SPACE_TO_ACCESS_FILE
            if (!result) {
                OplusLog.w(TAG, "isSpaceEnoughToAccessFile() NO ENOUGH SPACE TO ACCESS FILE!!! free bytes = $freeBytes, available = $cachedAvailableBytes")
            }
            return result
        }
        return cachedAvailableBytes >= LEFT_SPACE_TO_ACCESS_FILE
    }

    @JvmStatic
    fun isUserUnlocked(context: Context?): Boolean {
        // A null context or a missing service is reported as locked.
        val isUnlock = (context?.getSystemService(Context.USER_SERVICE) as? UserManager)?.isUserUnlocked ?: false
        OplusLog.i(TAG, "isUserUnlocked() isUnlock: $isUnlock")
        return isUnlock
    }
}
