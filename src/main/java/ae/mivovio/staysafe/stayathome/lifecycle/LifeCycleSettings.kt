/*
 * Keeps in Prefs whether the running man is shown, falling back to a default from the permission
 * profile when nothing is saved, and calls onChange after each save.
 */
package ae.mivovio.staysafe.stayathome.lifecycle

import ae.mivovio.staysafe.stayathome.model.configuration.permresolvers.PermissionProfileResolver
import ae.mivovio.staysafe.stayathome.model.storage.Prefs
import android.content.Context

internal object LifeCycleSettings {
    /**
     * Assigned by callers who want to hear about a new choice; by default it does nothing.
     */
    var onChange: (Boolean) -> Unit = {}

    private const val SHOW_RUNNING_MAN_KEY = "ShowRunningManKey"

    fun showRunningMan(context: Context): Boolean =
        Prefs.read(context, SHOW_RUNNING_MAN_KEY, resolveRunningManDefault())

    /**
     * Save the user's choice.
     */
    fun setupRunningMan(context: Context, show: Boolean) {
        Prefs.write(context, SHOW_RUNNING_MAN_KEY, show)
        onChange(show)
    }

    private fun resolveRunningManDefault(): Boolean {
        val resolver = PermissionProfileResolver()
        // True when there is an active rescue permission or the profile is a responder.
        return resolver.isActiveRescuePermission() || resolver.isResponder()
    }
}
