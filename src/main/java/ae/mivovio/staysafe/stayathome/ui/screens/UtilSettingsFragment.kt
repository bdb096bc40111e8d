/*
 * Builds the utility settings screen with a Flic button grab, a permanent-notification switch and
 * a headphone-starts-PTT switch. The Flic control and its FlicWrapper appear only when the org
 * flag is set, so the click handler and onDestroyView both reach the wrapper through safe calls
 * and do nothing otherwise. Each switch starts from the stored setting and writes changes straight
 * back through its helper object.
 */
package ae.mivovio.staysafe.stayathome.ui.screens

import ae.mivovio.staysafe.stayathome.R
import ae.mivovio.staysafe.stayathome.lifecycle.LifeCycleSettings
import ae.mivovio.staysafe.stayathome.lifecycle.ShellService
import ae.mivovio.staysafe.stayathome.model.configuration.ConfigurationStore
import ae.mivovio.staysafe.stayathome.model.configuration.permresolvers.PermissionProfileResolver
import ae.mivovio.staysafe.stayathome.model.flic.FlicWrapper
import ae.mivovio.staysafe.stayathome.subsystems.pttsubsystem.model.PttHeadphoneSupportMechanism
import ae.mivovio.staysafe.stayathome.utils.coroutines.launchUI

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Switch

class UtilSettingsFragment : CustomArgsFragment() {
    private var flicWrapper: FlicWrapper? = null

    inner class OnFlicGrab : View.OnClickListener {
        override fun onClick(view: View) {
            // A detached fragment has no activity to grab with, so the click is ignored.
            val act = activity ?: return

            // Disabling the button blocks a second grab while one is running; the done callback
            // turns it back on through launchUI so the view is touched in the UI context.
            view.isEnabled = false

            flicWrapper?.setOnDone {
                launchUI { view.isEnabled = true }
            }?.grab(act)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val act = activity ?: return null

        val view: View = inflater.inflate(R.layout.settings_util_layout, container, false)

        val flicButton = view.findViewById<View>(R.id.settingsGrabFlic)

        // Org config flag 143 enables the Flic button grab
        if (ConfigurationStore.instance.orgConfigs.flagCheck(143)) {
            flicWrapper = FlicWrapper()

            flicButton.visibility = View.VISIBLE
            flicButton.setOnClickListener(OnFlicGrab())
        } else {
            flicButton.visibility = View.GONE
        }

        val toggle = view.findViewById<Switch>(R.id.settingsTogglePermanentNotification)
        // The switch is checked before its listener is attached, so setting the initial state does
        // not fire the listener.
        toggle.isChecked = LifeCycleSettings.showRunningMan(act)
        toggle.setOnCheckedChangeListener { buttonView, isChecked ->
            LifeCycleSettings.setupRunningMan(buttonView.context, isChecked)
            // After the setting is saved, ShellService is started with its no-op action so the
            // running service receives a start command.
            act.startService(Intent(act, ShellService::class.java)
                    .setAction(ShellService.NOP_ACTION))
        }

        val togglePTTonHeadphonesToggle = view.findViewById<Switch>(R.id.settingsToggleHeadphoneStartsPtt)

        // This switch is made visible only when both checks pass; otherwise its visibility stays
        // as the layout sets it.
        if (PermissionProfileResolver().isAllowedToUsePtt() && PttHeadphoneSupportMechanism.isGenerallyEnabled()) {
            togglePTTonHeadphonesToggle.visibility = View.VISIBLE
            togglePTTonHeadphonesToggle.isChecked = PttHeadphoneSupportMechanism.shouldBeActive(act)
            togglePTTonHeadphonesToggle.setOnCheckedChangeListener { _, isChecked ->
                PttHeadphoneSupportMechanism.setActiveOrInactive(act, isChecked)
            }
        }

        return view
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The listener is released when the view goes; with the flag off the wrapper is null and
        // this is skipped.
        flicWrapper?.cleanUpListener()
    }
}
