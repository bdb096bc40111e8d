package ae.mivovio.staysafe.stayathome.utils.ObjCompat

object ObjCompat {
    /**
     * Null-safe equality: two nulls are equal, a null and a non-null are not.
     */
    fun equals(a: Any?, b: Any?): Boolean = a == b
}
