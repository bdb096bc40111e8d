/*
 * Answers named actions coming from the JavaScript bridge, replying to each through its
 * CallbackContext. execute turns the action string into an NfActions constant and dispatches on
 * it. Some actions are only forwarded to the JsPluginRegister obtained at construction, and some
 * are handed with parsed arguments to directListener. The rest are answered here from
 * configuration, location, asset-lookup, incident and media code. Blocking work runs on JobManager
 * or JMCoroutines and answers the callback from there, while view changes go through launchUI; the
 * companion busyFlags set is shared by every instance.
 */
package ae.mivovio.staysafe.stayathome.jsbridge.plugins

import ae.mivovio.staysafe.stayathome.R
import ae.mivovio.staysafe.stayathome.controllers.videocontroller.VideoStateMachine
import ae.mivovio.staysafe.stayathome.jsbridge.CallbackContext
import ae.mivovio.staysafe.stayathome.jsbridge.JsPlugin
import ae.mivovio.staysafe.stayathome.jsbridge.plugins.dataclasses.NFPluginParser
import ae.mivovio.staysafe.stayathome.model.alert_model.AlertModel
import ae.mivovio.staysafe.stayathome.model.alert_model.AlertSoundType
import ae.mivovio.staysafe.stayathome.model.configuration.ConfigurationStore
import ae.mivovio.staysafe.stayathome.model.configuration.permresolvers.PermissionProfileResolver
import ae.mivovio.staysafe.stayathome.model.location.LocationFacade
import ae.mivovio.staysafe.stayathome.model.mission.IncidentStateActions
import ae.mivovio.staysafe.stayathome.model.mission.Query3CachedFetcher
import ae.mivovio.staysafe.stayathome.model.transport.Downloader
import ae.mivovio.staysafe.stayathome.model.transport.HttpTransceiver
import ae.mivovio.staysafe.stayathome.model.transport.UriComposer
import ae.mivovio.staysafe.stayathome.subsystems.searchableassets.model.AssetLookupDetailsItem
import ae.mivovio.staysafe.stayathome.subsystems.searchableassets.model.AssetLookupModel
import ae.mivovio.staysafe.stayathome.ui.buildingblocks.videoplayer.VideoPlayerFragment
import ae.mivovio.staysafe.stayathome.ui.screens.navigators.ScreenNames
import ae.mivovio.staysafe.stayathome.utils.callbacks.GlobalCallbackRegistrar
import ae.mivovio.staysafe.stayathome.utils.coroutines.launchUI
import ae.mivovio.staysafe.stayathome.utils.exceptions.CaughtException
import ae.mivovio.staysafe.stayathome.utils.fragments.fragManager
import ae.mivovio.staysafe.stayathome.utils.json.JsonArrayParser
import ae.mivovio.staysafe.stayathome.utils.json.JsonBuilder
import ae.mivovio.staysafe.stayathome.utils.legacy.LegacyUtils
import ae.mivovio.staysafe.stayathome.utils.legacy.UserStatusReportLogic
import ae.mivovio.staysafe.stayathome.utils.legacy.VideoJsState
import ae.mivovio.staysafe.stayathome.utils.locale.Localisation
import ae.mivovio.staysafe.stayathome.utils.logcat.Log
import ae.mivovio.staysafe.stayathome.utils.threading.JMCoroutines
import ae.mivovio.staysafe.stayathome.utils.threading.JobManager

import android.app.Activity
import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.view.View

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent

import com.google.gson.Gson

import java.util.Locale
import java.util.concurrent.ConcurrentSkipListSet

import kotlin.math.abs

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class NFPlugin(activity: Activity) : JsPlugin(activity) {

    // region [=== Main function & objects ===]
    private val callbackRegister: JsPluginRegister
    /**
     * Holds callbacks for getCurrentPosition when the blocking readout returns null, so they can
     * be answered later through the facade it is given.
     */
    private val locationListener = JsLocationListener()
    /**
     * Starts as a no-op; requestCoordinatesAround and scanBarcode receive no reply from this
     * class, so whatever replaces this lambda is what answers their callbacks.
     */
    var directListener = { _: NfActions, _: NFPluginParser.Data?, _: CallbackContext -> }

    init {
        // The `as` cast makes construction throw if the registrar returns null or a register of
        // another type.
        callbackRegister = GlobalCallbackRegistrar.getInstance().getRegister(
                "JSPlugin",
                JsPluginRegister::class.java
        ) as JsPluginRegister
    }

    /**
     * Returns false only when the action name matches no NfActions constant; every recognised
     * action returns true, even when its callback gets an error or no reply at all.
     */
    override fun execute(action: String, args: JSONArray, callbackContext: CallbackContext): Boolean {
        val activity: Activity = this.activity
        Log.v(LOG_TAG, "Action = $action")
        val argsParser = JsonArrayParser(args)

        run {
            // valueOf is exact and case-sensitive, so "CloseHostingScreen" is unresolved; run is
            // inline, so this return leaves execute itself.
            val actionId = try { NfActions.valueOf(action) } catch (e: Exception) {
                Log.e(LOG_TAG, "Unresolved: $action with params: $argsParser")
                return false
            }
            when (actionId) {
                NfActions.closeHostingScreen -> {
                    // The register is notified before the callback is acknowledged.
                    this.callbackRegister.call(action)
                    callbackContext.success()
                }
                // Forwarded only; the callback gets no reply from this branch.
                NfActions.callDispatchCenter -> this.callbackRegister.call(action)
                NfActions.switchToScreen -> this.switchToScreen(action, args, callbackContext)
                // Logged and otherwise ignored, with no reply to the callback.
                NfActions.onEvent -> doesNotServe(actionId, argsParser)
                NfActions.setUserMobility -> {
                    // A missing first argument forwards -1 as the mobility value.
                    this.callbackRegister.call(action, argsParser.getLong(0, -1))
                    callbackContext.success()
                }
                NfActions.getInstalledNavApps -> this.getInstalledNavApps(activity, callbackContext)
                NfActions.launchNavApp -> this.launchNavApps(activity, callbackContext, argsParser)
                NfActions.setIncidentUserStatus -> this.setIncidentUserStatus(activity, action, callbackContext, argsParser)

                // Always answered with an error; no sync is attempted.
                NfActions.callSync -> callbackContext.error("SYNC?! Somebody uttered a 4 letter word...Sync!")

                NfActions.callGenericNativeMenuItem -> {
                    this.callbackRegister.call(action, argsParser.getString(0, ""))
                    callbackContext.success()
                }
                // Acknowledged with success without any other effect.
                NfActions.reportParam -> callbackContext.success()
                // Passes both the raw action name and the resolved constant, since the register is
                // keyed by the string and directListener by the enum.
                NfActions.reportEvent -> this.onReportEvent(action, argsParser, actionId, args, callbackContext)
                NfActions.requestCoordinatesAround -> directListener(
                        actionId,
                        NFPluginParser.parse1st(args, NFPluginParser.LatLong::class.java),
                        callbackContext)
                // Replies with the JS-side number that VideoJsState maps the state machine's
                // current state to.
                NfActions.getVideoStatus -> callbackContext.success(VideoJsState.jsOrdinalState(VideoStateMachine.instance.currentState))
                // Always reports 0.
                NfActions.queryStatusBarSize -> callbackContext.success(0)
                NfActions.downloadFile -> this.onDownloadFile(activity, callbackContext, argsParser)
                NfActions.getUserDetails -> getUserDetails(callbackContext)
                NfActions.getCommunicationParams -> getCommunicationParameters(callbackContext)
                NfActions.getLocale -> getLocale(callbackContext)
                NfActions.getCurrentPosition -> getCurrentPosition(activity, callbackContext, argsParser)
                NfActions.getOrgConfig -> getOrgConfig(callbackContext, argsParser)
                NfActions.getObjectFormDetailsAndData -> getObjectFormDetailsAndData(callbackContext)
                NfActions.getAssetDataByAssetId -> getAssetDataByAssetId(callbackContext, argsParser)
                NfActions.associateNewIncidentWithAsset -> associateNewIncidentWithAsset(
                        callbackContext,
                        argsParser
                )
                NfActions.getIncidentDataFromApi -> getIncidentDataFromApi(callbackContext, args)
                NfActions.getGeneralConfigItem -> getGeneralConfigItem(callbackContext, argsParser)
                NfActions.playVideo -> playVideo(callbackContext, argsParser)
                NfActions.scanBarcode -> directListener(
                        actionId,
                        NFPluginParser.parse1st(args, NFPluginParser.BarcodeFormats::class.java),
                        callbackContext)
                NfActions.playSound -> playSound(callbackContext, argsParser)
            }
        }
        return true
    }
    // endregion

    // region [=== Case implementation ===]
    private fun onReportEvent(action: String, argsParser: JsonArrayParser, actionId: NfActions, argsJson: JSONArray, callbackContext: CallbackContext) {
        // The register gets the raw first argument, then directListener gets the same argument
        // parsed into ReportEventData; success is sent after both have run, whatever they do.
        this.callbackRegister.call(action, argsParser.getJsonParser(0))
        directListener(actionId, NFPluginParser.parse1st(argsJson, NFPluginParser.ReportEventData::class.java), callbackContext)
        callbackContext.success()
    }

    private fun getLocale(callbackContext: CallbackContext) {
        val data = JSONObject()
        try {
            // A JSONException is only printed, so a failure partway leaves a partial object that
            // is still sent as success.
            data.put("Locale", Localisation.languageCulture)
            data.put("UnitSystem", Localisation.getUnitSystemVerb())
            // DeviceLocale is the JVM default locale, which can differ from the app's own
            // languageCulture above.
            data.put("DeviceLocale", JSONObject().put("Country", Locale.getDefault().country).put("Language", Locale.getDefault().language))
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        callbackContext.success(data)
    }

    private fun getOrgConfig(callbackContext: CallbackContext, argsParser: JsonArrayParser) {
        // The key defaults to 0; a missing entry is answered as success with an empty string, not
        // as an error.
        callbackContext.success(ConfigurationStore.getInstance().orgConfigs.get(argsParser.getInt(0, 0)) ?: "")
    }

    private fun getCurrentPosition(context: Context, callbackContext: CallbackContext, argsParser: JsonArrayParser) {
        // Both options come from the object at index 0, with timeout defaulting to 5000 and
        // forceCurrent to true.
        val timeout = argsParser.getJsonParser(0).lng("timeout", 5000)
        val facade = LocationFacade.get(context).setForceCurrentLocation(argsParser.getJsonParser(0).bool("forceCurrent", true))
        // The request blocks for up to the timeout, so it runs as a JobManager job and the
        // callback is answered from that job.
        JobManager.submit(Runnable {
            val location = facade.blockingRequestLocation(timeout)
            if (location == null) {
                // With no fix in time, the callback is queued on locationListener and a readout is
                // triggered without sending, so the reply comes later through the listener.
                locationListener.setFacade(facade).queue(callbackContext)
                facade.triggerLocationReadoutWithoutSending()
            } else callbackContext.success(JsLocationListener.locationToJson(location, facade.isFixedLocation))
        })
    }

    private fun getCommunicationParameters(callbackContext: CallbackContext) {
        val serverDetails = ConfigurationStore.getInstance().serverDetails
        when (val uri: Uri? = serverDetails.uri) {
            // With no server URI the method returns without answering the callback.
            null -> return
            else -> {
                val serverName = serverDetails.serverName
                val data = ConfigurationStore.getInstance()
                // The defaults are copied into a new HashMap, so removing Accept-Encoding below
                // changes only the headers sent to the page.
                val headers = HashMap(HttpTransceiver.getDefaultAttributes())

                headers.remove("Accept-Encoding")

                val content = JsonBuilder()
                        .add("Region", JsonBuilder()
                                .add("NameKey", serverName)
                                .add("SchemeKey", uri.scheme)
                                .add("UrlKey", uri.authority))
                        .add("Header", headers)
                        .add("ApiPath", UriComposer(data.serverDetails).commonUrlBuilder().toString())

                callbackContext.success(content.get())
            }
        }
    }

    private fun getUserDetails(callbackContext: CallbackContext) {
        val details = ConfigurationStore.getInstance().userDetails
        // An invalid user-details object is reported as an error, not sent.
        if (details.isValid) {
            callbackContext.success(details.toJson())
        } else {
            callbackContext.error("NO USER DETAILS YET")
        }
    }

    private fun onDownloadFile(context: Context, callbackContext: CallbackContext, argsParser: JsonArrayParser) {
        try {
            // Index 0 is the URL and index 1 an optional file name, passed on as an empty string
            // when absent.
            val urlString = argsParser.getString(0, "")
            val customFileName = argsParser.getString(1, "")


            // An empty URL gets neither success nor error.
            if (urlString.isNotEmpty()) {
                val url = Uri.parse(urlString)
                val outputFile = Downloader.downloadWithService(context, url, customFileName)
                callbackContext.success(outputFile.toString())
            }
        } catch (ex: Exception) {
            Log.w(LOG_TAG, "Download Fails $ex : ${ex.message}")
            callbackContext.error("Failed to download")
        }
    }

    private fun setIncidentUserStatus(context: Context, action: String, callbackContext: CallbackContext, argsParser: JsonArrayParser) {
        // Missing arguments default to incident 0 and status 0.
        val incidentId = argsParser.getLong(0, 0)
        val incidentUserStatusId = argsParser.getInt(1, 0)

        JMCoroutines.launch {
            // The report runs inside the coroutine context that IncidentStateActions returns for
            // this incident id, and the result destructures into whether the state changed and a
            // return code.
            val process = IncidentStateActions
                    .coroutineFor(incidentId)
                    .withContext {
                        IncidentStateActions.reportStateUnsafe(context, incidentId, incidentUserStatusId)
                    }
            val (stateChanged, retCode) = process

            when {
                // A null return code is answered with a fixed "Illegal" reason before any other
                // case is checked.
                retCode == null -> callbackContext.error(JsonBuilder("Reason" to "Illegal").get())
                // Only an actual state change notifies the register and runs
                // UserStatusReportLogic; a successful report that changed nothing just returns the
                // data.
                stateChanged -> {
                    this@NFPlugin.callbackRegister.call(action, incidentId, incidentUserStatusId)
                    UserStatusReportLogic(context).onUserStatusReport(incidentId, incidentUserStatusId)
                    callbackContext.success(retCode.dataAsJson)
                }
                retCode.isSuccess -> callbackContext.success(retCode.dataAsJson)
                else -> callbackContext.error(retCode.dataAsJson)
            }
        }
    }

    private fun launchNavApps(context: Context, callbackContext: CallbackContext, argsParser: JsonArrayParser): Boolean {
        val mapAppNameString = argsParser.getString(0, "")

        if (mapAppNameString.isEmpty()) {
            callbackContext.error("No map app")
            return true
        }

        // The name must match a LegacyUtils.NavigationApp constant exactly, as listed by
        // getInstalledNavApps.
        val mapApp = LegacyUtils.NavigationApp.valueOf(mapAppNameString)
        // Missing coordinates default to Double.MAX_VALUE, so they always fail the range check
        // below and force the address path.
        val lat = argsParser.getDouble(1, Double.MAX_VALUE)
        val long = argsParser.getDouble(2, Double.MAX_VALUE)

        val lookupString = argsParser.getString(3, "")

        // An address is preferred over coordinates only if one was given and the permission
        // profile asks for it.
        val preferAddress = lookupString.isNotEmpty() && PermissionProfileResolver.preferAddressOverCoordinates()

        // E.g. lat 95 with lookup "Main St" launches by address, and lat 95 with no lookup is an
        // error. The returned Boolean (true on error, false on launch) is ignored by execute.
        if (abs(lat) > 90 || abs(long) > 180 || preferAddress) {
            if (lookupString.isEmpty()) {
                callbackContext.error("No target coordinates")
                return true
            } else {
                LegacyUtils.launchNavigationApp(mapApp, lookupString, context)
                callbackContext.success()
                return false
            }
        } else {
            LegacyUtils.launchNavigationApp(mapApp, lat, long, context)
            callbackContext.success()
            return false
        }
    }

    /**
     * Lists the navigation apps the device can use, by installed package name.
     */
    private fun getInstalledNavApps(context: Context, callbackContext: CallbackContext) {
        val list = ArrayList<NavApp>()
        // One installed package yields two entries, Maps and Navigation.
        if (LegacyUtils.isAppInstalled("com.google.android.apps.maps", context)) {
            list.add(NavApp(LegacyUtils.NavigationApp.GMAPS.name, "Google Maps"))
            list.add(NavApp(LegacyUtils.NavigationApp.GOOGLE_NAVIGATION.name, "Google Navigation"))
        }
        if (LegacyUtils.isAppInstalled("com.waze", context)) {
            list.add(NavApp(LegacyUtils.NavigationApp.WAZE.name, "Waze"))
        }
        // Other is always appended last, so the list is never empty.
        list.add(NavApp(LegacyUtils.NavigationApp.OTHER.name, "Other"))

        // Gson writes an array of objects keyed appId and appName, e.g.
        // [{"appId":"WAZE","appName":"Waze"},{"appId":"OTHER","appName":"Other"}].
        val output = Gson().toJson(list)
        callbackContext.success(output)
    }

    /**
     * The register is called before success, so the screen switch is requested before the page
     * hears back; an unrecognised screen only gets an error.
     */
    fun switchToScreen(action: String, args: JSONArray, callbackContext: CallbackContext) {
        val passedUp = SwitchToScreenArguments(args)
        val valid: Boolean = passedUp.isValid()
        if (valid) {
            this.callbackRegister.call(action, passedUp)
        } else {
            callbackContext.error("No such screen")
        }
        if (valid) {
            callbackContext.success()
        }
    }

    private fun getObjectFormDetailsAndData(callbackContext: CallbackContext) {
        Log.d(LOG_TAG, "_getObjectFormDetailsAndData_ function call")
        // Answers only for the asset currently held by the lookup model; without one the page is
        // told it is not ready.
        val assetLookup: AssetLookupModel? = AssetLookupModel.instanceRef.get()
        val data: AssetLookupDetailsItem? = assetLookup?.itemInterface?.assetData

        if (data == null) {
            // no data or asset associated
            callbackContext.error("Not ready yet")
            return
        }

        val configurations = ConfigurationStore.getInstance();
        val result = JsonBuilder()
                .add("ObjectDetails", JsonBuilder()
                        .setInvalidIntVal(null)
                        .add("ObjectID", data.assetId)
                        .add("TemplateId", if (data.templateId > 0) data.templateId else 0)
                        .add("ObjectType", 1))
                .add("ObjectData", JsonBuilder()
                        .add("Locale", Localisation.languageCulture)
                        .add("Server", configurations.serverDetails.uri?.authority)
                        .add("OrgId", configurations.getOrgId().toString())
                        .add("UserId", configurations.getUserId().toString())
                        .add("UserDetails", configurations.userDetails.toJson())
                )

        callbackContext.success(result.get())
    }

    private fun getAssetDataByAssetId(callbackContext: CallbackContext, argsParser: JsonArrayParser) {
        // The requested id defaults to -1 and must equal the loaded asset's id; a mismatch is
        // answered with an empty JSON object as the error.
        val assetId = argsParser.getInt(0, -1)
        val assetLookup: AssetLookupModel? = AssetLookupModel.instanceRef.get()
        val data: AssetLookupDetailsItem? = assetLookup?.itemInterface?.assetData

        if (data == null || data.assetId != assetId) {
            // no data or asset associated
            callbackContext.error(JSONObject())
            return
        }

        callbackContext.success(data.toJson())
    }

    private fun associateNewIncidentWithAsset(
        callbackContext: CallbackContext,
        argsParser: JsonArrayParser
    ) {
        val assetId = argsParser.getInt(0, -1)
        val incidentId = argsParser.getInt(1, -1)
        val assetLookup: AssetLookupModel? = AssetLookupModel.instanceRef.get()
        val data: AssetLookupDetailsItem? = assetLookup?.itemInterface?.assetData

        // Requires the loaded asset to match assetId and a non-negative incident id, e.g.
        // incidentId -1 from a missing argument is rejected.
        if (data == null || data.assetId != assetId || incidentId < 0) {
            // no data or asset associated
            callbackContext.error(JSONObject())
            return
        }

        // The association runs as a JobManager job; failure is signalled by throwing, so the
        // OnDone handler below is the one place that replies.
        JobManager.submit(
            Runnable {
                val retCode =
                    assetLookup?.itemInterface?.associateWithIncidentId(incidentId, data)
                if (retCode == null || !retCode.isSuccess) {
                    // A null return code is wrapped as a NullPointerException, so OnDone always
                    // receives a throwable on failure.
                    throw CaughtException(retCode?.exception ?: NullPointerException())
                }
            },
            "associateNewIncidentWithAsset",
            JobManager.OnDone {
                if (it != null) {
                    // Any throwable becomes an error carrying its message, or "N/A" when it has
                    // none.
                    callbackContext.error(it.message ?: "N/A")
                    return@OnDone
                }
                callbackContext.success()
            })
    }

    private fun getIncidentDataFromApi(callbackContext: CallbackContext, argsParser: JSONArray) {

        // The id is read as a string and parsed, so 123 and "123" both work while "abc" or a
        // missing value gives null.
        val incidentId = argsParser.optString(0, "").toLongOrNull()

        if (incidentId == null) {
            callbackContext.error("Incident ID = null")
            return
        }

        // With fullMessage true the query is made with an extra -1 argument; otherwise the
        // two-argument form is used.
        val fullMessage = argsParser.optBoolean(1, false)

        launchUI {
            val data = when {
                // Each query runs on JMCoroutines off the UI coroutine, and the callback is
                // answered after it returns.
                fullMessage -> JMCoroutines.withContext {
                    Query3CachedFetcher.instance
                        .queryRaw(incidentId, Query3CachedFetcher.SettingType.RESPONDER, -1)
                }
                else -> JMCoroutines.withContext {
                    Query3CachedFetcher.instance.queryRaw(
                        incidentId,
                        Query3CachedFetcher.SettingType.RESPONDER
                    )
                }
            }
            when {
                // Null or blank output is an error, with an empty string sent for null.
                data.isNullOrBlank() -> callbackContext.error(data ?: "")
                else -> callbackContext.success(data)
            }
        }
    }

    private fun getGeneralConfigItem(callbackContext: CallbackContext, argsParser: JsonArrayParser) {
        // A missing key falls back to "--NONE--" for the lookup.
        val key = argsParser.getString(0, "--NONE--")
        // An empty stored value is treated as absent, so both missing and empty values give
        // "Invalid value".
        val value = ConfigurationStore.getInstance().generalCfg.get(key)?.ifEmpty { null }
        when (value) {
            null -> callbackContext.error("Invalid value")
            else -> callbackContext.success(value)
        }
    }

    private fun playVideo(callbackContext: CallbackContext, argsParser: JsonArrayParser) {
        val videoPath = argsParser.getString(0, "")

        // busyFlags.add returns false when the flag is already present, so only one player opens
        // at a time; a second request, or an empty path, gets no reply.
        if (videoPath.isNotEmpty() && busyFlags.add("VideoPlayer")) {
            val video = VideoPlayerFragment()
            // The callback is answered only when the player fragment is destroyed, which also
            // releases the flag and hides the overlay.
            video.lifecycle.addObserver(object: LifecycleObserver {
                @Suppress("unused")
                @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
                fun onDestroyed() {
                    callbackContext.success()
                    busyFlags.remove("VideoPlayer")
                    activity.findViewById<View>(R.id.overlayLayout).visibility = View.GONE
                }
            })

            launchUI {
                val screen = ScreenNames.FULL_SCREEN_VIDEO.name

                // The path is passed in the fragment's arguments under "VideoPath".
                video.arguments = Bundle()
                video.arguments?.putString("VideoPath", videoPath)

                // The overlay is shown before the fragment is added into it, and the transaction
                // is placed on the back stack under the screen name.
                val view: View = activity.findViewById<View>(R.id.overlayLayout)

                view.visibility = View.VISIBLE
                activity.fragManager.beginTransaction()
                        .add(R.id.overlayLayout, video, screen)
                        .addToBackStack(screen)
                        .commit()
            }
        }
    }

    private fun playSound(callbackContext: CallbackContext, argsParser: JsonArrayParser) {
        val soundId = argsParser.getString(0, "")

        // "error" in any case picks the priority sound; every other id, including empty, plays the
        // normal message sound.
        val sound = when (soundId.toUpperCase(Locale.getDefault())) {
            "ERROR" -> AlertSoundType.NEW_MESSAGE_P1
            else -> AlertSoundType.NEW_MESSAGE
        }

        AlertModel.getInstance().ding(sound)
        callbackContext.success()
    }
    // endregion

    // region [=== Helpers ===]
    private fun doesNotServe(action: NfActions, argsParser: JsonArrayParser) {
        Log.e(LOG_TAG, "Does not serve: $action with params: $argsParser")
    }
    // endregion

    // region [=== Inner classes ===]
    enum class NfActions {
        /**
         * Constant names are matched exactly against incoming action strings by valueOf, so
         * renaming one changes the bridge's public action names.
         */
        callDispatchCenter, closeHostingScreen,
        downloadFile,
        callGenericNativeMenuItem,
        callSync, getCommunicationParams, getCurrentPosition,
        getInstalledNavApps, getLocale, getOrgConfig, getUserDetails,
        getVideoStatus, queryStatusBarSize, launchNavApp, onEvent,
        reportEvent, requestCoordinatesAround, reportParam,
        setIncidentUserStatus, setUserMobility, switchToScreen,
        getObjectFormDetailsAndData, associateNewIncidentWithAsset, getAssetDataByAssetId,
        getIncidentDataFromApi, getGeneralConfigItem, playVideo, scanBarcode, playSound
    }

    /**
     * Parses switchToScreen arguments: screen name at index 0, incident id at index 1 (read only
     * for responder), post-action at index 2.
     */
    class SwitchToScreenArguments(args: JSONArray) {
        val toScreen: ScreenNames?
        var incidentId: Long = -1
        /**
         * This initializer runs before init, so postAction is set whether or not the screen name
         * is recognised.
         */
        var postAction: String = args.optString(2, "")

        init {
            // optString returns an empty string for a missing entry, which maps to null below.
            val screenString: String? = args.optString(0)
            Log.d(LOG_TAG, "-> Switching to $screenString")

            // Names are matched case-insensitively, e.g. "Map" gives INCIDENTS_MAP; anything
            // unknown leaves toScreen null.
            toScreen = when {
                screenString.isNullOrEmpty() -> null
                screenString.equals("dashboard", true) -> ScreenNames.DASHBOARD
                screenString.equals("reporter", true) -> ScreenNames.REPORTER
                screenString.equals("messages", true) -> ScreenNames.MESSAGES
                screenString.equals("update", true) -> ScreenNames.UPDATE
                screenString.equals("incidents", true) -> ScreenNames.INCIDENTS
                screenString.equals("responder", true) -> {
                    // Stays -1 when the responder screen has no incident id.
                    incidentId = args.optLong(1, -1)
                    ScreenNames.RESPONDER
                }
                screenString.equals("map", true) -> ScreenNames.INCIDENTS_MAP
                else -> null
            }
        }

        /**
         * Only a resolved screen counts, so switchToScreen forwards nothing for an unknown name.
         */
        fun isValid(): Boolean {
            return toScreen != null
        }
    }

    /**
     * Gson serialises this by its property names, which form the keys the page reads.
     */
    data class NavApp(val appId: String, val appName: String)
    // endregion

    companion object {
        private const val LOG_TAG = "NFPlugin"

        /**
         * Held in the companion, so the flags are shared by every plugin instance; add and remove
         * on this concurrent set act as a try-acquire and release for the video player.
         */
        private val busyFlags = ConcurrentSkipListSet<String>()
    }

}
