/*
 * Wraps the SharedPreferences file named from the package name plus "_preferences", with typed get
 * and put helpers and fixed-key flags for privacy and declaration acceptance.
 */
package app.prefs;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferenceStore {
    private SharedPreferences prefs;

    public PreferenceStore(Context context) {
        String name = context.getPackageName() + "_preferences";
        prefs = context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }
    public boolean isPrivacyAccepted() {
        // Reads the same "privace" key that setPrivacy writes; renaming one without the other
        // loses the stored flag.
        return getBoolean("privace", false);
    }
    public boolean getBoolean(String key, boolean def) {
        return prefs.getBoolean(key, def);
    }
    public int getInt(String key, int def) {
        return prefs.getInt(key, def);
    }

    /**
     * The Boolean is unboxed into putBoolean, so passing null throws NullPointerException.
     */
    public void setDeclared(Boolean flag) { putBoolean("declare", flag); }
    public void setPrivacy(Boolean flag) { putBoolean("privace", flag); }

    public void putInt(String key, int value) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(key, value);
        editor.apply();
    }
    public void putBoolean(String key, boolean value) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(key, value);
        // apply updates the in-memory values at once and writes to disk in the background,
        // reporting no failure to the caller.
        editor.apply();
    }
}
