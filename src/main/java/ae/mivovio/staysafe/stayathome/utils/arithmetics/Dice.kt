package ae.mivovio.staysafe.stayathome.utils.arithmetics

import java.util.Random

class Dice(private val random: Random = Random()) {
    /**
     * A uniform value from min (included) to max (excluded).
     */
    fun toss(min: Double, max: Double): Double = min + random.nextDouble() * (max - min)

    /**
     * A uniform value within range, both ends included.
     */
    fun toss(range: IntRange): Int = range.first + random.nextInt(range.last - range.first + 1)

    companion object {
        private val shared = Dice()

        fun toss(range: IntRange): Int = shared.toss(range)
    }
}
