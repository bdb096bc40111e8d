/*
 * Switches the messages screen into or out of search mode in one pass. It records the mode on the
 * fragment, swaps the adapter's kind filter, attaches or detaches the search-box text listener,
 * and shows or hides the keyboard. It then toggles the header and search containers. Unless this
 * is the first setup, it refetches messages on the UI coroutine, forcing a download when search
 * starts.
 */
package ae.mivovio.staysafe.stayathome.subsystems.messagesubsystem

import ae.mivovio.staysafe.stayathome.subsystems.messagesubsystem.model.MessagesModel
import ae.mivovio.staysafe.stayathome.ui.utils.KeyboardUtils
import ae.mivovio.staysafe.stayathome.utils.coroutines.launchUI
import android.view.View
import com.applanga.android.Applanga

internal class SearchBlockUpdate(
    private val fragment: MessageFrameFragment,
    private val show: Boolean,
    private val holder: MessageFrameFragment.Holder.SearchBlockHolder,
    private val isFirstInit: Boolean) {

    fun perform() {
        fragment.searchMode = show

        if (show) {
            // While searching, no message kind is hidden, so the filter becomes the tautology.
            fragment.listAdapter.messageKindFilter =
                MessagesModel.messageKindTautology

            with(holder.searchTermBox) {
                isFocusable = true
                requestFocus()
            }

            KeyboardUtils.showKeyboard(holder.searchTermBox)
            holder.searchTermBox.addTextChangedListener(fragment.searchBoxListener)

            launchUI {
                if (!isFirstInit)
                    fragment.fetchMessages(forceDownload = true)
            }
        }
        else {
            // Leaving search restores the current mode's kind filter; with no model, the tautology
            // is kept.
            fragment.listAdapter.messageKindFilter =
                fragment.model?.messageKindFilter(
                    fragment.mode) ?: MessagesModel.messageKindTautology

            // The listener is removed before the box is emptied, so resetting the text does not
            // fire another search.
            holder.searchTermBox.removeTextChangedListener(fragment.searchBoxListener)
            holder.searchTermBox.clearComposingText()
            Applanga.setText(holder.searchTermBox, "")

            KeyboardUtils.hideKeyboard(fragment.activity)
            fragment.lastSearchTerm = ""

            launchUI {
                if (!isFirstInit)
                    fragment.fetchMessages()
            }
        }

        holder.headerContainer.visibility =
            if (show) View.INVISIBLE
            else View.VISIBLE

        holder.searchContainer.visibility =
            if (!show) View.GONE
            else View.VISIBLE
    }

}
