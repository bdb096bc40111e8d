package ae.mivovio.staysafe.stayathome.ui.screens

import ae.mivovio.staysafe.stayathome.R
import android.view.View
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** J5: the About screen shows the version and hides what it doesn't know. */
@RunWith(RobolectricTestRunner::class)
class AboutJobTest {
    @Test fun showsTheReleaseName() {
        val about = Robolectric.buildActivity(AboutActivity::class.java).setup().get()
        val release = about.findViewById<TextView>(R.id.aboutReleaseName)
        assertEquals(View.VISIBLE, release.visibility)
        assertTrue(release.text.toString(), release.text.contains("1.0.0"))
    }
}
