/*
 * Builds the options menu for SOS and reporter users from the menu_sos_reporter layout, localized
 * through Applanga and then filtered by the shared removeDisabledItems rules; clicks, icon updates
 * and listener setup come from MenuConfig.
 */
package ae.mivovio.staysafe.stayathome.ui.screens.menu_configs

import ae.mivovio.staysafe.stayathome.R
import ae.mivovio.staysafe.stayathome.ui.screens.navigators.Navigators

import android.app.Activity
import android.view.Menu
import android.view.MenuInflater

import com.applanga.android.Applanga

class SosReporterMenuConfig(hostingActivity: Activity, navigators: Navigators) : MenuConfig(hostingActivity, navigators) {

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        val inflater: MenuInflater = Applanga.getMenuInflater(Applanga.getMenuInflater(hostingActivity, hostingActivity.menuInflater))
        inflater.inflate(R.menu.menu_sos_reporter, menu)
        Applanga.localizeMenu(inflater, R.menu.menu_sos_reporter, menu)
        removeDisabledItems(menu)
        return true
    }

}
