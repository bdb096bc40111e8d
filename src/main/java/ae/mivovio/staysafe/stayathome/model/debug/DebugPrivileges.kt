/*
 * Keeps per-module debug flags in one JSON object that is persisted in Prefs under this class's
 * simple name. init must run before stored flags are visible; it keeps only a weak reference to
 * the application context, and an unreadable stored value becomes an empty object. isVerbose goes
 * through the lazy singleton and reads a module's flag. A module seen for the first time gets all
 * flags set to false, and the object is written back.
 */
package ae.mivovio.staysafe.stayathome.model.debug

import ae.mivovio.staysafe.stayathome.model.storage.Prefs
import android.content.Context
import java.lang.ref.WeakReference
import org.json.JSONObject

class DebugPrivileges private constructor() {
    private var contextRef = WeakReference<Context?>(null)
    private var debugAttributes = JSONObject()

    fun init(context: Context) {
        contextRef = WeakReference(context.applicationContext)
        debugAttributes = try {
            JSONObject(contextRef.get()?.let { Prefs.read(it, this::class.java.simpleName, "") } ?: "{}")
        } catch (e: Exception) {
            JSONObject()
        }
    }

    enum class Attribute {
        VERBOSE
    }

    private fun checkAttribute(moduleName: String, attribute: Attribute): Boolean {
        // A module seen for the first time is stored with all attributes off
        val moduleJson = debugAttributes.optJSONObject(moduleName)
                ?: JSONObject().also { debugAttributes.put(moduleName, it) }
        // VERBOSE serves as the marker for an initialized module; when it is missing, every
        // attribute of that module is overwritten with false.
        if (!moduleJson.has(Attribute.VERBOSE.name)) {
            Attribute.values().forEach { moduleJson.put(it.name, false) }
            write()
        }
        return moduleJson.optBoolean(attribute.name, false)
    }

    private fun write() {
        // If init was never called or the context has been collected, nothing is written and the
        // change lives only in memory.
        contextRef.get()?.apply {
            Prefs.write(this, this@DebugPrivileges::class.java.simpleName, debugAttributes.toString())
        }
    }

    companion object {
        val instance: DebugPrivileges by lazy { DebugPrivileges() }

        @JvmName("instanceOf")
        fun getInstance() = instance

        @JvmStatic
        fun isVerbose(moduleName: String) = instance.checkAttribute(moduleName, Attribute.VERBOSE)
    }
}
