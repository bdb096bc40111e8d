/*
 * Retries login from the busy state of the channels screen: the fragment is marked busy,
 * model.fixLogin runs through coroutine?.withContext, and on success the channel list is rebuilt,
 * otherwise busy is cleared and a toast is shown.
 */
package ae.mivovio.staysafe.stayathome.subsystems.pttsubsystem.screens

import ae.mivovio.staysafe.stayathome.R
import ae.mivovio.staysafe.stayathome.utils.coroutines.launchUI
import ae.mivovio.staysafe.stayathome.utils.locale.getStr

import android.view.View
import android.widget.Toast

import androidx.fragment.app.FragmentActivity

class ChannelsBusyClickListener(private val channelsFragment: PttChannelsFragment, private val activity:FragmentActivity):View.OnClickListener {
    override fun onClick(view: View?) {
        channelsFragment.apply {
            markBusy(true)
            launchUI {
                // If coroutine is null, res stays null and the failure branch runs.
                val res = coroutine?.withContext {
                    model.fixLogin(this@ChannelsBusyClickListener.activity,true)
                }


                if(res == true){
                    setupChannels(true)
                }else{
                    markBusy(false)
                    Toast.makeText(this@ChannelsBusyClickListener.activity,getStr(R.string.failed_to_send),Toast.LENGTH_SHORT).show()
                }

            }
        }
    }
}
