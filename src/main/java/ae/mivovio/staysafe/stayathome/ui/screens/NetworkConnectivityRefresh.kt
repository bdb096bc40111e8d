/*
 * Refreshes the panic fragment's status bar and swallows any exception the refresh throws.
 */
package ae.mivovio.staysafe.stayathome.ui.screens

internal class NetworkConnectivityRefresh(
    private val listener: PanicStateFragment.CommunicationListener
) {
    fun run() {
        try {
            listener.fragment.refreshStatusBar()
        } catch (ignored: Exception) {
        }
    }
}
