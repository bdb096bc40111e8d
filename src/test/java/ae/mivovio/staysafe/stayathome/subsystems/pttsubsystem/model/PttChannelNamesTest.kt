/*
 * Tests PttModel's name rules for channel kinds and display names, the GroupChannelFilter
 * predicate, and PttIncidentCache trimming its rows to the server's latest total.
 */
package ae.mivovio.staysafe.stayathome.subsystems.pttsubsystem.model

import ae.mivovio.staysafe.stayathome.subsystems.pttsubsystem.model.datastructs.PttChannelDescriptor
import ae.mivovio.staysafe.stayathome.subsystems.pttsubsystem.screens.PttChannelMode
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Channel filters: reserved names mark chat and incident groups, which the group list leaves out; the incident cache's size. */
@RunWith(RobolectricTestRunner::class)
class PttChannelNamesTest {
    @Test fun reservedNamesTellTheKindAndHideFromGroups() {
        // A leading underscore before CustomPtt_ still reads as CHAT. CustomPttOther_x comes out
        // as GROUP, so the bare CustomPtt prefix alone does not pick a special kind.
        assertEquals(PttChannelMode.CHAT, PttModel.channelType("_CustomPtt_Night shift"))
        assertEquals(PttChannelMode.INCIDENTS, PttModel.channelType("CustomPttIncident_Fire 12"))
        assertEquals(PttChannelMode.GROUP, PttModel.channelType("CustomPttOther_x"))
        assertEquals(PttChannelMode.GROUP, PttModel.channelType("1:North team"))
        // Two leading underscores still give the bare name, and a plain name passes through
        // unchanged. A marker with nothing after it is returned as is, not as an empty string.
        assertEquals("Night shift", PttModel.extractGroupName("__CustomPtt_Night shift"))
        assertEquals("1:North team", PttModel.extractGroupName("1:North team"))
        assertEquals("CustomPtt_", PttModel.extractGroupName("CustomPtt_"))

        fun named(n: String?) = PttChannelDescriptor().apply { name = n }
        // The chat-marked channel is dropped, while a descriptor with a null name is kept as a
        // group.
        assertEquals(listOf("1:North team", null), listOf(named("1:North team"), named("_CustomPtt_Night shift"), named(null))
            .filter(GroupChannelFilter).map { it.name })
    }

    @Test fun incidentCacheKeepsNoMoreThanTheServersTotal() {
        fun result(total: Int, ids: LongRange) = PttQuery3Result().apply {
            this.total = total
            incidents = ids.map { id -> PttQuery3Result.Incident().apply { incidentId = id; pttLastConvesationDate = id } }.toTypedArray()
        }
        val cache = PttIncidentCache()
        // The first load caches rows 0..24 from a result reporting 25 incidents, with ids 1 to 25.
        cache.getValues(0..24, { result(25, 1L..25L) })
        cache.invalidateForIncidentId(1)
        // The missing row is fetched again: the server now has 22 incidents, and the one it sends is cached already.
        assertEquals(22, cache.getValues(0..24, { result(22, 25L..25L) }).items.size)
    }
}
