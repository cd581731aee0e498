/*
 * Thin wrappers over Android platform calls that read a parcelable from a bundle, derive a status
 * code and read two accessibility node properties.
 */
package app.healthconnect

import android.content.Context
import android.os.Bundle
import android.os.UserManager
import android.view.accessibility.AccessibilityNodeInfo
import parcel.SavedParcelable

fun getParcelable(key: String, bundle: Bundle): Any? {
    return bundle.getParcelable(key, SavedParcelable::class.java)
}

fun getHealthConnectStatus(context: Context): Int {
    val userManager = context.getSystemService(Context.USER_SERVICE) as UserManager
    // A profile user, or a device without the health connect service, yields 1; every other case
    // yields 3.
    if (userManager.isProfile || context.getSystemService(Context.HEALTHCONNECT_SERVICE) == null) {
        return 1
    }
    return 3
}

fun getNodeUniqueId(node: AccessibilityNodeInfo): String? {
    return node.getUniqueId()
}

fun isNodeTextSelectable(node: AccessibilityNodeInfo): Boolean {
    return node.isTextSelectable
}
