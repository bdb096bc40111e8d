package ae.mivovio.staysafe.stayathome.utils.coroutines

/**
 * A fixed set of single-threaded runners. A key always maps to the same runner, so the work
 * launched for one key runs in order, while different keys can run side by side.
 */
class CorPool<K>(size: Int, name: String) {
    private val cors = List(size) { Cor(Cor.singleThreadContext("$name-$it")) }

    fun get(key: K): Cor = cors[Math.floorMod(key.hashCode(), cors.size)]
}
