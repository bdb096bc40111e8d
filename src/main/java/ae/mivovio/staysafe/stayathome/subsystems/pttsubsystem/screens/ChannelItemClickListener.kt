/*
 * Turns a tap on a channel row into opening that channel, looking the row up in the fragment's
 * adapter by its position.
 */
package ae.mivovio.staysafe.stayathome.subsystems.pttsubsystem.screens

import ae.mivovio.staysafe.stayathome.utils.coroutines.launchUI
import ae.mivovio.staysafe.stayathome.utils.logcat.Log

import android.view.View
import android.widget.AdapterView

class ChannelItemClickListener(private val channelsFragment: PttChannelsFragment): AdapterView.OnItemClickListener {
    override fun onItemClick(
        parent: AdapterView<*>?,
        view: View?,
        position: Int,
        id: Long
    ) {
        Log.d("ChannelFrag", "Item clicked")

        channelsFragment.apply {
            // If holder, adapter or the item is null, the click only logs and opens nothing.
            holder?.adapter?.apply {
                getItem(position)?.apply {
                    launchUI {
                        // this@apply names the innermost apply, so this is the clicked item, not
                        // the adapter or fragment.
                        openChannel(this@apply)
                    }
                }
            }
        }
    }
}
