package ae.mivovio.staysafe.stayathome.utils.callbacks

import java.util.concurrent.ConcurrentHashMap

/**
 * Process-wide map from a name to one shared WeakRegister instance. shutdown empties it, and later
 * calls create fresh registers.
 */
class GlobalCallbackRegistrar private constructor() {

    private val registrar = ConcurrentHashMap<String, WeakRegister<*>>()

    @Suppress("UNCHECKED_CAST")
    fun <T> getRegister(registerName: String, registerClass : Class<out WeakRegister<T>>): WeakRegister<T> {
        try {
            // newInstance runs on every call, but putIfAbsent keeps only the first instance stored
            // under the name. Construction failures are ignored here.
            registrar.putIfAbsent(registerName, registerClass.newInstance())
        } catch (ex : Exception) {
        }
        // Throws if no register exists (construction failed) or if the name was first registered
        // with another class.
        return registerClass.cast(registrar.get(registerName))!!
    }

    companion object {
        private val inst : GlobalCallbackRegistrar by lazy { GlobalCallbackRegistrar() }

        fun getInstance(): GlobalCallbackRegistrar = inst

        val instance: GlobalCallbackRegistrar
            @JvmName("instanceProperty") get() = inst

        @Synchronized
        fun shutdown() {
            getInstance().registrar.clear()
        }
    }

}
