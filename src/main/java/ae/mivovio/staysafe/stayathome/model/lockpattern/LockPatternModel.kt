package ae.mivovio.staysafe.stayathome.model.lockpattern

import ae.mivovio.staysafe.stayathome.model.configuration.ConfigurationStore
import ae.mivovio.staysafe.stayathome.model.configuration.permresolvers.PermissionProfileResolver
import ae.mivovio.staysafe.stayathome.model.consts.CommonConsts.OrgConfigs
import ae.mivovio.staysafe.stayathome.model.storage.Prefs
import ae.mivovio.staysafe.stayathome.utils.build_properties.BuildDetails
import ae.mivovio.staysafe.stayathome.utils.strings.StrUtils
import ae.mivovio.staysafe.stayathome.utils.time.TimeCalc

import android.content.Context
import android.util.Base64
import android.util.Log

import java.security.MessageDigest
import java.security.NoSuchAlgorithmException

class LockPatternModel private constructor () {

	// ms time when the lock timer gets armed
	// or 0           when the app been locked ever since or not installed ever since
	// or MAX_VALUE   when the app been unlocked ever since
	private var lockTimeStamp: Long = 0

	private val isTimerArmed get() = lockTimeStamp in 1 .. TimeCalc.currMs()

	fun isLocked(context: Context) : Boolean {
		// debug builds may switch the pattern lock off
		var result = !(BuildDetails.isDebugVersion() && Prefs.read(context, "ForceNoPatternCodePrefKey", false))
		if (result) {
			result = PermissionProfileResolver().isProtectedByPatternPin() && getLockPatternKey(context).isNotBlank()
			if (result) {
				val lockTimeStamp = when {
					lockTimeStamp <= 0 -> Prefs.read(context, LOCK_PATTERN_TIMER_STARTED, 0L)
					else -> lockTimeStamp
				}
				result = TimeCalc.msSince(lockTimeStamp) > lockTimeout()

				Log.d(LOG_TAG, "Locked ms ago: ${TimeCalc.msSince(lockTimeStamp)} of ${lockTimeout()}")
			}
		}
		return result
	}

	fun armTimedLock(context: Context) {
		if (!isLocked(context) && !isTimerArmed && PermissionProfileResolver().isProtectedByPatternPin()) {
			Prefs.write(context, LOCK_PATTERN_TIMER_STARTED, TimeCalc.currMs().also { lockTimeStamp = it })
		}
	}

	fun disarmTimedLock() {
		if (PermissionProfileResolver().isProtectedByPatternPin()) {
			lockTimeStamp = Long.MAX_VALUE
		}
	}

	fun lockNow(context: Context) : Boolean {
		val result = isLocked(context)
		Prefs.clean(context, LOCK_PATTERN_TIMER_STARTED)
		lockTimeStamp = 0 // it'll be written on timer arm ( see armTimedLock())
		return result
	}

	// returns the verification result
	// leaves the lock state INTACT on failure
	// disarms the time lock timer on success
	fun verify(context: Context, hash: String) : Boolean
		= (hash == getLockPatternKey(context)).also { if (it) disarmTimedLock() }

	fun getLockPatternKey(context: Context): String = when (revisionCheck(context)) {
		true -> Prefs.read(context, LOCK_PATTERN_KEY, "")
		false -> "" // disabled due to logic revision
	}

	fun setLockPatternKey(context: Context, key: String) {
		Prefs.write(context, LOCK_PATTERN_KEY, key)
		Prefs.write(context, LOCK_PATTERN_LOGIC_REVISION_PREF, CURRENT_LOGIC_REVISION)
		disarmTimedLock()
	}

	private fun lockTimeout() : Long =
		20000L.coerceAtLeast(
			StrUtils.toLong(ConfigurationStore.getInstance().orgConfigs[OrgConfigs.TIME_IN_MINUTES_FOR_APP_PATTERN_PROTECTION], 0L) * 60000L)

	fun canBeLocked(context: Context) = !isLocked(context) && getLockPatternKey(context).isNotBlank()

	fun hash(pattern: ArrayList<Int>): String {
		val byteArray = ByteArray(pattern.size)
		for (i in 0 until pattern.size) {
			byteArray[i] = pattern[i].toByte()
		}
		for (algo in arrayOf("SHA-256", "MD5", "SHA-384", "SHA-512", "SHA-1")) {
			try {
				val digest = MessageDigest.getInstance(algo)
				return Base64.encodeToString(digest.digest(byteArray), Base64.NO_PADDING or Base64.NO_CLOSE).replace(Regex("[\\s\\n]"), "")
			} catch (e: NoSuchAlgorithmException) {
				// try the next algorithm
			}
		}
		Log.w(LOG_TAG, "Check mate!")
		return Base64.encodeToString(byteArray, 0)
	}

	fun needsPatternDefinition(context: Context)
			= PermissionProfileResolver().isProtectedByPatternPin()
			&& (getLockPatternKey(context).isBlank() || !revisionCheck(context))
			&& !isLocked(context)

	// a stored pattern is valid only if it was defined with the current logic revision
	private fun revisionCheck(context: Context) = Prefs.read(context, LOCK_PATTERN_LOGIC_REVISION_PREF, -1) == CURRENT_LOGIC_REVISION

	companion object {
		val instance by lazy { LockPatternModel() }

		const val LOG_TAG = "LockPatternModel"

		private const val CURRENT_LOGIC_REVISION = 2

		private const val LOCK_PATTERN_KEY                  = "LockPatternKeyPref"
		private const val LOCK_PATTERN_LOGIC_REVISION_PREF = "LockPatternLogicRevision"
		private const val LOCK_PATTERN_TIMER_STARTED        = "LockPatternTimerStarted"
	}
}
