package ae.mivovio.staysafe.stayathome.ui.screens

import ae.mivovio.staysafe.stayathome.model.configuration.datastructs.Permissions.PermissionIds
import ae.mivovio.staysafe.stayathome.model.configuration.datastructs.UserDetails
import ae.mivovio.staysafe.stayathome.model.configuration.permresolvers.PermissionProfileResolver
import ae.mivovio.staysafe.stayathome.ui.screens.navigators.ScreenNames
import android.app.Application
import androidx.fragment.app.FragmentActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SettingsFragmentTest {
    private fun screensFor(vararg granted: PermissionIds): List<ScreenNames?> {
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        val fragment = SettingsFragment()
        activity.supportFragmentManager.beginTransaction().add(fragment, "settings").commitNow()
        val details = UserDetails().apply { granted.forEach { permissions.setGranted(it.id, true) } }
        return fragment.entries(PermissionProfileResolver(details)).map { it.screen }
    }

    @Test
    fun everyoneGetsRingTonesUtilitiesAndAbout() {
        assertEquals(listOf(ScreenNames.RING_TONES, ScreenNames.UTIL_SETTINGS, null), screensFor())
    }

    @Test
    fun passwordAndContactsFollowThePermissions() {
        assertEquals(listOf(ScreenNames.CHANGE_PASSWORD, ScreenNames.CONTACTS, ScreenNames.RING_TONES, ScreenNames.UTIL_SETTINGS, null),
            screensFor(PermissionIds.isAllowedToChangePassword, PermissionIds.isAllowedContactScreen))
    }
}
