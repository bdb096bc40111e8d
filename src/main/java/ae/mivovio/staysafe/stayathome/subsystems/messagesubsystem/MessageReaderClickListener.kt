/*
 * On click, starts a UI coroutine that has the fragment attach a photo using the stored master
 * view, not the clicked one.
 */
package ae.mivovio.staysafe.stayathome.subsystems.messagesubsystem

import ae.mivovio.staysafe.stayathome.utils.coroutines.launchUI

import android.view.View

internal class MessageReaderClickListener(
        private val fragment: MessageReaderFragment,
        private val master: View) : View.OnClickListener {
    override fun onClick(view: View?) {
        launchUI {
            fragment.attachPhoto(master)
        }
    }
}
