package ae.mivovio.staysafe.stayathome.model.mission

import ae.mivovio.staysafe.stayathome.model.transport.HttpTransceiver
import ae.mivovio.staysafe.stayathome.model.transport.UriComposer
import ae.mivovio.staysafe.stayathome.utils.json.JsonParser
import ae.mivovio.staysafe.stayathome.utils.logcat.Log
import ae.mivovio.staysafe.stayathome.utils.mapscaches.safePut
import ae.mivovio.staysafe.stayathome.utils.time.TimeCalc

import android.util.LruCache

import java.util.EnumMap
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean

class Query3CachedFetcher {

    /** Which profile the caller wants.                                      */
    enum class SettingType { RESPONDER, PUSH, ACTIVE_MEMBERS }

    /* ------------------------------------------------------------------ */
    /*  Public singleton surface                                          */
    /* ------------------------------------------------------------------ */

    companion object {
        private const val LOG_TAG = "Query3Cache"


        /** Unregisters the change listener and drops all cached data. */
        fun shutdown() {
            IncidentChangeRegistrar.remove(
                instance.onIncidentChangeListener)

            // Clearing the flag lets the next queryIncidentData register the listener again.
            instance.isInitialised.set(false)

            /* drop every cached mission */
            instance.cache.evictAll()
        }

        /** Lazy Initialisation */
        val instance: Query3CachedFetcher by lazy { Query3CachedFetcher() }

        @JvmName("instanceOf")
        fun getInstance() = instance
    }


    /**
     * The wire name is stored separately from the constant, so renaming a constant does not change
     * what the server receives.
     */
    enum class RequestAttribute(val serverAttribute: String) {
        ShowIncidentDetails("ShowIncidentDetails"),
        ShowActiveUsersInIncident("ShowActiveUsersInIncident"),
        ShowIncidentContactPersons("ShowIncidentContactPersons"),
        ShowLastIncidentComment("ShowLastIncidentComment"),
        CalcDistance("CalcDistance"),
        IncidentId("IncidentId"),
        ShowAssets("ShowAssets"),
        AssetCategory("AssetCategory"),
        Profile("Profile");

    }

    /* ------------------------------------------------------------------ */
    /*  Request composition                                               */
    /* ------------------------------------------------------------------ */

    class RequestAttributes(incidentId: Long,
                            profile: SettingType) {

        /** Internal map of all query string elements  */
        private val attributes: Map<RequestAttribute, Any> =

            when (profile) {
                SettingType.RESPONDER            -> mutableMapOf(
                        RequestAttribute.ShowIncidentDetails to true,
                        RequestAttribute.ShowActiveUsersInIncident to true,
                        RequestAttribute.ShowIncidentContactPersons to true,
                        RequestAttribute.ShowLastIncidentComment to true,
                        RequestAttribute.CalcDistance to false,
                        RequestAttribute.IncidentId to incidentId,
                        RequestAttribute.ShowAssets to true,
                        RequestAttribute.AssetCategory to 2 )
                SettingType.PUSH                 -> mutableMapOf(
                        RequestAttribute.IncidentId to incidentId,
                        RequestAttribute.ShowLastIncidentComment to true)
                SettingType.ACTIVE_MEMBERS       -> mutableMapOf(
                    RequestAttribute.IncidentId to incidentId,
                    RequestAttribute.Profile to
                        "IncidentUsersActiveInIncident"
                )
            }


        /**
         * ACTIVE_MEMBERS is the only profile sent to the DynamicQuery3 endpoint. It carries a
         * Profile attribute instead of Show* flags.
         */
        val basePath: String = when(profile){
            SettingType.ACTIVE_MEMBERS -> "incident/DynamicQuery3/json/#org/#org"
            else ->  "incident/Query3/json/#org/#org"
        }

        internal fun toUri(): String {
            var initialUri = UriComposer().appendPath(basePath)
            // Parameters follow the map's insertion order. For example, PUSH for incident 42 adds
            // IncidentId=42 and then ShowLastIncidentComment=true.
            for((k,v) in attributes) {
                initialUri = initialUri.appendQueryParameter(k.serverAttribute,
                    v.toString())
            }
            return initialUri.toString()
        }
    }

    /* ---------- LRU storage ---------- */
    private val cache = LruCache<Long, CacheItem>(5)

    private class LockHandle

    private val lockSet = ConcurrentHashMap<Long, LockHandle>()

    /** Whether `firstInit` has registered the change listener.              */
    private val isInitialised = AtomicBoolean(false)

    /** Wrapper for the JSON response and its timestamp.                     */
    private data class CacheItem(val obj: Query3ForIncident) {

        /* one timestamp for the whole object */
        private var timeStamp: Long = TimeCalc.currMs()


        private val rawByProfile =
            EnumMap<SettingType, String?>(SettingType::class.java)

        fun raw(profile: SettingType) : String? {
            return rawByProfile[profile]
        }

        fun setRaw(profile: SettingType, data: String?)  {
            rawByProfile[profile] = data
            // There is one timestamp per incident, so storing raw text for any profile also resets
            // the age checked for all the others.
            timeStamp = TimeCalc.currMs()
        }

        val age: Long
            get() = TimeCalc.msSince(timeStamp)
    }

    /** Listener invalidating any data cached for an incident whenever
     * something within that incident changes.                              */
    private val onIncidentChangeListener = object
        : IncidentChangeRegistrar.OnIncidentChangeListener {
        override fun onIncidentChange(eventType: IncidentChangeRegistrar.Event,
                                      incidentId: Long,
                                      statusId: Int) {
            // This takes the same per-incident lock as the queries, so an invalidation cannot land
            // halfway through a fetch-and-store.
            synchronized(lockHandleFor(incidentId)) {
                invalidateForIncident(incidentId)
            }
        }
    }


    /**
     * Obtains the RAW JSON string for the provided incident using the
     * same freshness rules as [queryIncidentData].
     *
     * @param profile         one of SettingType.*
     * @param ageThresholdMs  freshness threshold (default 3 600  000 ms = 1 h)
     * @return the raw JSON text stored with the object (String) or null if
     *         nothing could be produced.
     */
    fun queryRaw(
        incidentId: Long,
        profile   : SettingType,
        ageThresholdMs  : Long = 3_600_000
    ): String? {

        /* ---------- 1. try cache fast-path ---------- */
        val cached = synchronized(lockHandleFor(incidentId)) {

            // A stale entry is removed whole, so every profile's raw text for this incident is
            // dropped, not just the requested one.
            cache[incidentId]?.let { item ->
                if (item.age <= ageThresholdMs) item                // still fresh
                else {
                    invalidateForIncident(incidentId)           // stale – wipe
                    null
                }
            }
        }

        // This read happens outside the lock. Without raw text for this profile, queryIncidentData
        // is asked to fetch it, whatever the profile.
        cached?.raw(profile)
            ?.let { return it }
        queryIncidentData(incidentId, profile, needRaw = true)
        /* ---------- 2. obtain via normal API (handles stale / missing) ---------- */
        return  cache[incidentId]?.raw(profile)
    }


    /**
     * Fetches the data associated with a given mission.
     *
     * @param incidentId - the mission in question.
     * @param profile - the mission profile to retrieve.
     * @param forceLoad - caches are wiped then the data is retrieved from
     *  the server.
     * @param needRaw - a cached object counts only with raw text for the profile.
     * @return the mission record or null if data could not be retrieved.
     */
    fun queryIncidentData(incidentId: Long,
                          profile: SettingType = SettingType.PUSH,
                          forceLoad: Boolean = false,
                          needRaw: Boolean = false)
    : Query3ForIncident? {
        firstInit()
        synchronized(lockHandleFor(incidentId)) {
            val path = mutableListOf<String>()

            // This removes the whole entry, so every profile is refetched on demand afterwards.
            if (forceLoad) {
                path.add("Force-Invalidating")
                invalidateForIncident(incidentId)
            }

            val cachedItem = cache[incidentId]

            // Only RESPONDER, or a caller needing raw text, requires stored raw text for a cache hit.
            // Otherwise any valid cached object is accepted, even if filled by another profile.
            val mustHaveRaw = needRaw || when (profile) {
                SettingType.RESPONDER-> true
                SettingType.PUSH, SettingType.ACTIVE_MEMBERS -> false
            }

            if (cachedItem?.obj?.isValid() == true &&
                !(mustHaveRaw && cachedItem.raw(profile).isNullOrEmpty())) {

                path.add("Cache-hit")
                Log.v(
                    LOG_TAG,
                    "This is the path: ${path.joinToString("->")}"
                )
                return cachedItem.obj
            }

            /* ---------- cache miss → go to server ---------- */
            var ret: Query3ForIncident? = null

            val response = HttpTransceiver().get(
                RequestAttributes(incidentId, profile).toUri()
            )

            // Only the first element of IncidentQueryResponses is read.
            val parsed = JsonParser(response.dataAsJson)
                .jsonArrayParser("IncidentQueryResponses")
                .getJson(0)

            if (response.isSuccess) {
                // The existing item is reused so raw text already stored for other profiles
                // survives, and fromJson fills the same object in place.
                val item = cachedItem ?: CacheItem(Query3ForIncident())

                ret = item.obj.fromJson(parsed)
                item.setRaw(profile, response.data)

                cache.safePut(incidentId, item)
                path.add("Cache-miss")
            } else {
                Log.w(
                    LOG_TAG,
                    "Failed to request data for mission #$incidentId " +
                            "code: ${response.httpStatus} " +
                            "message: ${response.errorDescription}"
                )
            }

            Log.v(
                LOG_TAG,
                "This is the path: ${path.joinToString("->")}"
            )
            // On failure this returns null and leaves the cache unchanged.
            return ret
        }
    }



    /* ------------------------------------------------------------------ */
    /*  Internals                                                         */
    /* ------------------------------------------------------------------ */

    private fun invalidateForIncident(incidentId: Long) {
        cache.remove(incidentId)
    }

    private fun firstInit() {
        // compareAndSet lets exactly one caller register the listener, even when several queries
        // run concurrently.
        if (isInitialised.compareAndSet(false, true)) {
            IncidentChangeRegistrar.register(
                onIncidentChangeListener)
        }
    }

    /** Retrieves the associated lock for the mission/incident ID
     * providing it.                                                        */
    private fun lockHandleFor(key: Long): LockHandle {
        // put-if-absent → ConcurrentHashMap keeps at most one per key
        lockSet.putIfAbsent(key, LockHandle())
        // Every caller for the same incident gets the instance stored by putIfAbsent, so
        // synchronized blocks on it serialise work per incident while different incidents proceed
        // in parallel.
        return lockSet[key] ?: LockHandle()   // never null
    }

}
