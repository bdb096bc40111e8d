/*
 * Refreshes user details, bulk configuration and the GPS location policy from the network, but
 * only when IncommunicadoManager says communication is possible now. The three fetches run
 * concurrently, and the sequence suspends until all of them finish.
 */
package ae.mivovio.staysafe.stayathome.lifecycle.sequences

import ae.mivovio.staysafe.stayathome.model.configuration.fetchers.ConfigurationBulkFetcher
import ae.mivovio.staysafe.stayathome.model.configuration.fetchers.LocationPolicyFetcher
import ae.mivovio.staysafe.stayathome.model.configuration.fetchers.UserDetailsFetcher
import ae.mivovio.staysafe.stayathome.model.systemstate.IncommunicadoManager

import android.content.Context

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll

/**
 * Performs a refresh of configurations from network.
 */
class RefreshConfigSequence(context: Context, type: SequenceType) : Sequence(context, type) {

    override suspend fun executeInternal() {

        // Check communication possibility before proceeding.
        if(! IncommunicadoManager.canCommunicateNow(context)) {
            // Returning here ends the sequence without calling fail(), so no failure reason is
            // recorded and no SequenceFaultException is thrown.
            return
        }

        // awaitAll throws as soon as any fetch fails. The other GlobalScope jobs are not its
        // children, so they keep running.
        awaitAll(
                GlobalScope.async { UserDetailsFetcher().refreshUserDetails(context) },
                GlobalScope.async { ConfigurationBulkFetcher().fetchConfigs(context) },
                GlobalScope.async { LocationPolicyFetcher(context).fetchGpsPolicy() }
        )
    }
}
