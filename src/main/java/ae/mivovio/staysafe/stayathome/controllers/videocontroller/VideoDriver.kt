/*
 * Runs one OpenTok video call: it fetches session credentials from the backend, connects to a
 * session, publishes the local camera and audio, and starts, stops and links a server-side archive
 * to an incident. preSetupSessionAndToken fills the credential fields, and the other calls depend
 * on them. initPublisher builds the publisher and its CameraHandler. connectToSession stores the
 * session. publish needs that stored session, and archive association needs archiveId. The
 * blocking calls wait on FuturePromise objects that SDK listener callbacks resolve, each capped at
 * REQUEST_TIMEOUT_SEC. Session and publisher errors both invoke the shared onFailure hook.
 */
package ae.mivovio.staysafe.stayathome.controllers.videocontroller

import ae.mivovio.staysafe.stayathome.model.configuration.ConfigurationStore
import ae.mivovio.staysafe.stayathome.model.storage.Prefs
import ae.mivovio.staysafe.stayathome.model.transport.HttpRetcode
import ae.mivovio.staysafe.stayathome.model.transport.HttpTransceiver
import ae.mivovio.staysafe.stayathome.model.transport.UriComposer
import ae.mivovio.staysafe.stayathome.utils.json.JsonBuilder
import ae.mivovio.staysafe.stayathome.utils.json.JsonParser
import ae.mivovio.staysafe.stayathome.utils.logcat.Log
import ae.mivovio.staysafe.stayathome.utils.threading.FuturePromise
import ae.mivovio.staysafe.stayathome.utils.threading.JobManager

import android.content.Context
import android.media.AudioManager
import android.view.View
import android.view.ViewGroup

import com.opentok.android.AudioDeviceManager
import com.opentok.android.BaseVideoRenderer
import com.opentok.android.Connection
import com.opentok.android.OpentokError
import com.opentok.android.Publisher
import com.opentok.android.PublisherKit
import com.opentok.android.Session
import com.opentok.android.Stream

import java.text.SimpleDateFormat
import java.util.Date
import java.util.HashMap
import java.util.Locale
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class VideoDriver(context: Context) {
    /**
     * Only the application context is kept, so the driver does not hold the Context passed in,
     * which may be shorter-lived.
     */
    private val context = context.applicationContext
    /**
     * Called from the session and publisher onError callbacks; shutdown replaces it with a no-op.
     */
    var onFailure : ()->Unit = {}

    companion object {
        private const val LOG_TAG = "VideoDriver"

        private const val LAST_KNOWN_ARCHIVE_PREF_KEY = "LastKnownArchive"
        private const val LAST_KNOWN_ARCHIVE_TS_PREF_KEY = "LastKnownArchiveTs"

        private const val REQUEST_TIMEOUT_SEC = 20L
    }

    /**
     * True only while a session is stored and reports a connection, and a session is stored only
     * from onConnected.
     */
    val isConnectedToSession : Boolean
    get() = session?.let { it.connection != null }?:false

    /**
     * Null before initPublisher and again once stopPublisher's main-thread cleanup has run.
     */
    val viewFinder : View?
    get() = publisher?.view

    /**
     * These four fields are filled by preSetupSessionAndToken; disconnectFromSession clears
     * sessionId, apiKey and apiSecret only when no session is held.
     */
    private var sessionId : String? = null
    private var token: String? = null
    private var apiKey: String? = null
    private var apiSecret: String? = null

    private var publisher: Publisher? = null
    private var session : Session? = null
    private var cameraHandler : CameraHandler? = null
    /**
     * Built once per driver and installed as the SDK audio device on every connectToSession call;
     * enableAudio reaches it through AudioDeviceManager.
     */
    private val customAudioDevice = CustomAudioDevice(context)

    /**
     * Returns false without touching the SDK when token is null or empty. Otherwise it builds a
     * session, registers listeners, connects with the token and blocks the calling thread for up
     * to 20 seconds on publishFuture, which the listeners resolve true on connect and false on
     * disconnect, dropped stream or error.
     */
    fun connectToSession() : Boolean {
        return token?.takeIf {it.isNotEmpty()}?.let {
            AudioDeviceManager.setAudioDevice(customAudioDevice)
                Session.Builder(context, apiKey, sessionId).build().let { session ->
                val publishFuture = FuturePromise.create<Boolean>()
                session.setSessionListener(object : Session.SessionListener {
                    override fun onConnected(session: Session) {
                        Log.v(LOG_TAG, "connection succeeds")
                        // This is the only place the session field is set, so publish and
                        // isConnectedToSession see a session only after a successful connect.
                        this@VideoDriver.session = session
                        publishFuture.resolve(true)
                        resetAudioMode()
                    }

                    override fun onDisconnected(session: Session) {
                        Log.v(LOG_TAG, "connection stopped")
                        publishFuture.resolve(false)
                        // A disconnect also resets the audio mode and clears the stored session,
                        // so isConnectedToSession turns false.
                        session.disconnect()
                        this@VideoDriver.session = null
                        resetAudioMode()
                        Log.v(LOG_TAG, "connection stopped - finished")
                    }

                    override fun onStreamReceived(session: Session, stream: Stream) {
                        Log.v(LOG_TAG, "connection stream received")
                    }

                    override fun onStreamDropped(session: Session, stream: Stream) {
                        Log.v(LOG_TAG, "Stream dropped")
                        publishFuture.resolve(false)
                    }

                    override fun onError(session: Session, opentokError: OpentokError) {
                        Log.w(LOG_TAG, "OpenTok Connect To Session error ${opentokError.message}")
                        publishFuture.resolve(false)
                        onFailure()
                    }
                })

                session.setConnectionListener(object : Session.ConnectionListener {
                    override fun onConnectionCreated(session: Session, connection: Connection) {
                        Log.w(LOG_TAG, "Connection created")
                    }

                    override fun onConnectionDestroyed(session: Session, connection: Connection) {
                        Log.w(LOG_TAG, "Connection destroyed")
                    }
                })

                Log.silent(LOG_TAG, "Connecting to session #$sessionId")
                session.connect(it)

                try {
                    // A timeout or any other exception from get yields false; the session was
                    // never stored in that case, so publish will refuse to run.
                    publishFuture.get(REQUEST_TIMEOUT_SEC, TimeUnit.SECONDS) as Boolean
                } catch (e: Exception) {
                    false
                }
            }
        } ?: false
    }

    fun setCamera(cameraId: CameraId) {
        // Does nothing before initPublisher or after stopPublisher has cleared the publisher.
        if(publisher!=null) cameraHandler?.setCamera(cameraId)
    }

    fun switchCameras() {
        if(publisher!=null) cameraHandler?.cycleCamera()
    }



    /**
     * Headers for the direct OpenTok REST calls; the partner auth value is "apiKey:apiSecret", and
     * a null field is rendered by the string template as the text "null".
     */
    private fun getSecureAttribs(contentType:String) : HashMap<String, String> {
        val attributes = HashMap<String, String>()
        attributes["X-TB-PARTNER-AUTH"] = "$apiKey:$apiSecret"
        attributes["Accept"] = "application/json"
        attributes["Content-Type"] = contentType
        return attributes
    }

    /**
     * Performs a GET on the backend with the user id and returns the raw HttpRetcode so the caller
     * judges success. On a failed request the credential fields keep whatever values they held
     * before. apiKey is read as a number and stored as text, so a missing key becomes "-1". The
     * checks afterwards only log the first empty value, in the order token, session ID, API key,
     * secret.
     */
    fun preSetupSessionAndToken(userId : Long) : HttpRetcode  {

        // Step one - ask the backend for session ID
        val uri = UriComposer()
            .appendPath("OpenTok/InitSession/json/#org/#org")
            .appendQueryParameter("userId", userId.toString())
            .build()

        return HttpTransceiver().get(uri.toString(), null, null)
        .also { httpRetcode ->
            if (httpRetcode.isSuccess) {
                JsonParser(httpRetcode.dataAsJson).also {jsonParser->
                    apiKey = jsonParser.lng("apiKey", -1).toString()
                    apiSecret = jsonParser.str("apiSecret", "")
                    jsonParser.jsonParser("session").also { sessionJson ->
                        sessionId = sessionJson.str("SessionId", "")
                        token = sessionJson.str("TokenId", "")
                    }
                }
            } else {
                Log.w(LOG_TAG, "Failed to get video session and token")
            }
            if (token.isNullOrEmpty()) {
                Log.w(LOG_TAG, "The token is invalid")
            } else if (sessionId.isNullOrEmpty()) {
                Log.w(LOG_TAG, "The session ID is invalid")
            } else if (apiKey.isNullOrEmpty()) {
                Log.w(LOG_TAG, "The API KEY is invalid")
            } else if (apiSecret.isNullOrEmpty()) {
                Log.w(LOG_TAG, "The Secret is invalid")
            }
        }
    }

    /**
     * Runs asynchronously on GlobalScope and returns at once; nothing happens if the installed
     * device is not CustomAudioDevice, e.g. before connectToSession has installed it.
     */
    fun enableAudio(enable:Boolean) {
        GlobalScope.launch {
            val atm = AudioDeviceManager.getAudioDevice()
            if (atm is CustomAudioDevice) {
                if (enable)
                    atm.startCapturer()
                else
                    atm.stopCapturer()
            }
        }
    }



    /**
     * Returns false at once when no session is stored; otherwise it returns true as soon as
     * publishing is requested, and the real outcome arrives through publishFuture: true on stream
     * creation, false on stream destruction or error. If publisher is null no listener is set and
     * the future is left for the caller's timeout.
     */
    fun publish(publishFuture: FuturePromise<Boolean>) : Boolean {
        session?.let { session ->
            // Step 2 - publish stream
            Log.v(LOG_TAG, "Publishing")

            publisher?.setPublisherListener(object: PublisherKit.PublisherListener {
                override fun onStreamCreated(publisherKit: PublisherKit, stream: Stream) {
                    Log.v(LOG_TAG, "Publisher: Stream has been created")
                    publishFuture.resolve(true)
                }

                override fun onStreamDestroyed(publisherKit: PublisherKit, stream: Stream) {
                    Log.v(LOG_TAG, "Publisher: Stream has been DESTROYED")
                    resetAudioMode()
                    publishFuture.resolve(false)
                }

                override fun onError(publisherKit: PublisherKit, opentokError: OpentokError) {
                    Log.w(LOG_TAG, "Publisher: Stream has been Error ${opentokError.message}")
                    publishFuture.resolve(false)
                    onFailure()
                }
            })

            session.publish(publisher)
            // Applied after publish so the default camera recorded by initPublisher takes effect
            // on the live publisher.
            cameraHandler?.applyRequestedCamera()
            return true
        } ?: return false
    }







    /**
     * Asks OpenTok to start a composed audio-and-video archive of the current session. On success
     * the returned id is kept in archiveId and saved to Prefs with the current time. Statuses 409,
     * 404 and 400 are passed to legitimiseErrors. Any unsuccessful result goes to
     * archiveRecoveryLogic, which returns false or throws VideoException.
     */
    fun createArchive() : Boolean {
        val url = "https://api.opentok.com/v2/partner/$apiKey/archive"



        // Form the necessary HTTP request
        val jsonObject= JsonBuilder(
            "sessionId"     to sessionId,
            "hasAudio"      to true,
            "hasVideo"      to true,
            "name"          to composeArchiveName(),
            "outputMode"    to "composed"
        )



        val result = HttpTransceiver()
        .legitimiseErrors(409, 404, 400)
        .post(url, jsonObject.toString(), getSecureAttribs("application/json"), null)



        if (result.isSuccess) {
            Log.v(LOG_TAG, "Archive ID created")
            archiveId = result.dataAsJson.optString("id")
            archiveId?.let {
                Prefs.write(context, LAST_KNOWN_ARCHIVE_PREF_KEY, it)
                Prefs.write(context, LAST_KNOWN_ARCHIVE_TS_PREF_KEY, System.currentTimeMillis())
                return true
            } ?: return false
        } else {
            return archiveRecoveryLogic(result)
        }
    }

    /**
     * Never returns true. A 409 reloads the last archive id saved by createArchive: if one exists
     * it is left in archiveId and the exception prognosis is repeating the archive, so stopArchive
     * or associateArchiveWithIncident can use it; if none exists archiveId becomes "" and false is
     * returned. 404 means a full restart, 400 a reconnection, and any other status is
     * non-recoverable.
     */
    private fun archiveRecoveryLogic(resultCode: HttpRetcode) : Boolean {
        when (resultCode.httpStatus) {
            409 -> {
                Log.w(LOG_TAG, "Creating archive fails with $resultCode")

                archiveId = Prefs.read(context, LAST_KNOWN_ARCHIVE_PREF_KEY, "")
                if (!archiveId.isNullOrEmpty())
                    throw VideoException(resultCode, VideoException.Prognosis.RECOVERABLE_BY_REPEATING_ARCHIVE)
                else {
                    archiveId = ""
                    return false
                }
            }

            404 -> {
                Log.w(LOG_TAG, "Session does not exist... Starting all over, which is very messy")
                throw VideoException(resultCode, VideoException.Prognosis.RECOVERABLE_BY_FULL_RESTART)
            }

            400 -> {
                Log.w(LOG_TAG, "Reconnect is the answer")
                throw VideoException(resultCode, VideoException.Prognosis.RECOVERABLE_BY_RECONNECTION)
            }

            else -> {
                Log.w(LOG_TAG, "Non recoverable")
                throw VideoException(resultCode, VideoException.Prognosis.NON_RECOVERABLE)
            }
        }
    }

    private fun composeArchiveName() : String =
        "ARCHIVE_${SimpleDateFormat("yyyyMMdd_HHmmss", Locale.ENGLISH).format(Date())}"

    private fun getDefaultCamera(): CameraId {
        return try {
            val configStore = ConfigurationStore.getInstance()
            // FRONT when the organisation flag is set, otherwise REAR; any exception, such as an
            // unavailable configuration store, also gives REAR.
            if (configStore.orgConfigs.flagCheck(162)) CameraId.FRONT else CameraId.REAR
        } catch (e: Exception) {
            CameraId.REAR
        }
    }

    /**
     * Null means no archive is known; "" is left after a 409 with nothing saved in Prefs; both
     * stop stopArchive from posting.
     */
    private var archiveId : String? = null

    /**
     * Always returns true. The CameraHandler registers itself as the publisher's camera listener,
     * the renderer fills its view, and the default camera is only recorded here; publish applies
     * it.
     */
    fun initPublisher(context: Context) : Boolean {
        Log.v(LOG_TAG, "Init publisher")
        publisher = Publisher.Builder(context.applicationContext).build()
        cameraHandler = CameraHandler(publisher!!)
        publisher!!.renderer.setStyle(BaseVideoRenderer.STYLE_VIDEO_SCALE,
            BaseVideoRenderer.STYLE_VIDEO_FILL)

        cameraHandler?.setRequiredCamera(getDefaultCamera())

        return true
    }

    fun publishOnAnotherThread(publishFuture: FuturePromise<Boolean>) : Boolean{
        JobManager.submit {
            if (!publish(publishFuture)) {
                // Resolving false here lets the waiting caller return at once when there is no
                // session instead of waiting out the full timeout.
                publishFuture.resolve(false)
            }
        }

        return try {
            // Blocks the caller for up to 20 seconds; a timeout or other exception is logged and
            // gives false.
            publishFuture.get(REQUEST_TIMEOUT_SEC, TimeUnit.SECONDS) as Boolean
        } catch (e: Exception) {
            Log.w(LOG_TAG, "Publish fails on $e")
            false
        }
    }

    fun resetAudioMode() {
        try {
            val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
            // Restores normal audio mode; any Throwable is swallowed so the teardown paths that
            // call this keep going.
            audioManager.mode = AudioManager.MODE_NORMAL
        } catch (_: Throwable) {}
    }

    /**
     * Unpublishes on the calling thread, but view removal and destroy are posted to the main
     * thread, where views must be changed; publisher and viewFinder stay non-null until that job
     * runs.
     */
    fun stopPublisher() {
        session?.unpublish(publisher)
        resetAudioMode()

        JobManager.runMain {
            publisher?.view?.let { (it.parent as? ViewGroup)?.removeView(it) }
            publisher?.destroy()
            publisher = null
        }
    }



    /**
     * Posts the stop request only for a non-empty archiveId, and the result is only logged;
     * archiveId is cleared whenever it was non-null, whatever the outcome.
     */
    fun stopArchive() {
        archiveId?.let {
            if (it.isNotEmpty()) {
                val url = "https://api.opentok.com/v2/partner/$apiKey/archive/$it/stop"
                val result = HttpTransceiver()
                .post(url, null, getSecureAttribs("application/json"), null)
                Log.v(LOG_TAG, "Stopping archive: $result"
                )
            }
            archiveId = null
        }
    }

    fun disconnectFromSession() {
        resetAudioMode()
        // With a session held, only the disconnect is issued and the credentials are kept for a
        // later reconnect; without one, the credentials are cleared instead. Either way the
        // session field ends as null.
        session?.let {
            it.disconnect()
        } ?: run {
            sessionId = null
            apiKey = null
            apiSecret = null
        }
        session = null
    }



    /**
     * Requires non-empty sessionId, token and archiveId and a non-negative incidentId, e.g. 0
     * passes and -1 returns false. It then posts them with the user and org ids from
     * ConfigurationStore to the backend and returns the request's success flag.
     */
    fun associateArchiveWithIncident(incidentId: Long) : Boolean {
        Log.v(LOG_TAG, "Trying to associate archive with incident $incidentId")

        // First check validity of IDs
        arrayOf(sessionId, token, archiveId).forEach {
            if (it.isNullOrEmpty()) {
                Log.v(LOG_TAG, "Session, token, archive or incident are invalid")
                return false
            }
        }
            if (incidentId<0) {
                Log.v(LOG_TAG, "Session, token, archive or incident are invalid")
                return false
            }

        val params = JsonBuilder(
            "UserId" to ConfigurationStore.getInstance().userId,
            "OrgId" to ConfigurationStore.getInstance().orgId,
            "SessionId" to sessionId,
            "TokenId" to token,
            "IncidentId" to incidentId,
            "ArchiveId" to archiveId
        )

        val success = HttpTransceiver().post(UriComposer().appendPath("OpenTok/SetArchiveToIncident/json/#org/#org").build().toString(), params.toString()).isSuccess
        if (success)
            Log.v(LOG_TAG, "Associated archive $archiveId with incident $incidentId")
        return success
    }












    fun checkSessionAndToken(): Boolean {
        // Checks only the two values connectToSession needs; apiKey and apiSecret are not checked.
        return !sessionId.isNullOrEmpty() && !token.isNullOrEmpty()
    }

    fun shutdown() {
        resetAudioMode()
        // Dropping the callback means later SDK errors no longer reach the previous owner.
        onFailure = {}
    }

    /**
     * Tracks the camera the SDK reports and an optional requested one, and keeps cycling until
     * they match. In the methods, publisher is the driver's nullable field, not the constructor
     * argument, so calls become no-ops once stopPublisher clears it.
     */
    private inner class CameraHandler(publisher:Publisher) : Publisher.CameraListener {

        private var requiredCamera : CameraId? = null
        /**
         * Starts as OTHER, so any requested camera differs from it and triggers one cycle before
         * the first onCameraChanged report.
         */
        var currentCamera = CameraId.OTHER
            private set

        fun setCamera(cameraId: CameraId) {
            requiredCamera = cameraId
            Log.d(LOG_TAG, "Setting camera. Current camera: $currentCamera required: $requiredCamera")
            if (currentCamera!=requiredCamera) publisher?.cycleCamera()
        }

        internal fun setRequiredCamera(requiredCamera : CameraId) {
            this.requiredCamera = requiredCamera
            Log.d(LOG_TAG, "Setting required camera: $requiredCamera")
        }



        internal fun applyRequestedCamera() {
            if (currentCamera!=requiredCamera) publisher?.cycleCamera()
        }

        internal fun cycleCamera() {
            // Clearing the request makes onCameraChanged accept whichever camera comes next, so a
            // manual switch moves exactly one step.
            requiredCamera = null
            publisher?.cycleCamera()
            Log.d(LOG_TAG, "Cycling camera")
        }

        init {
            publisher.setCameraListener(this)
        }


        override fun onCameraChanged(publisher: Publisher, newCameraIndex: Int) {
            // Index 0 is treated as REAR and 1 as FRONT. For example, with FRONT required and
            // index 0 reported, the camera is cycled; the next report of index 1 gives FRONT,
            // which matches, so cycling stops.
            currentCamera = when (newCameraIndex) {
                0 -> CameraId.REAR
                1 -> CameraId.FRONT
                else -> CameraId.OTHER
            }
            Log.d(LOG_TAG, "Camera changed to ${currentCamera.name}")
            requiredCamera?.takeIf { currentCamera!=it }?.let {
                Log.d(LOG_TAG, "Cycling camera: $requiredCamera<-$currentCamera")
                publisher.cycleCamera()
            }
        }

        override fun onCameraError(publisher: Publisher, opentokError: OpentokError) {
            // Only logged; camera errors do not resolve any future or call onFailure.
            Log.w(LOG_TAG, "Camera error $opentokError")
        }
    }
}
