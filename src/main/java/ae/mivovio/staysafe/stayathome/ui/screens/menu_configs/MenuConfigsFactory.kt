/*
 * Picks the MenuConfig subclass for a menu type. The when is an exhaustive expression over the
 * enum, so a new MenuType value will not compile until it gets a branch.
 */
package ae.mivovio.staysafe.stayathome.ui.screens.menu_configs

import ae.mivovio.staysafe.stayathome.ui.screens.navigators.Navigators

import android.app.Activity

object MenuConfigsFactory {

    @JvmStatic
    fun create(
        type: MenuType,
        hostingActivity:Activity, navigators: Navigators): MenuConfig {
        return when (type) {
            MenuType.Default -> DefaultMenuConfig(hostingActivity, navigators)
            MenuType.SosReporter -> SosReporterMenuConfig(hostingActivity, navigators)
        }
    }

    enum class MenuType {
        SosReporter,
        Default
    }

}
