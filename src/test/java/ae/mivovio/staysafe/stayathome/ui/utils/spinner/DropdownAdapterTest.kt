/*
 * Checks that DropdownAdapter's filter keeps only items whose caption contains the filter text,
 * ignoring case, and that an empty filter restores them all.
 */
package ae.mivovio.staysafe.stayathome.ui.utils.spinner

import android.app.Application
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class DropdownAdapterTest {

    @Test
    fun filterKeepsCaptionsHoldingItIgnoringCase() {
        val adapter = object : DropdownAdapter<String>(RuntimeEnvironment.getApplication()) {
            // The caption is the item itself, so the filter is matched against the strings
            // directly.
            override fun getMainCaption(item: String) = item
        }
        adapter.setDataSet(listOf("On foot", "Car", "Motorbike"))
        // "O" keeps "On foot" and, ignoring case, "Motorbike", but drops "Car", leaving a count of
        // 2.
        adapter.setFilter("O")
        assertEquals(listOf("On foot", "Motorbike"), (0 until adapter.count).map { adapter.getItem(it) })
        // Asking past the filtered count gives null instead of throwing.
        assertNull(adapter.getItem(2))
        adapter.setFilter("")
        assertEquals(3, adapter.count)
    }
}
