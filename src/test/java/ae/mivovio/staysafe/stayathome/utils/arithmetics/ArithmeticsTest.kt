/*
 * Checks three arithmetic helpers: packing characters into an integer, a linear map with clipping,
 * and fixed-point formatting that ignores the default locale.
 */
package ae.mivovio.staysafe.stayathome.utils.arithmetics

import org.junit.Assert.assertEquals
import org.junit.Test

class ArithmeticsTest {
    @Test
    fun binHashPacksOneByteACharacterFirstHighest() {
        // One byte for each character, the first in the highest byte: 'L' 0x4C, 'I' 0x49, 'V'
        // 0x56, 'E' 0x45; two characters fill only the low two bytes.
        assertEquals(0x4C495645, CharMath.binHash("LIVE"))
        assertEquals(0x4F4C, CharMath.binHash("OL"))
    }

    @Test
    fun linearTransformMapsItsEndsAndClipsBeyondThem() {
        // Maps 30 to 1 and 70 to 0, so f(x) = 1 - (x - 30) / 40; unclipped, 0 would give 1.75 and
        // 100 would give -0.75, which the clip holds to 1 and 0.
        val fade = LinearTransform(30.0, 70.0, 1.0, 0.0).setClip(0.0, 1.0)
        assertEquals(1.0, fade.f(30.0), 1e-9)
        assertEquals(0.5, fade.f(50.0), 1e-9)
        assertEquals(0.0, fade.f(70.0), 1e-9)
        assertEquals(1.0, fade.f(0.0), 1e-9)
        assertEquals(0.0, fade.f(100.0), 1e-9)
    }

    @Test
    fun asFixedUsesADotWhateverTheLocale() {
        val saved = java.util.Locale.getDefault()
        try {
            // The German default locale writes a decimal comma, so this would catch "25,2000"; the
            // finally restores the default so later tests in the same JVM see the original locale.
            java.util.Locale.setDefault(java.util.Locale.GERMANY)
            assertEquals("25.2000", asFixed(25.2, 4))
        } finally {
            java.util.Locale.setDefault(saved)
        }
    }
}
