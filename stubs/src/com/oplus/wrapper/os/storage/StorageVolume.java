// Stand-in for the vendor framework's com.oplus.wrapper.os.storage.StorageVolume (not served by any registry):
// wraps an android.os.storage.StorageVolume and hands getPath() on to it.
package com.oplus.wrapper.os.storage;

public class StorageVolume {
    private final android.os.storage.StorageVolume volume;

    public StorageVolume(android.os.storage.StorageVolume volume) {
        this.volume = volume;
    }

    public String getPath() {
        return volume.getPath();
    }
}
