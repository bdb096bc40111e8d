/*
 * Checks that Pagination reads the page number of each rel entry in a Link header, with 0 for any
 * rel that is missing or when the header is null.
 */
package io.wellanor.wellanorSdk

import org.junit.Assert.assertEquals
import org.junit.Test

class PaginationTest {
    @Test
    fun readsPageOfEachLinkRel() {
        val pagination = Pagination(
            "<https://h/v1/channels?page=1&page_size=50>; rel=\"first\", " +
                "<https://h/v1/channels?page=3&page_size=50>; rel=\"next\", " +
                "<https://h/v1/channels?page=9&page_size=50>; rel=\"last\""
        )
        assertEquals(1, pagination.firstPage)
        // The header has no "prev" entry, so the previous page is 0.
        assertEquals(0, pagination.previousPage)
        // The number comes from the page query parameter, not from page_size, so 3 rather than 50.
        assertEquals(3, pagination.nextPage)
        assertEquals(9, pagination.lastPage)
    }

    @Test
    fun noLinkHeaderMeansNoPages() {
        // The cast picks the String constructor for the null argument.
        val pagination = Pagination(null as String?)
        assertEquals(0, pagination.nextPage)
        assertEquals(0, pagination.lastPage)
    }
}
