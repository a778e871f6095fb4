/*
 * Groups small static helpers around a cached identifier, installed-app labels, string checks and
 * consent flags; each flag call goes through a new PreferenceStore built from the given context.
 */
package app.broadcast

import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.text.TextUtils
import android.util.Log

import app.prefs.PreferenceStore

object CommonUtil {

    private var vaid: String? = null


    @JvmStatic
    fun getVaid(context: Context?): String? {
        // The cache is filled only on the first call that finds it empty, and every later call
        // returns the same value.
        if (TextUtils.isEmpty(vaid)) {
            vaid = "SSSSAAAAB"
            Log.i("CommonUtil", "VAID2: $vaid" )
        }
        return vaid
    }

    @JvmStatic
    fun getAppName(context: Context, packageName: String?): String? {
        var label: String? = null
        val packageManager = context.packageManager
        var info: ApplicationInfo? = null
        try {
            // A null packageName throws at the !! operator and is not caught. A package that is
            // not installed is caught and gives a null label.
            info = packageManager.getApplicationInfo(packageName!!,
                    PackageManager.GET_META_DATA)
        } catch (e: PackageManager.NameNotFoundException) {
            Log.e("CommonUtil", "" + e)
        }
        if (info != null) {
            label = packageManager.getApplicationLabel(info).toString()
        }
        return label
    }

    @JvmStatic
    fun isPrefEnabled(context: Context): Boolean {
        return PreferenceStore(context).isPrivacyAccepted
    }

    @JvmStatic
    fun isNullString(str: String): Boolean {
        if (TextUtils.isEmpty(str)) {
            return true
        }
        // Matches "null" in any letter case, so "NULL" and "Null" also count.
        return str.equals("null", true)
    }

    @JvmStatic
    fun setPrefEnabled(context: Context, isEnabled: Boolean) {
        // Writes through setDeclared, whereas isPrefEnabled reads isPrivacyAccepted and
        // setPrefEnabledByUser writes through setPrivacy.
        PreferenceStore(context).setDeclared(isEnabled)
    }

    @JvmStatic
    fun setPrefEnabledByUser(context: Context, isEnabled: Boolean) {
        PreferenceStore(context).setPrivacy(isEnabled)
    }

}
