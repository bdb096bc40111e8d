/*
 * Reads the edited text once, then passes that same string to the listener's preSearch and then to
 * searchMessagesByTerm.
 */
package ae.mivovio.staysafe.stayathome.subsystems.messagesubsystem

import android.text.Editable

internal class SearchTermChangedAction(
    private val listener: MessageFrameFragment.OnSearchTermChangedListener,
    private val editable: Editable) {

    suspend fun perform() {
        val text = editable.toString()

        listener.preSearch(text)
        listener.searchMessagesByTerm(text)
    }
}
