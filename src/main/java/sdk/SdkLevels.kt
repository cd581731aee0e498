/*
 * Reads the SDK extension version for the UPSIDE_DOWN_CAKE platform level.
 */
package sdk

import android.os.Build
import android.os.ext.SdkExtensions

object SdkLevels {
    @JvmStatic
    fun extensionVersion(): Int = SdkExtensions.getExtensionVersion(Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
}
