/*
 * Checks DateUtil's UTC timestamps: formatting gives six fraction digits, parsing keeps
 * milliseconds only, and null or unparseable text gives 0.
 */
package io.wellanor.wellanorSdk

import org.junit.Assert.assertEquals
import org.junit.Test

class DateUtilTest {
    @Test
    fun formatsUtcWithSixFractionDigits() {
        // 1488363330250 ms has 250 ms, written as .250 padded with three zeros to six digits.
        assertEquals("2017-03-01T10:15:30.250000Z", DateUtil.formatTimestamp(1488363330250L))
    }

    @Test
    fun parsesServerMicrosecondsToMillis() {
        // .250999 gives 250 ms: the extra digits are dropped, not rounded up to 251.
        assertEquals(1488363330250L, DateUtil.parseTimestamp("2017-03-01T10:15:30.250999Z"))
        assertEquals(1488363330000L, DateUtil.parseTimestamp("2017-03-01T10:15:30Z"))
    }

    @Test
    fun unparseableGivesZero() {
        assertEquals(0L, DateUtil.parseTimestamp(null))
        assertEquals(0L, DateUtil.parseTimestamp("yesterday"))
    }
}
