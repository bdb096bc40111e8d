/*
 * Tests LockPatternModel's lock decision. The helper sets up the user details with or without the
 * protect-with-passcode permission, org configuration 169, a pattern hash, and a backdated
 * lock-timer start, then asks isLocked. Every call rewrites all of these first, so each outcome
 * depends only on its own arguments. The other tests reuse that setup to check clearing the
 * pattern and unlocking by verify.
 */
package ae.mivovio.staysafe.stayathome.model.lockpattern

import ae.mivovio.staysafe.stayathome.model.configuration.ConfigurationStore
import ae.mivovio.staysafe.stayathome.model.configuration.datastructs.OrgConfigData
import ae.mivovio.staysafe.stayathome.model.configuration.datastructs.Permissions.PermissionIds
import ae.mivovio.staysafe.stayathome.model.configuration.datastructs.UserDetails
import ae.mivovio.staysafe.stayathome.model.storage.Prefs
import android.app.Application
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** The pattern lock: after how long away the app locks, and for whom. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class LockPatternModelTest {
    private val context get() = RuntimeEnvironment.getApplication()
    private val model = LockPatternModel.instance

    /** Whether the app is locked [awayMs] after it was left, with the org's timeout of [timeoutMinutes]. */
    private fun lockedAfter(awayMs: Long, timeoutMinutes: String? = null, protected: Boolean = true): Boolean {
        val store = ConfigurationStore.restoreAndGet(RuntimeEnvironment.getApplication())
        store.userDetails = UserDetails().apply { userId = 7; orgId = 5; permissions.setGranted(PermissionIds.isProtectIncidentsAndMessagesWithPassCode.id, protected) }
        // Config 169 carries the timeout in minutes as a string. It is left out when null, so the
        // default applies.
        store.orgConfigs = OrgConfigData(JSONArray().apply {
            if (timeoutMinutes != null) put(JSONObject().put("ConfigurationId", 169).put("ConfigurationValue", timeoutMinutes))
        })
        model.setLockPatternKey(context, model.hash(arrayListOf(0, 1, 2, 5)))
        model.lockNow(context)
        // Backdates the timer start by awayMs, so the elapsed time is exact without waiting.
        Prefs.write(context, "LockPatternTimerStarted", System.currentTimeMillis() - awayMs)
        return model.isLocked(context)
    }

    @Test fun locksAfterTwentySecondsOrTheOrganisationsTimeout() {
        // With the default, 10 s away stays unlocked and 25 s locks. With "2" (120 000 ms), 25 s
        // stays unlocked and 125 s locks. With "0", 25 s locks.
        assertEquals(false, lockedAfter(10_000))
        assertEquals(true, lockedAfter(25_000))
        assertEquals(false, lockedAfter(25_000, timeoutMinutes = "2"))
        assertEquals(true, lockedAfter(125_000, timeoutMinutes = "2"))
        assertEquals(true, lockedAfter(25_000, timeoutMinutes = "0"))
    }

    @Test fun neverLocksWithoutThePermissionOrAPattern() {
        assertEquals(false, lockedAfter(60_000, protected = false))
        lockedAfter(60_000)
        // Once the stored pattern key is cleared, the app does not count as locked and reports
        // that a pattern must be defined.
        Prefs.write(context, "LockPatternKeyPref", "")
        assertEquals(false, model.isLocked(context))
        assertEquals(true, model.needsPatternDefinition(context))
    }

    @Test fun verifyUnlocksOnlyWithThePattern() {
        assertEquals(true, lockedAfter(60_000))
        // A pattern differing only in its last point is rejected and the lock stays on.
        assertEquals(false, model.verify(context, model.hash(arrayListOf(0, 1, 2, 4))))
        assertEquals(true, model.isLocked(context))
        assertEquals(true, model.verify(context, model.hash(arrayListOf(0, 1, 2, 5))))
        assertEquals(false, model.isLocked(context))
    }
}
