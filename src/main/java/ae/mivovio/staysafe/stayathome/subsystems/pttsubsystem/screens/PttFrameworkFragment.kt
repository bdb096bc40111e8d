package ae.mivovio.staysafe.stayathome.subsystems.pttsubsystem.screens

import ae.mivovio.staysafe.stayathome.R
import ae.mivovio.staysafe.stayathome.model.pushnotifications.PTTPNData
import ae.mivovio.staysafe.stayathome.subsystems.pttsubsystem.model.PttModel
import ae.mivovio.staysafe.stayathome.ui.screens.CustomArgsFragment
import ae.mivovio.staysafe.stayathome.ui.screens.ScreenBundleData
import ae.mivovio.staysafe.stayathome.utils.coroutines.launchUI
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager

/**
 * The PTT screen (ScreenNames.PTT): a button per channel mode (groups, chats, incidents) above the
 * channel list of the chosen mode, with who-is-talking and the talk bar below it.
 *
 * The channel list and the screens it opens (messages, chat group editor) live in this fragment's
 * child fragment manager, which [PttChannelsFragment] reaches as its subsystemFragmentManager.
 * The screen's arguments (a PTT notification's "Arguments" or an invitation) choose the mode and go
 * to the channel list; "purpose" = "openStream" with an "incidentId" (from the responder screen)
 * opens that incident's channel in the incidents list.
 */
class PttFrameworkFragment : CustomArgsFragment() {

    companion object {
        private const val CHANNELS_TAG = "PttChannels"
    }

    private var channelMode = PttChannelMode.GROUP

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.ptt_main_layout, container, false)
        mapOf(
            R.id.pttFrameworkGroupsTab to PttChannelMode.GROUP,
            R.id.pttFrameworkChatsTab to PttChannelMode.CHAT,
            R.id.pttFrameworkIncidentsTab to PttChannelMode.INCIDENTS
        ).forEach { (id, mode) ->
            view.findViewById<Button>(id).setOnClickListener { showChannels(mode, null) }
        }
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        if (savedInstanceState != null) return
        childFragmentManager.beginTransaction()
            .add(R.id.pttFrameworkWhoIsTalking, PttWhoIsTalkingFragment())
            .add(R.id.pttFrameworkTalkBar, PttTalkFragment())
            .commit()
        showChannels(modeFor(arguments) ?: PttChannelMode.GROUP, arguments)
    }

    /**
     * Arguments that name a channel, or an incident to open, open the list of that mode; other
     * arguments go to the list already shown.
     */
    override fun reApplyArguments(args: Bundle?) {
        val mode = modeFor(args)
        val channels = childFragmentManager.findFragmentByTag(CHANNELS_TAG) as? PttChannelsFragment
        if (channels != null && incidentToOpen(args) == null && (mode == null || mode == channelMode))
            channels.reApplyArguments(args)
        else
            showChannels(mode ?: channelMode, args)
    }

    /**
     * Back closes the topmost screen opened over the channel list, if any.
     */
    override fun back(): Boolean {
        if (childFragmentManager.backStackEntryCount == 0) return false
        childFragmentManager.popBackStack()
        return true
    }

    /**
     * The mode of the channel the arguments name: a notification's channel name or an
     * invitation's group name tells the kind of channel.
     */
    private fun modeFor(args: Bundle?): PttChannelMode? =
        if (incidentToOpen(args) != null) PttChannelMode.INCIDENTS
        else (args?.getParcelable<PttNotificationArguments>("Arguments")?.channelName
            ?: args?.getBundle(ScreenBundleData.PTT_INVITATION_BUNDLE_EXTRA)?.let { PTTPNData(it).pttGroupName })
            ?.takeIf { it.isNotBlank() }
            ?.let { PttModel.channelType(it) }

    private fun incidentToOpen(args: Bundle?): Long? =
        args?.takeIf { it.getString("purpose") == "openStream" }
            ?.getLong("incidentId", -1L)
            ?.takeIf { it >= 0 }

    private fun showChannels(mode: PttChannelMode, args: Bundle?) {
        if (!isAdded) return
        channelMode = mode
        // Screens opened from the previous list close with it.
        childFragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
        val channels = PttChannelsFragment().apply {
            channelMode = mode
            arguments = args
            displayFullScreenCallback = this@PttFrameworkFragment::displayFullScreen
        }
        childFragmentManager.beginTransaction()
            .replace(R.id.pttFrameworkChannels, channels, CHANNELS_TAG)
            .commit()
        incidentToOpen(args)?.let { incidentId ->
            launchUI {
                PttModel.instance.incidentApi.setChannelTo(incidentId)?.let { channels.openChannel(it) }
            }
        }
    }

    private fun displayFullScreen(fragment: Fragment, tag: String, addToBackStack: Boolean) {
        if (!isAdded) return
        childFragmentManager.beginTransaction()
            .add(R.id.ptt_main_layout_overlay, fragment, tag)
            .apply { if (addToBackStack) addToBackStack(tag) }
            .commit()
    }
}
