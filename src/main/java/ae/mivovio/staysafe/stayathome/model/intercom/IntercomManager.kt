/*
 * Connects the signed-in user to the Intercom messenger. init starts the SDK only when the
 * organisation configuration holds both an API key and an app id. It then registers the user by id
 * and pushes name, company and custom attributes. openChat and logout act on the SDK client that
 * init set up, so init is expected to run first.
 */
package ae.mivovio.staysafe.stayathome.model.intercom

import ae.mivovio.staysafe.stayathome.model.configuration.ConfigurationStore
import ae.mivovio.staysafe.stayathome.model.consts.CommonConsts.OrgConfigs
import ae.mivovio.staysafe.stayathome.utils.logcat.Log

import android.app.Application

import io.intercom.android.sdk.Company
import io.intercom.android.sdk.Intercom
import io.intercom.android.sdk.UserAttributes
import io.intercom.android.sdk.identity.Registration

object IntercomManager {
    private const val LOG_TAG = "Intercom"

    fun init(application: Application) {
        val store = ConfigurationStore.getInstance()
        val appKey = store.orgConfigs.get(OrgConfigs.INTERCOM_API_KEY)
        val appId = store.orgConfigs.get(OrgConfigs.INTERCOM_APP_ID)

        // isNullOrEmpty treats a missing value and an empty value alike, so either one skips the
        // whole setup, including user registration.
        if (!appKey.isNullOrEmpty() && !appId.isNullOrEmpty()) {
            Intercom.initialize(application, appKey, appId)

            val userId = ConfigurationStore.getInstance().userId.toString()
            Intercom.client().registerIdentifiedUser(Registration().withUserId(userId))
            populateAttributes()
        }
    }

    fun openChat() {
        Intercom.client().displayMessenger()
    }

    fun logout() {
        try {
            // Clear intercom identity on application logout
            Intercom.client().logout()
        } catch (e: Exception) {
            // Any failure during logout is only logged, so application logout goes on regardless.
            Log.d(LOG_TAG, e.toString())
        }
    }

    private fun populateAttributes() {
        val userDetails = ConfigurationStore.getInstance().userDetails
        val builder = UserAttributes.Builder()
        builder.withName("${userDetails.firstName} ${userDetails.lastName}")
        builder.withCompany(Company.Builder()
            .withName(userDetails.organizationName)
            .withCompanyId(userDetails.orgId.toString())
            .build())

        val map = HashMap<String, Any?>()
        map["USERNAME"] = userDetails.userName
        map["ProfileName"] = userDetails.profileName
        builder.withCustomAttributes(map)

        Intercom.client().updateUser(builder.build())
    }

}
