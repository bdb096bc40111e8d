/*
 * Maps an AudioManager mode constant to its name for debug logs, so -1 gives MODE_CURRENT.
 */
package ae.mivovio.staysafe.stayathome.debugstuff

internal object AudioModeName : (Int) -> String {
    override fun invoke(v: Int): String = when (v) {
        -2 -> "MODE_INVALID"
        -1 -> "MODE_CURRENT"
        0 -> "MODE_NORMAL"
        1 -> "MODE_RINGTONE"
        2 -> "MODE_IN_CALL"
        3 -> "MODE_IN_COMMUNICATION"
        else -> " UNKNOWN $v"
    }
}
