/*
 * Keeps voice and notification mute flags for each PTT channel, plus a master mute, and saves them
 * as JSON in preferences under "PttMute". Call init first: it loads the saved record and keeps a
 * weak context that later saves need. The toggles and the operator setter change the in-memory
 * map, save it, and tell observer the channel id, or null for the master. get combines the master
 * flag with the channel record and reports everything muted while offline.
 */
package ae.mivovio.staysafe.stayathome.subsystems.pttsubsystem.model

import ae.mivovio.staysafe.stayathome.model.storage.Prefs
import ae.mivovio.staysafe.stayathome.model.systemstate.SystemState
import ae.mivovio.staysafe.stayathome.utils.callbacks.SimpleStrongRegistrar
import ae.mivovio.staysafe.stayathome.utils.json.JsonBuilder

import android.content.Context

import java.lang.ref.WeakReference
import java.util.concurrent.ConcurrentHashMap

import org.json.JSONObject

class PttMuteRecords {

    companion object {
        private const val REVISION = 2
    }

    private var contextRef: WeakReference<Context>? = null
    fun init(context: Context) {
        contextRef = WeakReference(context)
        // A parse error or a "rev" other than REVISION falls back to an empty object, so master
        // reads false and no channels load.
        val obj = try { JSONObject(Prefs.read(context, "PttMute", "{}")).takeIf { it.optInt("rev",-1) == REVISION } } catch (_: Exception) { null } ?: JSONObject()
        masterMute = obj.optBoolean("master", false)
        channelMutes.clear()
        obj.optJSONObject("channels")?.let { channels -> channels.keys()?.forEach { channelMutes[it] = Mute().fromJson(channels.optJSONObject(it)) } }
    }

    private fun store() {
        // Does nothing if init never ran or the context has been collected, so the change then
        // lives only in memory.
        contextRef?.get()?.let { Prefs.write(it, "PttMute", toJsonStr()) }
    }

    fun findMuteById(id: String?): Mute? = id?.let { channelMutes[it] }

    fun toggleVoice(groupId: String): Boolean {
        if (groupId.isEmpty()) return false
        // putIfAbsent returns null when it inserted the new record, so the second lookup fetches
        // it; either way mute is the stored entry.
        val mute = channelMutes.putIfAbsent(groupId, Mute()) ?: channelMutes[groupId]
        return if (mute != null) {
            // While master mute is on, the channel flag is left unchanged and its current value is
            // returned.
            if (!masterMute) { mute.voice = !mute.voice; store() ; observer.callWith(groupId) }
            mute.voice
        } else false
    }

    fun toggleNotifications(groupId: String): Boolean {
        if (groupId.isEmpty()) return false
        val mute = channelMutes.putIfAbsent(groupId, Mute()) ?: channelMutes[groupId]
        return if (mute != null) {
            if (!masterMute) { mute.notifications = !mute.notifications; store() ; observer.callWith(groupId) }
            mute.notifications
            } else false
    }

    /**
     * A missing channel is created with both flags equal to the current master value and kept in
     * the map; a null id gets a record that is not stored.
     */
    private fun getChannelMute(channelId: String?): Mute = channelId?.let { channelMutes.putIfAbsent(it, Mute(masterMute, masterMute)) ?: channelMutes[it] } ?: Mute(masterMute, masterMute)

    fun get(channelId: String?): Mute {
        if (SystemState.getPreparednessLevel() == SystemState.PreparednessLevel.OFFLINE) { return Mute(voice = true, notifications = true) }
        val (voice, notifications) = getChannelMute(channelId)
        return Mute(masterMute || voice, masterMute || notifications)
    }

    operator fun set(groupId: String? = null, state: Boolean) {
        // A channel without a record is not created here, but the save and notify below still run.
        if (groupId == null) { masterMute = state } else { channelMutes[groupId]?.let { it.voice = state ; it.notifications = state } }
        store()
        observer.callWith(groupId)
    }

    fun set(groupId: String, value: Mute) {
        if (groupId.isEmpty()) return
        // Unlike the operator form, this neither saves nor notifies; the change is written by the
        // next call that saves.
        channelMutes[groupId]?.let { it.voice = value.voice ; it.notifications = value.notifications }
    }

    fun remove(muteId: String) { channelMutes.remove(muteId) }

    var masterMute: Boolean = false

    private val channelMutes: MutableMap<String, Mute> = ConcurrentHashMap()

    private fun toJsonStr(): String = JsonBuilder().add("rev", REVISION).add("master", masterMute).add("channels", JsonBuilder().apply { channelMutes.forEach { (key, value) -> add(key, value.toJson()) } }).toString()

    data class Mute(var voice: Boolean = false, var notifications: Boolean = false) {
        /**
         * Fills this record from JSON; a missing object reads as all flags off
         */
        fun fromJson(json: JSONObject?): Mute {
            val obj = json ?: JSONObject()
            voice = obj.optBoolean("V", false)
            notifications = obj.optBoolean("N", false)
            return this
        }

        fun toJson(): JSONObject = JsonBuilder("V" to voice, "N" to notifications).get()
    }

    /**
     * Observer for PTT mute record changes
     */
    var observer = SimpleStrongRegistrar<String?>()


}
