package ae.mivovio.staysafe.stayathome.ui.screens

import ae.mivovio.staysafe.stayathome.R
import ae.mivovio.staysafe.stayathome.model.configuration.permresolvers.PermissionProfileResolver
import ae.mivovio.staysafe.stayathome.model.panic.PanicModel
import ae.mivovio.staysafe.stayathome.subsystems.pttsubsystem.model.PttModel
import ae.mivovio.staysafe.stayathome.utils.coroutines.launchUI

import android.view.MotionEvent
import android.view.View

/**
 * Sets up the PTT facility and makes it work.
 *
 * The integer parameter, [incidentId], is either a valid incident id to join,
 * or some negative number as shorthand for 'the current one'.
 * If there isn't one, then don't start PTT at all.
 *
 * Once initial setup has been completed, the UI is joined to
 * 1) the various PTT callbacks
 * 2) the actual recorder button.
 *
 * The button is connected to the channel's start- and stop-recorder mechanisms.
 */
class SetupPttAction(private val fragment: PanicStateFragment) {
    /**
     * The SOS screen this action sets PTT up on, as the PanicPtt* callbacks reach it.
     */
    internal val outer: PanicStateFragment get() = fragment

    operator fun invoke(incidentId: Long) {
        val activity = fragment.activity ?: return
        val pttBusy = PanicPttBusyToggle(this)
        // The flag is set only at the end of a successful setup, so any early return below leaves
        // it false and a later call can try again.
        if (fragment.pttIsStarted) return
        // Without the PTT-in-SOS permission the whole PTT zone is hidden rather than shown
        // disabled.
        if (!PermissionProfileResolver().isAllowedToUsePttInSos()) {
            fragment.holder?.pttZone?.visibility = View.GONE
            return
        }
        // Work out what incident id to use.
        val incidentIdToUse = if (incidentId < 0)
            // A negative argument means the current SOS incident. A missing model or id gives -1,
            // which hides the zone below.
            PanicModel.getInstance(activity)?.sosIncidentId ?: -1
        else
            incidentId
        if (incidentIdToUse < 0) {
            fragment.holder?.pttZone?.visibility = View.GONE
            return
        }
        // The PTT session of this incident, which the retry, recorder, user and player callbacks
        // act on.
        val recording = PanicPttRecording(this, incidentIdToUse)
        // The label stays blank until login and the channel lookup finish.
        fragment.holder?.pttPushToTalkText?.let {
            com.applanga.android.Applanga.setText(it, "")
        }
        fragment.holder?.pttZone?.visibility = View.VISIBLE
        pttBusy(true)

        launchUI {
            // Firstly, we have to ensure PTT login is set up.
            if (fragment.pttModel.fixLogin(activity)) {
                val descr = fragment.pttModel.incidentApi.setChannelTo(incidentIdToUse)
                fragment.pttModel.currentChannel =
                    PttModel.CurrentChannel(descr)
                fragment.pttData.incidentDescriptor = descr
                pttBusy(false)
                // A null descriptor stops here, so no listeners are registered and pttIsStarted
                // stays false.
                if (descr == null) return@launchUI
            } else {
                // A failed login makes the zone tappable for a retry.
                fragment.holder?.pttZone?.setOnClickListener(
                    PanicPttClickListener(recording)
                )
                fragment.holder?.pttPushToTalkText?.let {
                        com.applanga.android.Applanga.setText(it, fragment.str(R.string.pttPanicTapToRetry))
                    }
                pttBusy(false)
                return@launchUI
            }
            fragment.holder?.pttPushToTalkText?.let {
                com.applanga.android.Applanga.setText(it, fragment.str(R.string.panicStatePushToTalk))
            }
            // The callbacks...
            // ... recorder
            fragment.pttRecorderHandle = fragment.pttModel
                .recorderListener
                .register(PanicPttRecorderListener(recording))
            // ... and button
            fragment.holder?.pttButton?.setOnTouchListener(object : View.OnTouchListener {
                override fun onTouch(view: View, event: MotionEvent): Boolean {
                    // The channel counts as busy when any message now playing belongs to this
                    // incident's channel.
                    val currentChannelIsBusy =
                        fragment.pttModel.currentlyPlayedMessages()
                            .map { it.channel.id }
                            .contains(fragment.pttData.incidentDescriptor?.pttChannelId)

                    // Only press, release and cancel are acted on; other actions are ignored.
                    when (event.action) {
                        MotionEvent.ACTION_DOWN -> fragment.onPttPressed(currentChannelIsBusy)
                        MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> fragment.onPttReleased()
                    }
                    // The event must be consumed, or ACTION_UP would not be delivered after
                    // ACTION_DOWN.
                    return true
                }
            })
            // ... and other stuff
            fragment.pttUserEventHandle = fragment.pttModel
                .userEventListener
                .registrar
                .register(PanicPttChannelListener(recording))
            fragment.pttPlayerListener = fragment.pttModel
                .playerListener
                .register(PanicPttPlaybackListener(recording))

            fragment.setupThePttUI(incidentIdToUse)
            // This is set last, after every listener is registered.
            fragment.pttIsStarted = true
        }
    }
}
