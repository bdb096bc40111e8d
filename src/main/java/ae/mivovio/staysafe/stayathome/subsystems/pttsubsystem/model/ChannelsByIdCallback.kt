/*
 * Collects a paginated channel fetch into a map keyed by channel id and resolves the given promise
 * with that map.
 */
package ae.mivovio.staysafe.stayathome.subsystems.pttsubsystem.model

import ae.mivovio.staysafe.stayathome.utils.threading.FuturePromise

import io.wellanor.wellanorSdk.PaginatedResponse
import io.wellanor.wellanorSdk.WellaNorChannel
import io.wellanor.wellanorSdk.exceptions.WellaNorException
import io.wellanor.wellanorSdk.interfaces.WellaNorFetchCallback

internal class ChannelsByIdCallback(
    private val channelFuture: FuturePromise<HashMap<String, WellaNorChannel>>
) : WellaNorFetchCallback<PaginatedResponse<List<WellaNorChannel>>> {
    override fun onFetchComplete(
        paginatedResponse: PaginatedResponse<List<WellaNorChannel>>?,
        exception: WellaNorException?
    ) {
        // The promise is resolved on every outcome. An exception, a null response or a null result
        // each yield an empty map, and a repeated id keeps the later channel.
        HashMap<String, WellaNorChannel>().let { map ->
            if (exception == null)
                paginatedResponse?.result?.forEach { channel -> map[channel.id] = channel }
            channelFuture.resolve(map)
        }
    }
}
