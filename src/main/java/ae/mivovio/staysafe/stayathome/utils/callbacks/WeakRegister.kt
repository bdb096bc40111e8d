/*
 * Keeps, per event name, a list of callbacks held only through weak references, for subclasses to
 * look up and invoke. register drops that event's collected entries, then replaces any equal entry
 * with the new one. When oneEntryForOneClass is set, callbacks with the same class name count as
 * equal, so a newer instance replaces the older one. unregister removes by identity, and
 * getCallees returns a fresh list of the callbacks still alive.
 */
package ae.mivovio.staysafe.stayathome.utils.callbacks

import ae.mivovio.staysafe.stayathome.utils.logcat.Log
import java.lang.ref.WeakReference
import java.util.concurrent.ConcurrentHashMap

/**
 * Pub/sub style register where callback objects are held through weak references,
 * so registering a callback does not keep it from being garbage collected.
 * With oneEntryForOneClass set, only one callback per class is kept for an event.
 */
abstract class WeakRegister<T>(private val oneEntryForOneClass: Boolean = false) {
    private var store: ConcurrentHashMap<String, ArrayList<ItemDescriptor<T>>> = ConcurrentHashMap()

    fun clear(){
        store.clear()
    }

    @Synchronized
    fun register(eventName: String, callbackObject: T) {
        Log.ifDbg(LOG_TAG, "Registering: $eventName->$callbackObject")
        sanitise(eventName)
        // putIfAbsent returns the earlier list, or null when it has just stored the empty one; in
        // that case the stored list is read back so that the add below lands in the map.
        var entries = store.putIfAbsent(eventName, arrayListOf())
        if (entries == null){
            entries = store[eventName]
        }
        if (entries == null){
            entries = arrayListOf()
        }

        //now check if this item is in list and update it then
        val entry = ItemDescriptor(callbackObject, oneEntryForOneClass)
        // Uses ItemDescriptor.equals, so registering the same object twice leaves one entry; with
        // oneEntryForOneClass, a new instance of class A replaces an earlier instance of A.
        if(entries.removeAll { it == entry }){
            Log.v(LOG_TAG, "Weak Registrar ${this.javaClass.name} replace with $callbackObject for $eventName as it already exists" )
        }
        entries.add(entry)
    }

    @Synchronized
    fun unregister(eventName: String, callbackObject: T?) {
        if (callbackObject == null){
            Log.ifDbg(LOG_TAG, "NOT REGISTERED NULL FROM : $eventName")
            return
        }

        Log.ifDbg(LOG_TAG, "UnRegistering: $eventName-x-$callbackObject")
        val entries = store[eventName]
        // Matches by identity, not equals, so another instance of the same class stays registered
        // even with oneEntryForOneClass.
        entries?.removeAll { it.item === callbackObject }
    }

    @Synchronized
    protected fun getCallees(key: String): List<T> {
        Log.ifDbg(LOG_TAG, "getting callees for global caller")
        val callee = arrayListOf<T>()
        val entries = store[key]
        if (entries == null) {
            Log.ifDbg(LOG_TAG, "No callee listNames for event $key")
            return callee
        }

        // Callbacks collected since the last sanitise read as null and are skipped; the result is
        // a new list, so callers can iterate over it while the register changes.
        return entries.map {
            it.item
        }.filter {
            it != null
        }.map {
            it!!
        }
    }



    /**
     * Drops entries whose callback has already been garbage collected.
     */
    @Synchronized
    private fun sanitise(key: String){
        val entries = store[key]
        entries?.removeAll {
            it.item == null
        }
    }

    private class ItemDescriptor<DT>(item: DT, val oneEntryForOneClass: Boolean){
        val itemRef = WeakReference<DT>(item)
        val item: DT?
            get() = itemRef.get()

        override fun equals(other: Any?): Boolean {
            if (other !is ItemDescriptor<*>){
                return false
            }

            val userItem = this.item
            val otherUserItem = other.item
            // Two descriptors whose referents have both been collected also compare equal, as null
            // === null.
            if(this === other || userItem === otherUserItem){
                return true
            }else if (oneEntryForOneClass){
                if (otherUserItem?.javaClass?.name == userItem?.javaClass?.name){
                    return true
                }
            }
            return false
        }

        override fun hashCode(): Int {
            // Kotlin's hashCode on a null item gives 0, so a collected entry does not throw here.
            return this.item.hashCode()
        }
    }

    companion object{
        private const val LOG_TAG = "WeakRegister"

        @JvmStatic
        fun clear(register: WeakRegister<*>?) {
            register?.clear()
        }
    }
}
