package ae.mivovio.staysafe.stayathome.utils.arithmetics

object CharMath {
    /**
     * Packs the low byte of each character into an Int, first character highest, so up to four
     * characters give distinct readable codes ("LIVE" is 0x4C495645). Longer strings keep only
     * their last four characters.
     */
    fun binHash(chars: String): Int =
        chars.fold(0) { hash, c -> (hash shl 8) or (c.code and 0xFF) }
}
