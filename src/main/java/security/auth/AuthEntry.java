/*
 * Room entity for table "a_e", where each row is one authorization record: code, enabled flag,
 * uid, package, capability, expiration, permission bytes and two timestamps. The constructor sets
 * every column except the key, and getters expose them read-only; only the key has a setter.
 */
package security.auth;

import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

@Entity(tableName = "a_e")

public class AuthEntry {
    /**
     * Stays 0 on new instances, which Room's autoGenerate treats as unset, so the database assigns
     * the id on insert.
     */
    @PrimaryKey(autoGenerate = true)
    @ColumnInfo(name = "id")
    private int rowId;

    @ColumnInfo(name = "auth_code")
    private String authCode;

    @ColumnInfo(name = "is_enable")
    private boolean enabled;

    @ColumnInfo(name = "uid")
    private int uid;

    @ColumnInfo(name = "packageName")

    private String packageName;

    @ColumnInfo(name = "capability_name")
    private String capabilityName;

    @ColumnInfo(name = "expiration")
    private long expiration;

    /**
     * Stored as a blob; the array is kept and returned by reference, not copied.
     */
    @ColumnInfo(name = "permission")
    private byte[] permission;

    @ColumnInfo(name = "last_update_time")
    private long lastUpdateTime;

    @ColumnInfo(name = "cache_time")
    private long cacheTime;

    /**
     * Leaves rowId at 0 so Room can assign it.
     */
    public AuthEntry(String authCode, boolean enabled, int uid, String packageName, String capabilityName, long expiration, byte[] permission, long lastUpdateTime, long cacheTime) {
        this.authCode = authCode;
        this.enabled = enabled;
        this.uid = uid;
        this.packageName = packageName;
        this.capabilityName = capabilityName;
        this.expiration = expiration;
        this.permission = permission;
        this.lastUpdateTime = lastUpdateTime;
        this.cacheTime = cacheTime;
    }

    public String getAuthCode() {
        return authCode;
    }

    public long getCacheTime() {
        return cacheTime;
    }

    public String getCapabilityName() {
        return capabilityName;
    }

    public long getExpiration() {
        return expiration;
    }

    public int getRowId() {
        return rowId;
    }

    public long getLastUpdateTime() {
        return lastUpdateTime;
    }

    public String getPackageName() {
        return packageName;
    }

    public byte[] getPermission() {
        return permission;
    }

    public int getUid() {
        return uid;
    }

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * The only mutator, used to put the key on an existing instance, for example once it has been
     * read back from the table.
     */
    public void setRowId(int rowId) {
        this.rowId = rowId;
    }
}
