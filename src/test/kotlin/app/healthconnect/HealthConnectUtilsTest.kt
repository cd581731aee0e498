/*
 * Robolectric tests for top-level helpers: typed Parcelable lookup in a Bundle, the Health Connect
 * status code, and accessibility node queries.
 */
package app.healthconnect

import android.os.Bundle
import android.view.accessibility.AccessibilityNodeInfo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import parcel.SavedParcelable

@RunWith(RobolectricTestRunner::class)
class HealthConnectUtilsTest {
    @Test
    fun getParcelableReturnsOnlyASavedParcelable() {
        val bundle = Bundle()
        bundle.putParcelable("saved", SavedParcelable())
        // A Bundle stored under another key fails the type check, so only the SavedParcelable
        // comes back and a missing key gives null.
        bundle.putParcelable("other", Bundle())
        assertTrue(getParcelable("saved", bundle) is SavedParcelable)
        assertNull(getParcelable("other", bundle))
        assertNull(getParcelable("missing", bundle))
    }

    @Test
    fun healthConnectStatusIsOneWithoutTheService() {
        // In the Robolectric app, which has no Health Connect service, the helper must report
        // status 1.
        assertEquals(1, getHealthConnectStatus(RuntimeEnvironment.getApplication()))
    }

    @Test
    fun nodeQueriesReadTheNode() {
        val node = AccessibilityNodeInfo()
        node.uniqueId = "node-7"
        // The helpers must return the id and the selectable flag exactly as they were set on the
        // node.
        node.isTextSelectable = true
        assertEquals("node-7", getNodeUniqueId(node))
        assertTrue(isNodeTextSelectable(node))
    }
}
