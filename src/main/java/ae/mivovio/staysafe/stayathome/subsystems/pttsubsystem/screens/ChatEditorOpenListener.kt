/*
 * Opens the chat group editor full screen and hands it the channel list's image cache and the
 * model's editor API.
 */
package ae.mivovio.staysafe.stayathome.subsystems.pttsubsystem.screens

import ae.mivovio.staysafe.stayathome.ui.screens.navigators.ScreenNames
import ae.mivovio.staysafe.stayathome.utils.coroutines.launchUI

import android.view.View

import kotlinx.coroutines.delay

class ChatEditorOpenListener(val channelsFragment:PttChannelsFragment):View.OnClickListener{
    override fun onClick(v: View?) {
        with(PttChatEditorFragment()){
            imageCache = channelsFragment.holder?.adapter?.imageCache
            model = channelsFragment.model.chatEditorApi
            // When editing finishes, the channel list is rebuilt after a one-second delay instead
            // of at once.
            onDone = {
                launchUI {
                    delay(1000)
                    channelsFragment.setupChannels(true)
                }
            }


            channelsFragment.displayFullScreenCallback(this,ScreenNames.PTT_CHAT_GROUP_EDITOR.name,true)
        }
    }
}
