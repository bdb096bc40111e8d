package ae.mivovio.staysafe.stayathome.subsystems.pttsubsystem.screens

import ae.mivovio.staysafe.stayathome.ui.buildingblocks.OverScrollingListView

/**
 * Fetches older messages once the list is scrolled to its last item and no fetch is running.
 */
internal class OlderMessagesScrollAction(private val listView: OverScrollingListView,
                                         private val fragment: PttChannelMessagesFragment) :
    () -> Unit {
    override fun invoke() {
        // lastVisiblePosition is zero-based, so add 1 to compare with the count: with 20 items,
        // index 19 gives 20.
        val lastVisiblePosition = listView.lastVisiblePosition + 1
        val adapterCount = fragment.holder?.adapter?.count ?: 0
        // compareAndSet lets only one fetch start until busyFetchingSomeMore is set back to false.
        if (lastVisiblePosition == adapterCount && fragment.busyFetchingSomeMore.compareAndSet(
                false,
                true
            )
        ) {
            fragment.fetchOlderMessages()
        }
    }
}
