package ae.mivovio.staysafe.stayathome.subsystems.pttsubsystem.model

import ae.mivovio.staysafe.stayathome.model.storage.Prefs
import ae.mivovio.staysafe.stayathome.utils.logcat.Log

import android.content.Context

import io.wellanor.wellanorSdk.WellaNorChannel

internal suspend fun PttModel.loginInContext     /* must run in context */
(
    context : Context
)
{
    PttModel.coroutine?.withContext {

        // Channel lookup runs only when no valid channel is selected, so a valid selection is
        // never replaced.
        if ( !currentChannel.isValid() )
        {
            try
            {
                // Here lies a conundrum of interaction. We have assumed that all items can be read at
                // a single call.
                val channelResult = PttModel.safeVlInstance()?.getChannels(1, 1000)
                val channels = channelResult?.result ?: emptyList()

                // Prefers the saved channel id; an empty list makes first() throw, which is caught
                // below and leaves currentChannel unchanged.
                val channel = channels.firstOrNull { t : WellaNorChannel -> t.id == Prefs.read(context, "PttLastSelectedChannel", "") } ?: channels.first()

                currentChannel = PttModel.CurrentChannel(channel)
            }
            catch ( e : Exception)
            {
                Log.v("PttModel", "getChannels fail because $e")
            }
        }
    }
}
