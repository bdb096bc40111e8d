/*
 * Turns a score string into a LongArray of durations: each character becomes a signed quarter
 * count, positive for notes, and compile checks that entries alternate pause then note before
 * scaling them by tempo.
 */
package ae.mivovio.staysafe.stayathome.utils.vibration

import kotlin.math.absoluteValue

class VibrationPatternCompiler {

    var tempo = 100

    fun compile(score: String): LongArray {
        val symbols = score.toCharArray()
        val intNotePauses = symbols
                .map { charToQuarter(it) }
        return intNotePauses
                .mapIndexed { index, note ->
                    if (!indexAndNoteLegality(index, note > 0)) {
                        throw RuntimeException("Inconsistency between pause and note at index $index")
                    }
                    (tempo * note).absoluteValue.toLong()
                }.toLongArray()
    }

    // Patterns alternate pause and note, starting with a pause at even indices
    private fun indexAndNoteLegality(index: Int, isNote: Boolean): Boolean {
        return index.isEven == !isNote
    }

    private fun charToQuarter(char: Char): Int {
        return when(char) {
            '*' -> 1 // single quarter
            '-' -> 2 // half
            '}' -> -2 // pause
            'o' -> 4
            '=' -> -4
            ' ' -> -1
            else -> 0 // do nothing
        }
    }


    /**
     * Read as (1 and this) == 0, since infix calls bind tighter than ==.
     */
    private val Int.isEven: Boolean get() = 1 and this == 0

}
