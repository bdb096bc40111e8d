/*
 * Unit-tests ChannelsByIdCallback, which completes a FuturePromise with a map from channel id to
 * channel, built from a fetched page.
 */
package ae.mivovio.staysafe.stayathome.subsystems.pttsubsystem.model

import ae.mivovio.staysafe.stayathome.utils.threading.FuturePromise
import io.wellanor.wellanorSdk.PaginatedResponse
import io.wellanor.wellanorSdk.WellaNorChannel
import io.wellanor.wellanorSdk.exceptions.WellaNorException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class ChannelsByIdCallbackTest {
    private fun channel(id: String) = WellaNorChannel().apply { this.id = id }

    @Test
    fun resolvesChannelsKeyedById() {
        val future = FuturePromise.create<HashMap<String, WellaNorChannel>>()
        val a = channel("a")
        val b = channel("b")
        ChannelsByIdCallback(future).onFetchComplete(PaginatedResponse(listOf(a, b), null), null)
        assertEquals(mapOf("a" to a, "b" to b), future.get())
    }

    @Test
    fun errorResolvesEmptySoWaitersNeverHang() {
        val future = FuturePromise.create<HashMap<String, WellaNorChannel>>()
        // The page holds a channel, yet the error makes the callback resolve an empty map.
        // future.get() returning at all shows that the future was completed.
        ChannelsByIdCallback(future).onFetchComplete(
            PaginatedResponse(listOf(channel("a")), null), WellaNorException(500, "down"))
        assertTrue(future.get().isEmpty())
    }
}
