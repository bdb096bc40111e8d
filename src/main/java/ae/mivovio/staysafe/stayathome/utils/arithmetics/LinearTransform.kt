package ae.mivovio.staysafe.stayathome.utils.arithmetics

/**
 * Maps xFrom to yFrom and xTo to yTo along a straight line, extended beyond both ends unless
 * clipped.
 */
class LinearTransform(private val xFrom: Double, xTo: Double, private val yFrom: Double, yTo: Double) {
    private val slope = (yTo - yFrom) / (xTo - xFrom)
    private var clipMin = Double.NEGATIVE_INFINITY
    private var clipMax = Double.POSITIVE_INFINITY

    /**
     * Keeps the outputs of f within min..max.
     */
    fun setClip(min: Double, max: Double): LinearTransform {
        clipMin = min
        clipMax = max
        return this
    }

    fun f(x: Double): Double = (yFrom + (x - xFrom) * slope).coerceIn(clipMin, clipMax)
}
