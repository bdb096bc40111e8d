package ae.mivovio.staysafe.stayathome.model.configuration

import ae.mivovio.staysafe.stayathome.model.configuration.datastructs.CodeTableData
import ae.mivovio.staysafe.stayathome.model.configuration.datastructs.DynamicStatuses
import ae.mivovio.staysafe.stayathome.model.configuration.datastructs.GeneralData
import ae.mivovio.staysafe.stayathome.model.configuration.datastructs.LocationPolicyData
import ae.mivovio.staysafe.stayathome.model.configuration.datastructs.OrgConfigData
import ae.mivovio.staysafe.stayathome.model.configuration.datastructs.Permissions
import ae.mivovio.staysafe.stayathome.model.configuration.datastructs.ServerDetails
import ae.mivovio.staysafe.stayathome.model.configuration.datastructs.UserDetails
import ae.mivovio.staysafe.stayathome.model.debug.DebugUtils
import ae.mivovio.staysafe.stayathome.model.storage.FileStorage
import ae.mivovio.staysafe.stayathome.model.storage.Prefs
import ae.mivovio.staysafe.stayathome.utils.callbacks.GlobalCallbackRegistrar
import ae.mivovio.staysafe.stayathome.utils.callbacks.RunnableRegistrar
import ae.mivovio.staysafe.stayathome.utils.json.JsonParser
import ae.mivovio.staysafe.stayathome.utils.logcat.Log
import ae.mivovio.staysafe.stayathome.utils.threading.JobManager
import ae.mivovio.staysafe.stayathome.utils.time.TimeCalc

import android.content.Context

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import java.util.concurrent.CountDownLatch
import java.util.concurrent.locks.ReentrantReadWriteLock

import kotlinx.coroutines.CompletableDeferred

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/** Configuration store */
@Suppress("MemberVisibilityCanBePrivate")
class ConfigurationStore private constructor() {
	/** Registrar of the configuration change events */
	val registrar = GlobalCallbackRegistrar.getInstance().getRegister(
		CONFIG_CHANGE_REGISTRAR,
		RunnableRegistrar::class.java
	) as RunnableRegistrar

	/** List of organizations configurations entries */
	var orgConfigs = OrgConfigData()

	/** Mobility zones */
	var mobilityCtd = CodeTableData()
		private set

	/** General config */
	var generalCfg = GeneralData()

	/** User details */
	var userDetails = UserDetails()

	/** Dynamic statuses */
	var dynamicStatusesData: DynamicStatuses? = null
		private set

	/** Location policy data */
	private var locationPolicyData: LocationPolicyData? = null

	/** Configuration server details */
	private var storedServerDetails: ServerDetails? = null

	/** R/W lock for update */
	private val readWriteLock = ReentrantReadWriteLock()

	/** Latch until config is ready */
	private var configReadyLatch = CountDownLatch(1)

	/** Live data Items, initialized only when UI things are needed */
	val liveData: LiveDataItems by lazy {
		LiveDataItems(MutableLiveData(), MutableLiveData(), MutableLiveData())
	}

	/** Copy of the configuration: user id, org ids */
	data class UserAndOrg(
		/** User id */
		val userId: Long,

		/** Org id */
		val orgId: Long
	)

	val readyPromise: CompletableDeferred<Boolean> = CompletableDeferred()

	/** Call if the configuration is ready, notify anyone that wait */
	private fun checkConfigReady() {
		if (cfgValid) {
			configReadyLatch.countDown()
			readyPromise.complete(true)
		}
	}

	/** Set new organization configs */
	fun setOrgConfigs(context: Context, orgConfigs: OrgConfigData, andStore: Boolean): ConfigurationStore {
		var callEvent: Boolean

		// The helpers storeJsonArray and storeJson lock this same write lock again; that works
		// only because ReentrantReadWriteLock lets the holding thread re-enter.
		readWriteLock.writeLock().lock()
		if (orgConfigs.isValid) {
			this.orgConfigs = orgConfigs
			callEvent = true
			if (andStore) {
				storeJsonArray(context, ORG_CONFIGS_STORAGE, orgConfigs.toJson())
			}
		} else {
			callEvent = false
		}
		readWriteLock.writeLock().unlock()

		// Every setter for a part of cfgValid (org, general, user) calls this. The latch opens and
		// the promise completes only once all three are valid; later calls do nothing more,
		// because countDown stops at zero and complete() on a finished deferred returns false.
		checkConfigReady()
		// Call registered events
		if (callEvent) {
			registrar.call(ORG_CONFIGS_UPDATED_EVENT)
			(liveData.orgConfigs as MutableLiveData<OrgConfigData>).postValue(orgConfigs)
		}

		return this
	}

	/** Set new mobility CTD */
	fun setMobilityCtd(context: Context, mobilityCtd: CodeTableData?, andStore: Boolean): ConfigurationStore {

		readWriteLock.writeLock().lock()
		if (mobilityCtd != null && mobilityCtd.isValid()) {
			this.mobilityCtd = mobilityCtd
			if (andStore) {
				storeJsonArray(context, MOBILITY_STORAGE, mobilityCtd.toJson())
			}
		}
		readWriteLock.writeLock().unlock()

		// No ready check and no event are issued here, because cfgValid does not depend on
		// mobility data.
		return this
	}

	/** Set new general config */
	fun setGeneralCfg(context: Context, generalCfg: GeneralData?, andStore: Boolean): ConfigurationStore {

		readWriteLock.writeLock().lock()
		if (generalCfg != null && generalCfg.isValid()) {
			this.generalCfg = generalCfg
			if (andStore) {
				storeJsonArray(context, GENERAL_STORAGE, generalCfg.toJson())
			}
		}
		readWriteLock.writeLock().unlock()

		checkConfigReady()

		return this
	}

	/** Set new user config */
	fun setUserDetails(context: Context, userDetails: UserDetails?, andStore: Boolean): ConfigurationStore {

		if (userDetails != null && userDetails.isValid) {
			synchronized(this) { this.userDetails = userDetails }
			// Only the assignment happens on the caller's thread; storing, the ready check and the
			// event run later on a JobManager job. The job reads this.userDetails again, so a
			// later call or wipeOut's invalidate() can change what gets stored and whether the
			// event fires.
			JobManager.submit(Runnable {
				readWriteLock.writeLock().lock()

				if (this.userDetails.isValid && andStore) {
					FileStorage(context).writeJson(USER_DETAILS_STORAGE, this.userDetails.toJson()) {
						e -> Log.w(LOG_TAG, "Write User Details error: $e")
					}
					// Write backup
					val jsonStr = userDetails.toJson().toString()
					Prefs.write(context, USER_DETAILS_STORAGE_BAK, jsonStr)
				}

				readWriteLock.writeLock().unlock()

				checkConfigReady()

				// Trigger the event only when the user is valid
				if (this.userDetails.isValid) {
					registrar.call(USER_DETAILS_CHANGED_EVENT)
					(liveData.userDetails as MutableLiveData<UserDetails>).postValue(userDetails)
				}
			})
		}

		return this
	}

	fun setGpsPolicyData(
		context: Context,
		locationPolicyData: LocationPolicyData?,
		andStore: Boolean
	): ConfigurationStore {

		var callEvent = false
		readWriteLock.writeLock().lock()
		if (locationPolicyData != null && locationPolicyData.isValid) {
			this.locationPolicyData = locationPolicyData
			callEvent = true
			if (andStore) {
				storeJsonArray(
					context,
					GPS_POLICY_STORAGE,
					locationPolicyData.toJson()
				)
			}
		}

		readWriteLock.writeLock().unlock()

		// Call registered events
		if (callEvent) {
			// As with other setters, events fire only after the write lock is released, so
			// handlers on other threads that read the store are not blocked by it.
			registrar.call(GPS_POLICY_CONFIGS_CHANGED_EVENT)
		}
		return this
	}

	/**
	 * Sets the DynamicStatuses configurations data
	 *
	 * @param   context The context to use for accessing storage
	 * @param   dynamicStatusesData The new DynamicStatuses configurations data
	 * @param   andStore Whether to store the data or not
	 */
	fun setDynamicStatusesData(
		context: Context,
		dynamicStatusesData: DynamicStatuses?,
		andStore: Boolean
	) {
		var shouldSendBroadcast = false
		readWriteLock.writeLock().lock()
		if (dynamicStatusesData != null && dynamicStatusesData.isValid()) {

			// Assign the new data object to the DynamicStatuses configurations store.
			this.dynamicStatusesData = dynamicStatusesData
			shouldSendBroadcast = true

			if (andStore) {
				storeJson(
					context,
					DYNAMIC_STATUSES_STORAGE_KEY,
					dynamicStatusesData.toJson()
				)
			}
		}
		readWriteLock.writeLock().unlock()

		// Call registered events only if the configurations have been modified.
		if (shouldSendBroadcast) {
			registrar.call(DYNAMIC_STATUSES_CHANGED_EVENT)
			(liveData.dynamicState as MutableLiveData<DynamicStatuses>).postValue(dynamicStatusesData)
		}
	}

	/** Get current organization id */
	fun getOrgId(): Long {
		readWriteLock.readLock().lock()
		// -1 means no valid user is loaded, and getUserId uses the same value.
		val result = if (userDetails.isValid) userDetails.orgId else -1L
		readWriteLock.readLock().unlock()
		return result
	}

	val orgId: Long
		@JvmName("orgIdProperty") get() = getOrgId()

	val userId: Long
		@JvmName("userIdProperty") get() = getUserId()

	/** Get current user id */
	fun getUserId(): Long {
		readWriteLock.readLock().lock()
		val result = if (userDetails.isValid) userDetails.userId else -1L
		readWriteLock.readLock().unlock()
		return result
	}

	/**
	 * Stores the JSON array in the filesystem
	 *
	 * @param context The context to use for accessing storage
	 * @param fileName The filename of the JSON file
	 * @param jsonArray The jsonArray which will be stored in the filesystem
	 */
	private fun storeJsonArray(context: Context, fileName: String, jsonArray: JSONArray) {
		readWriteLock.writeLock().lock()

		val jsonObj = JSONObject()
		try {
			jsonObj.put(STORAGE_TIME_STAMP_FIELD, TimeCalc.currMs())
			jsonObj.put(STORAGE_DATA_FIELD, jsonArray)
		} catch (ignore: JSONException) { }
		FileStorage(context).writeJson(fileName, jsonObj)

		readWriteLock.writeLock().unlock()
	}

	/**
	 * Stores the data in the filesystem
	 *
	 * @param context The context to use for accessing storage
	 * @param fileName The filename of the JSON file
	 * @param jsonObject The JSONObject  which will be stored in the filesystem
	 */
	private fun storeJson(context: Context, fileName: String, jsonObject: JSONObject) {
		readWriteLock.writeLock().lock()
		val jsonObj = JSONObject()
		try {
			jsonObj.put(STORAGE_TIME_STAMP_FIELD, TimeCalc.currMs())
			jsonObj.put(STORAGE_DATA_FIELD, jsonObject)
		} catch (ignore: JSONException) {
		}
		FileStorage(context).writeJson(fileName, jsonObj)
		readWriteLock.writeLock().unlock()
	}

	/**
	 * Reads the stored configurations from the given file
	 *
	 * @param   context The current Context
	 * @param   fileName The filename of the JSON file
	 *
	 * @return  the stored JSONArray data or {@code null} if the file does not exist.
	 */
	private fun restoreJsonArray(context: Context, fileName: String, ifNewerThan: Long): JSONArray? {
		readWriteLock.readLock().lock()

		// Initialize local variables.
		var validCfg = false
		var result: JSONArray? = null
		var jsonParser: JsonParser? = null

		// Read the json file from the storage.
		var cachesJsonObj = FileStorage(context).readJson(fileName)
		if (cachesJsonObj != null && cachesJsonObj.length() != 0) {
			// Check if the configurations are still valid.
			jsonParser = JsonParser(cachesJsonObj)
			val confTimeStamp =
				jsonParser.lng(STORAGE_TIME_STAMP_FIELD, TimeCalc.currMs())
			validCfg = confTimeStamp >= ifNewerThan
		}

		// Unlock and return the resolved result.
		readWriteLock.readLock().unlock()
		if (validCfg) {
			// jsonParser is never null here, because validCfg becomes true only in the branch that
			// creates it.
			result = jsonParser!!.jsonArray(STORAGE_DATA_FIELD)
		}
		return result
	}

	private fun restoreJson(context: Context, fileName: String, ifNewerThan: Long): JSONObject? {
		readWriteLock.readLock().lock()

		// Initialize local variables.
		var validCfg = false
		var result: JSONObject? = null
		var jsonParser: JsonParser? = null

		// Read the json file from the storage.
		val cachesJsonObj = FileStorage(context).readJson(fileName)
		if (cachesJsonObj != null && cachesJsonObj.length() != 0) {
			// Check if the configurations are still valid.
			jsonParser = JsonParser(cachesJsonObj)
			val confTimeStamp =
				jsonParser.lng(STORAGE_TIME_STAMP_FIELD, TimeCalc.currMs())
			validCfg = confTimeStamp >= ifNewerThan
		}

		// Unlock and return the resolved result.
		readWriteLock.readLock().unlock()
		if (validCfg) {
			// Same rule as restoreJsonArray: validCfg is true only after jsonParser has been
			// created.
			result = jsonParser!!.json(STORAGE_DATA_FIELD)
		}
		return result
	}

	/**
	 * Load all configurations from the storage. Never clears the current configuration.
	 */
	private fun initAndRestore(context: Context, onlyIfMissing: Boolean = true): ConfigurationStore {
		// User details
		if (!userDetails.isValid || !onlyIfMissing) {
			val storage = FileStorage(context)
			val jsonObj = storage.readJson(USER_DETAILS_STORAGE)
			val user = UserDetails().fromJson(jsonObj)
			if (!user.isValid) {
				// Try at least backup storage
				val jsonStr = Prefs.read(context, USER_DETAILS_STORAGE_BAK, "")
				// An empty backup string is used when the Prefs key is missing, and the user then
				// stays invalid.
				user.fromJson(JsonParser(jsonStr).jsonObject)

				if (user.isValid) {
					Log.w(LOG_TAG,
						"User details recovered from backup. Storage may be corrupted!")
				}
			}

			if (user.isValid) {
				Log.v(LOG_TAG, "User details is valid")
				setUserDetails(context, user, false)
			} else {
				Log.v(LOG_TAG, "User details is NOT VALID. Probably not logged in")
				return this
			}
		}
		// Org Configs
		if (!orgConfigs.isValid || !onlyIfMissing) {
			val storedArray = restoreJsonArray(context,
				ORG_CONFIGS_STORAGE, 0L)
			if (storedArray != null) {
				// Org configs are applied only when a stored array exists. The sections below pass
				// the raw result, which may be null, straight to fromJson.
				setOrgConfigs(context, OrgConfigData(storedArray), false)
			}
		}
		// Mobility
		if (!mobilityCtd.isValid() || !onlyIfMissing) {
			val storedArray = restoreJsonArray(context,
				MOBILITY_STORAGE, 0L)
			setMobilityCtd(context, CodeTableData().fromJson(storedArray), false)
		}
		// General
		if (!generalCfg.isValid() || !onlyIfMissing) {
			val storedArray = restoreJsonArray(context,
				GENERAL_STORAGE, 0L)
			setGeneralCfg(context, GeneralData().fromJson(storedArray), false)
		}
		// Server details
		if (storedServerDetails == null || storedServerDetails?.isValid != true || !onlyIfMissing) {
			val json = Prefs.read(context, SERVER_DETAILS_KEY, "{}")
			val serverConfig =
				ServerDetails().fromJson(JsonParser(json))
			// This companion call goes through getInstance(). restoreAndGet has already set inst
			// to this store, so the details land here and not on a throwaway instance.
			setServerDetails(context, serverConfig, false)
		}
		// GPS policy
		if (locationPolicyData?.isValid != true || !onlyIfMissing) {
			val locationPolicyConfig =
				LocationPolicyData().fromJson(
					restoreJsonArray(
						context,
						GPS_POLICY_STORAGE,
						ifNewerThan = 0
					),
					false
				)
			setGpsPolicyData(
				context,
				locationPolicyConfig,
				andStore = false
			)
		}
		// Dynamic statuses
		if (dynamicStatusesData?.isValid() != true || !onlyIfMissing) {
			val dynamicStatusesConfig = DynamicStatuses()
				.fromJson(JsonParser(restoreJson(context, DYNAMIC_STATUSES_STORAGE_KEY, 0)))
			setDynamicStatusesData(context, dynamicStatusesConfig, false)
		}
		return this
	}

	/** Get string server address */
	fun getServerAuthority(): String {
		readWriteLock.readLock().lock()
		// An invalid or missing server gives an empty string, never null.
		val authority = storedServerDetails?.takeIf { it.isValid }?.uri?.authority
		readWriteLock.readLock().unlock()
		return authority ?: ""
	}

	fun getServerUrl(): String {
		readWriteLock.readLock().lock()
		val authority = storedServerDetails?.takeIf { it.isValid }?.uri?.toString()
		readWriteLock.readLock().unlock()
		return authority ?: ""
	}

	val serverDetails: ServerDetails
		@JvmName("serverDetailsProperty") get() = getServerDetails()

	/** Get server details */
	fun getServerDetails(): ServerDetails {

		// Lock for read
		readWriteLock.readLock().lock()
		// With no server details set, a new default ServerDetails is returned, not null.
		val server = storedServerDetails ?: ServerDetails()
		readWriteLock.readLock().unlock()

		return server
	}

	/** Get location policy */
	fun getLocationPolicy(): LocationPolicyData {
		readWriteLock.readLock().lock()
		// With no policy set, a new default LocationPolicyData is returned, not null.
		val result: LocationPolicyData = locationPolicyData ?: LocationPolicyData()
		readWriteLock.readLock().unlock()
		return result
	}

	/** Returns true if the configuration is valid for use */
	val cfgValid: Boolean
		get() {
		// This is read without the lock, and mobility, server, location policy and dynamic
		// statuses do not count toward it.
		return userDetails.isValid && generalCfg.isValid() && orgConfigs.isValid
	}

	/**
	 * Await for the configuration to be done, or return immediately if it is ready
	 * @return true if the organization configuration is valid, false otherwise
	 */
	fun awaitConfiguration(): Boolean {
		try {
			// Blocks until checkConfigReady or wipeOut counts the latch down. An interrupt ends
			// the wait early without any error.
			configReadyLatch.await()
		} catch (ignore: InterruptedException) { }

		// This reports only org config validity, not the full cfgValid check.
		return orgConfigs.isValid
	}

	/** Get read-only permissions */
	val permissions: Permissions
	get() = userDetails.permissions

	/** Get user id and org id */
	fun userIdAndOrgId() =
		UserAndOrg(userId = getUserId(), orgId = getOrgId())

	/** Live data items */
	data class LiveDataItems(
		val orgConfigs: LiveData<OrgConfigData>,
		val userDetails: LiveData<UserDetails>,
		val dynamicState: LiveData<DynamicStatuses>,
	)

	companion object {
		/** Log tag for installation */
		private const val LOG_TAG = "ConfigStore"

		/** Event is issued when user details are changed */
		const val USER_DETAILS_CHANGED_EVENT = "UserDetailsChangedEvent"

		/** Event is issued when organizational configuration are changed */
		const val ORG_CONFIGS_UPDATED_EVENT = "OrgConfigUpdatedEvent"

		/** Event is issued when gps policy configuration are changed */
		const val GPS_POLICY_CONFIGS_CHANGED_EVENT = "GpsPolicyConfigsChanged"

		/** Event is issued when dynamic statuses are changed */
		const val DYNAMIC_STATUSES_CHANGED_EVENT = "DynamicStatusesChanged"

		private const val CONFIG_CHANGE_REGISTRAR = "ConfigChangeRegistrar"

		// Each stored file wraps its payload as {TimeStamp, Data}; restoreJsonArray and
		// restoreJson compare TimeStamp against ifNewerThan.
		private const val STORAGE_TIME_STAMP_FIELD = "TimeStamp"

		private const val STORAGE_DATA_FIELD = "Data"

		const val GPS_POLICY_STORAGE = "GpsPolicyStorage"

		private const val ORG_CONFIGS_STORAGE = "OrgConfigsStorage"

		private const val MOBILITY_STORAGE = "MobilityStorage"

		private const val GENERAL_STORAGE = "GeneralStorage"

		private const val USER_DETAILS_STORAGE = "UserDetailsStorage"

		private const val USER_DETAILS_STORAGE_BAK = "UserDetailsStorageBak"

		/** Key to serever details */
		private const val SERVER_DETAILS_KEY = "ConfigServerDetails"

		/** The storage of the DynamicStatuses configurations */
		private const val DYNAMIC_STATUSES_STORAGE_KEY = "DynamicStatusesStorage"

		/** Instance (do not touch if initialized) */
		private var inst: ConfigurationStore? = null

		val instance: ConfigurationStore
			@JvmName("instanceProperty") get() = getInstance()

		/** Get singleton */
		@Synchronized
		fun getInstance(): ConfigurationStore {
			var result = inst
			if (result == null) {
				result = ConfigurationStore()
				// The new instance is never stored in inst, so every call before restoreAndGet
				// returns a separate empty store. The stack trace shows which caller did this.
				Log.w(LOG_TAG, "Use of dummy configuration instance!\n"
				+ DebugUtils.stackTrace())
			}
			return result
		}

		/**
		 * Restore all potentially missing configurations
		 * @return store instance
		 */
		@Synchronized
		fun restoreAndGet(context: Context?): ConfigurationStore {
			var store = inst
			if (store == null) {
				store = ConfigurationStore()
				// inst is set before initAndRestore runs so that code reached from the restore,
				// such as setServerDetails, finds this store.
				inst = store
			}

			// Become valid after restore
			context?.let {
				store.initAndRestore(it)
			}

			return store
		}

		/**
		 * Reset to invalid state.
		 */
		@Synchronized
		fun wipeOut(context: Context) {
			val conf = inst

			if (conf != null) {
				// inst is cleared first, so later getInstance calls get a fresh empty store and
				// restoreAndGet builds a new one. Holders of the old reference keep it.
				inst = null
				Log.d(LOG_TAG, "Wiping out config")

				// Maintain atomicity of the configuration here so it won't disapear
				conf.readWriteLock.writeLock().lock()

				val storage = FileStorage(context)
				for (fileName in listOf(ORG_CONFIGS_STORAGE, MOBILITY_STORAGE, GENERAL_STORAGE,
					GPS_POLICY_STORAGE, DYNAMIC_STATUSES_STORAGE_KEY,
					USER_DETAILS_STORAGE)) {
					try { storage.delete(fileName) }
					catch (e: Exception) {
						Log.v(LOG_TAG, "Failed to delete $fileName because $e")
					}
				}

				Prefs.clean(context, USER_DETAILS_STORAGE_BAK)
				Prefs.clean(context, SERVER_DETAILS_KEY)
				conf.storedServerDetails = null

				// Disarm most vulnerable things so people won't display it
				conf.userDetails.invalidate()
				// This releases every thread blocked in awaitConfiguration and completes
				// readyPromise with false, so waiters are not left hanging after logout.
				conf.configReadyLatch.countDown()
				conf.readyPromise.complete(false)
				conf.readWriteLock.writeLock().unlock()

			}
		}

		/** Check if configuration is valid */
		val isValid: Boolean
		get() {
			return inst?.cfgValid ?: false
		}

		/**
		 * Save the server details
		 * @param context used to save them
		 * @param serverDetails what to save
		 * @param andStore also store
		 */
		fun setServerDetails(
			context: Context,
			serverDetails: ServerDetails?,
			andStore: Boolean
		): ConfigurationStore {
			val inst = getInstance()
			inst.readWriteLock.writeLock().lock()
			// Update the values
			if (serverDetails?.isValid == true) {
				inst.storedServerDetails = serverDetails

				if (andStore) {
					val jsonStr = serverDetails.toJson().toString()
					Prefs.write(context, SERVER_DETAILS_KEY, jsonStr)
				}
			}
			inst.readWriteLock.writeLock().unlock()

			return inst
		}
	}
}
