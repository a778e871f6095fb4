/*
 * Reports the device form factor from a vendor feature flag, which is queried lazily once and then
 * cached; a failed query is logged and counts as false.
 */
package app.broadcast

import android.util.Log
import com.oplus.content.OplusFeatureConfigManager

object FeatureOption {
    private const val TAG = "FeatureOption"

    private val tabletFlag = lazy {
        hasFeature("oplus.hardware.type.tablet")
    }

    private fun isTabletFeature() = tabletFlag.value

    private fun hasFeature(featureName: String, defaultValue: Boolean = false) = runCatching {
        OplusFeatureConfigManager.getInstance().hasFeature(featureName)
    }.getOrElse { e ->
        Log.i(TAG, "hasOplusFeature failure:$e")
        defaultValue
    }

    @JvmStatic
    fun isPhone() = !isTablet() && !isUnsupported()

    @JvmStatic
    fun isTablet() = isTabletFeature()

    @JvmStatic
    fun isUnsupported() = false
}
