/*
 * Keeps one geofence per incident and reports the user as on scene when a location update falls
 * within the configured radius of that incident's centre while its guard is armed. Incident change
 * events enter through OnIncidentChangeListener, whose handleStatusChange fetches the incident
 * data, sets or removes the guard, and then arms or idles it by the user's status. Location
 * updates enter through LocationListener and run checkProximity on every guard, which performs the
 * report inside the incident's own coroutine context. All of this shares incidentGuardMap, which
 * is stored as JSON in Prefs and saved after most changes. The single instance comes from
 * getInstance, and destroy unregisters both listeners.
 */
package ae.mivovio.staysafe.stayathome.model.systemstate

import ae.mivovio.staysafe.stayathome.model.configuration.ConfigurationStore
import ae.mivovio.staysafe.stayathome.model.consts.CommonConsts.OrgConfigs
import ae.mivovio.staysafe.stayathome.model.consts.CommonConsts.StatusesInServer
import ae.mivovio.staysafe.stayathome.model.location.LocationFacade
import ae.mivovio.staysafe.stayathome.model.location.LocationGuardDescriptor
import ae.mivovio.staysafe.stayathome.model.location.OnLocationListener
import ae.mivovio.staysafe.stayathome.model.mission.IncidentChangeRegistrar
import ae.mivovio.staysafe.stayathome.model.mission.IncidentStateActions
import ae.mivovio.staysafe.stayathome.model.mission.Query3CachedFetcher
import ae.mivovio.staysafe.stayathome.model.mission.Query3ForIncident
import ae.mivovio.staysafe.stayathome.model.storage.Prefs
import ae.mivovio.staysafe.stayathome.utils.json.JsonBuilder
import ae.mivovio.staysafe.stayathome.utils.json.JsonParser
import ae.mivovio.staysafe.stayathome.utils.logcat.Log
import ae.mivovio.staysafe.stayathome.utils.threading.JMCoroutines
import ae.mivovio.staysafe.stayathome.utils.time.TimeCalc

import android.content.Context
import android.location.Location

import java.lang.ref.WeakReference
import java.util.concurrent.ConcurrentHashMap

import org.json.JSONException
import org.json.JSONObject

/**
 * The constructor is private, so the companion's getInstance is the only way to build an instance.
 */
class AutoOnSceneEngine private constructor(context: Context) {

    /**
     * Only the application context is kept, and only weakly, so every use goes through the
     * nullable context getter and is skipped when it has been cleared.
     */
    private val contextRef: WeakReference<Context> = WeakReference(context.applicationContext);
    private val context: Context?
        get() {
            return contextRef.get()
        }

    private val geoListener: LocationListener
    private val onIncidentChangeListener: OnIncidentChangeListener
    internal val gpsFacade: LocationFacade

    /**
     * The key of this map is incident ID
     */
    internal val incidentGuardMap: MutableMap<Long, Request> = ConcurrentHashMap()

    /**
     * load runs before any listener is registered, so saved guards are in the map before the first
     * location or incident event can reach them.
     */
    init {
        load(context);

        onIncidentChangeListener = OnIncidentChangeListener();

        gpsFacade = LocationFacade.get(context);
        geoListener = LocationListener();
        gpsFacade.registerForLocationUpdates(geoListener);

        IncidentChangeRegistrar.register(onIncidentChangeListener);
    }

    /**
     * @param incident incident ID which you want to set a GEO guard for.<br/>
     * If called with incident ID of 0 or less, the function will do nothing.
     * @param centrePoint centre of geofence.
     */
    fun setGeoGuardForIncident(incident: Long, centrePoint: Location): AutoOnSceneEngine {
        if(incident <= 0)
            return this; //do not set an arbitrary guard for incident 0

        // A missing or non-numeric radius setting returns at once, with no guard change and no
        // save.
        var alertProximity = ConfigurationStore.getInstance().orgConfigs[OrgConfigs.RADIUS_FOR_ON_SCENE_REPORT]?.toLongOrNull()
            ?: return this

        if(alertProximity > 0) {

            // putIfAbsent returns the previous value, so null here means a new Request was just
            // inserted.
            val request = incidentGuardMap.putIfAbsent(
                incident, Request(
                    centrePoint,
                    alertProximity,
                    incident
                )
            );

            // An existing guard is updated in place, keeping its state and timeStampOfReport; a
            // new one is read back from the map, where it was just put.
            val requestUsed: Request = request?.also {
                it.location = centrePoint
                it.alertProximity = alertProximity.toFloat();
                it.incident = incident
            } ?: incidentGuardMap[incident]!!;

            // If the context is gone, the immediate check is skipped and the guard waits for the
            // next location update.
            context?.let {
                checkProximity(
                    requestUsed,
                    LocationFacade.get(it).bestLocation()
                ); //perform an immediate check with existing location data
            }

            Log.v(
                LOG_TAG,
                "Requesting GEO guard for $incident in radius $alertProximity. ${incidentGuardMap[incident]}"
            );

        }else{
            // A radius of zero or less removes any guard already set for this incident.
            removeGeoGuardForIncident(incident);
        }

        save();

        return this;
    }

    internal fun removeGeoGuardForIncident(incident: Long): AutoOnSceneEngine {
        Log.v(LOG_TAG, "Removing geo guard for incident $incident");

        incidentGuardMap.remove(incident);

        save()

        return this;
    }

    private fun load(context: Context) {
        // The stored value is parsed as JSON; when nothing usable was saved, the parser is empty
        // and the map keeps its current contents.
        var savedJson = JsonParser(
            Prefs.read(
                context,
                AUTO_ON_SCENE_ENGINE_DATA,
                ""
            )
        );

        if (!savedJson.isEmpty) {
            incidentGuardMap.clear();

            incidentGuardMap.putAll(
                savedJson.keys()
                    .map(
                        {
                            // Each key is an incident id as text; a non-numeric key becomes -1,
                            // and each value is rebuilt through Request.fromJson.
                            Pair<Long, Request>(
                                it.toLongOrNull() ?: -1,
                                Request(savedJson.jsonParser(it))
                            )
                        }
                    )
            );
        } else {
            Log.d(LOG_TAG, "No previous configuration encountered");
        }
    }

    internal fun save() {
        // Folds every entry into one JSON object keyed by incident id as text, written under the
        // same Prefs key that load reads.
        incidentGuardMap.entries.fold(
            JsonBuilder()
        ) {
                currJson, currGuard ->
            currJson.add(currGuard.key.toString(), currGuard.value.toJson()) } .apply {

            Prefs.write(context, AUTO_ON_SCENE_ENGINE_DATA, this.toString())
        }
    }

    private inner class LocationListener: OnLocationListener {
        override fun onLocation(location: Location) {
            // Every guard is checked against each new location, whatever its state; checkProximity
            // decides whether to act.
            incidentGuardMap.values.forEach {
                guard -> checkProximity(guard, location)
            }
        }

        override fun onLocationReported(location: Location) {

        }
    }

    /**
     * Distance is computed on a JMCoroutines job, then the state test and report run inside the
     * incident's context from IncidentStateActions.coroutineFor. For example, with a radius of 100
     * and an ARMED guard, a location 80 m from the centre triggers a report, and one 150 m away
     * does nothing.
     */
    internal fun checkProximity(requestForIncident: Request, aboutLocation: Location?) {
        val context = this.context;

        if (context != null) {
            if (aboutLocation != null) {
                JMCoroutines.launch {
                    // A guard without a centre point is skipped.
                    val centrePoint = requestForIncident.location ?: return@launch
                    val distanceToCentrePoint = centrePoint.distanceTo(aboutLocation)
                    Log.v(
                        LOG_TAG,
                        "Checking proximity for $requestForIncident: $distanceToCentrePoint, state=${requestForIncident.state}"
                    );

                    IncidentStateActions.coroutineFor(requestForIncident.incident).withContext {
                        if (requestForIncident.state == LocationGuardDescriptor.State.ARMED
                            && distanceToCentrePoint <= requestForIncident.alertProximity
                        ) {
                            try {
                                // A guard whose timeStampOfReport lies in the window
                                // TimeCalc.rangeSec builds from -20..0 is treated as reported too
                                // recently and is not reported again.
                                if (!TimeCalc.rangeSec(IntRange(-20, 0))
                                        .contains(requestForIncident.timeStampOfReport)
                                ) {
                                    Log.v(LOG_TAG, "Near the centre point, reporting on scene");
                                    // The state leaves ARMED before the report call, so another
                                    // check running at the same time fails the ARMED test and does
                                    // not report twice.
                                    requestForIncident.state = LocationGuardDescriptor.State.BEING_REPORTED;

                                    if (IncidentStateActions.reportStateUnsafe(
                                            context, requestForIncident.incident,
                                            120
                                        ).isSuccess
                                    ) {
                                        requestForIncident.timeStampOfReport = TimeCalc.currMs();
                                        requestForIncident.state =
                                            LocationGuardDescriptor.State.ALREADY_REPORTED;

                                        // Only a successful report is saved; a failed one returns
                                        // the guard to ARMED so that a later location can retry.
                                        save();
                                    } else
                                        requestForIncident.state = LocationGuardDescriptor.State.ARMED;
                                } else {
                                    Log.v(LOG_TAG, "Already reported too recently");
                                }
                            } catch (e: Exception) {
                                // Any exception during the report also re-arms the guard, so it is
                                // never left stuck in BEING_REPORTED.
                                requestForIncident.state = LocationGuardDescriptor.State.ARMED;
                            }
                        }
                    }


                }
            } else {
                Log.v(LOG_TAG, "Cannot check proximity from null location");
            }
        }
    }

    internal inner class OnIncidentChangeListener
        :   IncidentChangeRegistrar.OnIncidentChangeListener {

        override fun onIncidentChange(eventType: IncidentChangeRegistrar.Event,
            incidentId: Long, statusId: Int)
        {
            // The elvis return leaves the handler when the radius setting is missing; a value such
            // as "0" or "-5" fails the > 0 test and also returns.
            if(ConfigurationStore.getInstance().orgConfigs[OrgConfigs.RADIUS_FOR_ON_SCENE_REPORT]?.toFloatOrNull()
                ?: return <= 0)
                return;

            JMCoroutines.launch {
                // Events other than change and close are ignored.
                when (eventType) {
                    IncidentChangeRegistrar.Event.NATIVE_INCIDENT_CHANGE
                        -> handleStatusChange(incidentId, statusId)

                    IncidentChangeRegistrar.Event.NATIVE_INCIDENT_CLOSE
                        -> removeGeoGuardForIncident(incidentId)

                    else
                        -> { /*ignored*/ }
                }
            }
        }

        // The statusId argument is replaced by the user's own status from the fetched incident
        // data when that data exists; if the data is null, the value passed in is used.
        internal fun handleStatusChange(incidentId: Long,
                                        statusId: Int
        ) {

            Log.d(LOG_TAG, "Status change: $statusId For incident #$incidentId");

            val configs = ConfigurationStore.getInstance();
            val currentLocation = gpsFacade.bestLocation();
            var statusId = statusId;

            Query3CachedFetcher.getInstance().queryIncidentData(incidentId)
                .let { incidentData ->

                    if(incidentData != null) {
                        val myUserData = incidentData.userInIncidentFor(configs.userId)
                                ?: return;

                        statusId = myUserData.userStatus;

                        // Any of these cases removes the guard and returns before the arming step
                        // below.
                        if( statusId < 0
                            || incidentData.isClosed
                            || incidentData.isUserRemoved(myUserData.userStatus)
                            || noGo.contains(myUserData.userStatus)
                        ) {
                            //when we detect that the user no longer has a reason for being in this incident, we remove our GEO guard
                            removeGeoGuardForIncident(incidentId);

                            return
                        }

                        // A valid incident location becomes the guard's centre, stamped with the
                        // current time.
                        if (Query3ForIncident.locationIsValid(incidentData)) {
                            //setting new GEO guard automatically also performs an immediate check on proximity
                            setGeoGuardForIncident(
                                incidentId,
                                Location("Incident").apply {
                                    longitude = incidentData.longitude;
                                    latitude = incidentData.latitude;
                                    time = TimeCalc.currMs()
                                })
                        }
                    }
                }

            // Arming runs on the incident's coroutine, and it uses the location captured at the
            // start of this method.
            val incidentCoroutine = IncidentStateActions.coroutineFor(incidentId);

            incidentCoroutine.launch {
                //now that everything seems fine, let's check the new state again
                val request = incidentGuardMap[incidentId];

                // Only an IDLE guard with a status in potentialStatusesForAutoOnScene is armed.
                // For example, ON_WAY_TO_EVENT turns IDLE into ARMED; then it is checked at once,
                // or, with no known location, a readout is requested so that a later onLocation
                // performs the check.
                if (request?.state == LocationGuardDescriptor.State.IDLE
                    && potentialStatusesForAutoOnScene.contains(statusId)
                ) {
                    request.state = LocationGuardDescriptor.State.ARMED;

                    if (currentLocation != null)
                        checkProximity(request, currentLocation);
                    else
                        gpsFacade.triggerLocationReadoutWithoutSending();
                } else if (!potentialStatusesForAutoOnScene.contains(statusId)
                    && request != null
                ) {
                    // Any other status disarms the guard. Either arrival status marks it
                    // ALREADY_REPORTED, so it will not report again, and every other status sets
                    // it to IDLE.
                    request.state =
                        if (statusId == StatusesInServer.ARRIVED_TO_EVENT
                            || statusId == StatusesInServer.ARRIVED_TO_EVENT_MANUAL
                        )
                            LocationGuardDescriptor.State.ALREADY_REPORTED
                        else
                            LocationGuardDescriptor.State.IDLE
                }
            }
        }

    }

    /**
     * Extends the base guard with the incident id and the time of the last successful report.
     */
    internal class Request: LocationGuardDescriptor {

        constructor(jsonParser: JsonParser): super() {
            this.fromJson(jsonParser);
        }

        /**
         * The radius is stored as a Float by the base class.
         */
        constructor(centrePoint: Location, radius: Long, incident: Long): super(centrePoint, radius.toFloat()) {
            this.incident = incident;
        }

        override fun fromJson(jsonParser: JsonParser): LocationGuardDescriptor {
            super.fromJson(jsonParser);

            incident = jsonParser.lng("incident", -1L);

            return this;
        }

        override fun toJson(): JSONObject {
            return try {
                super.toJson()
                    .put("incident", incident)
            } catch (e: JSONException) {
                // If serialising fails, this guard is written as an empty object.
                JSONObject();
            }
        }

        /**
         * -1 means no report has been made yet.
         */
        var timeStampOfReport: Long = -1
        var incident: Long = 0;

        override fun toString(): String {
            return "Request(incident=$incident, state=$state)"
        }
    }

    companion object {
        private const val LOG_TAG = "AutoOnScene";

        private const val AUTO_ON_SCENE_ENGINE_DATA = "AutoOnSceneEngineData"

        private var instance: AutoOnSceneEngine? = null;

        /**
         * Synchronized so that callers on different threads get the same instance, created with
         * the first caller's context.
         */
        @JvmStatic
        @Synchronized
        fun getInstance(context: Context): AutoOnSceneEngine {
            return instance ?: AutoOnSceneEngine(context)
                .also { instance = it }
        }

        /**
         * Do not use this instance after calling this method!
         */
        @Synchronized
        fun destroy(autoOnSceneEngine: AutoOnSceneEngine) {
            // The map is cleared without calling save, so the guards stored in Prefs stay and are
            // loaded again by the next instance.
            if(instance != null) {
                autoOnSceneEngine.incidentGuardMap.clear()

                IncidentChangeRegistrar.remove(autoOnSceneEngine.onIncidentChangeListener)
                LocationFacade.unregisterForLocationUpdates(autoOnSceneEngine.geoListener);
            }

            instance = null
        }

        /**
         * Statuses for which an IDLE guard may be armed.
         */
        private val potentialStatusesForAutoOnScene: Set<Int> = setOf(
            StatusesInServer.ON_WAY_TO_EVENT, StatusesInServer.ON_WAY_TO_EVENT_MANUAL,
            StatusesInServer.ACKNOWLEDGE_EVENT);

        /**
         * User statuses for which handleStatusChange removes the guard.
         */
        private val noGo: Set<Int> = setOf(
            20,
            200, 201, 210, 250, 251, 252, 253, 300, 301, 310, 311
        )

    }
}
