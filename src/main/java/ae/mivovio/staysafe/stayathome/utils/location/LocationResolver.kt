/*
 * Reverse-geocodes a Location to an Address inside a JobManager job and reports the result through
 * a callback. Each job first checks an in-memory cache of earlier results for a point within 10
 * metres and returns that address if one is found. Otherwise it asks Geocoder for one address,
 * caches any non-null hit, and passes the address or null to the callback. On an IOException the
 * callback receives null. The cache and the busy flag live in companion objects, so every resolver
 * instance shares them.
 */
package ae.mivovio.staysafe.stayathome.utils.location

import ae.mivovio.staysafe.stayathome.utils.logcat.Log
import ae.mivovio.staysafe.stayathome.utils.threading.JobManager

import android.content.Context
import android.location.Address
import android.location.Geocoder
import android.location.Location

import java.io.IOException
import java.util.Locale
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.locks.ReentrantReadWriteLock

class LocationResolver(val context: Context) {
    private val cache: AddressCache by lazy {
        AddressCache()
    }

    companion object {
        private const val LOG_TAG = "LocationResolver"
        /**
         * Shared by all instances; it only triggers a debug log and never stops a second resolve
         * from running.
         */
        private val busy = AtomicBoolean(false)

        /**
         * Gives the fallback both for a null address and for an address with no lines.
         */
        fun displayAddress(
            address: Address?,
            separator: String = "\n",
            fallback: String = ""
        ): String {
            return when {
                address == null -> fallback
                address.maxAddressLineIndex >= 0 ->
                    (0..address.maxAddressLineIndex).joinToString(separator) { address.getAddressLine(it) }
                else -> fallback
            }
        }
    }

    /**
     * The callback is invoked from inside the submitted job on every path: a cache hit, a geocoder
     * result (possibly null) or an IOException.
     */
    fun resolve(location: Location, onDone: ((Address?) -> Unit)) {
        if (!busy.compareAndSet(false, true)) Log.d(LOG_TAG, "Busy, but going on")
        JobManager.submit {
            val cachedAddress = cache.get(location)
            if (cachedAddress != null) {
                onDone.invoke(cachedAddress)
                return@submit
            }
            try {
                // Asks for at most one result; an empty or null list leads to null being passed to
                // onDone.
                val list: List<Address>? = Geocoder(context, Locale.getDefault()).getFromLocation(
                    location.latitude,
                    location.longitude,
                    1
                )
                val firstAddress = list?.getOrNull(0)
                if (firstAddress != null) {
                    cache.put(location, firstAddress)
                }
                onDone.invoke(firstAddress)
            } catch (ex: IOException) {
                ex.printStackTrace()
                onDone.invoke(null)
            } finally {
                // Clears the flag whether the lookup succeeded or threw an IOException.
                busy.set(false)
            }
        }
    }

    private class AddressCache {
        private data class GeoPair(val location: Location, val address: Address)

        companion object {
            /**
             * Entries are only added, never removed, and each get scans all of them.
             */
            private val geoCache: ConcurrentLinkedQueue<GeoPair> = ConcurrentLinkedQueue<GeoPair>()
            private val lock: ReentrantReadWriteLock = ReentrantReadWriteLock()
        }

        fun put(location: Location, address: Address) {
            lock.writeLock().lock()
            geoCache.add(
                GeoPair(
                    location,
                    address
                )
            )
            lock.writeLock().unlock()
        }

        /**
         * Each call scans every entry linearly, and an empty cache gives null; a nearest entry 7 m
         * away is returned, while one 12 m away gives null.
         */
        fun get(location: Location): Address? {
            lock.readLock().lock()
            // nearest cached point, used only if it lies within 10 metres
            var nearest: GeoPair? =
                geoCache.minByOrNull { it.location.distanceTo(location) }
                    ?.takeIf { it.location.distanceTo(location) < 10 }
            val address = nearest?.address
            lock.readLock().unlock()
            return address
        }
    }
}
