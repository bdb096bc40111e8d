/*
 * Pulls three configuration sections (organization configurations, a code table and general
 * settings) from the server in one GET, and writes each into the shared ConfigurationStore
 * singleton. No request is sent unless the store already holds a positive organization id. A
 * failed request writes nothing. Malformed JSON stops the remaining writes. Neither case is
 * reported to the caller.
 */
package ae.mivovio.staysafe.stayathome.model.configuration.fetchers

import ae.mivovio.staysafe.stayathome.model.configuration.ConfigurationStore
import ae.mivovio.staysafe.stayathome.model.configuration.datastructs.CodeTableData
import ae.mivovio.staysafe.stayathome.model.configuration.datastructs.GeneralData
import ae.mivovio.staysafe.stayathome.model.configuration.datastructs.OrgConfigData
import ae.mivovio.staysafe.stayathome.model.transport.HttpRetcode
import ae.mivovio.staysafe.stayathome.model.transport.HttpTransceiver
import ae.mivovio.staysafe.stayathome.model.transport.UriComposer
import ae.mivovio.staysafe.stayathome.utils.logcat.Log
import ae.mivovio.staysafe.stayathome.utils.uri.appendQueryPath

import android.content.Context

import org.json.JSONException

class ConfigurationBulkFetcher {
    fun fetchConfigs(context: Context) {
        // takeIf gives null for an orgId of 0 or below, so the function returns before any network
        // traffic happens.
        val conf = ConfigurationStore.getInstance().takeIf { it.orgId > 0 } ?: return

        Log.v("ConfigBulk", "Fetching config bulk (orgCfg, Mobility CTD, General CFG)")

        // A single request carries all three section flags in its query string, and the parsing
        // below reads the three arrays from that one response.
        val httpRetcode: HttpRetcode = HttpTransceiver().get(
                UriComposer()
                        .appendPath("User/Configurations2/json/#org/#org")
                        .appendQueryPath(
                                "OrganizationConfigurations=true&CodeTableDataItems=true&General=true&CodeTableId=5"
                        ).toString()
        )

        if (httpRetcode.isSuccess) {
            // The sections are stored one after another. If a later getJSONArray throws, the
            // sections already written stay in the store, so it can end up partly updated.
            try {
                val jsonResponse = httpRetcode.dataAsJson
                conf.setOrgConfigs(
                        context,
                        OrgConfigData(jsonResponse.getJSONArray("OrganizationConfigurations")),
                        true
                )
                conf.setMobilityCtd(
                        context,
                        CodeTableData().fromJson(jsonResponse.getJSONArray("CodeTableDataItems")),
                        true
                )
                conf.setGeneralCfg(
                        context,
                        GeneralData().fromJson(jsonResponse.getJSONArray("General")),
                        true
                )
            } catch (e: JSONException) {
                /** ignore this time */
            }
        }
    }

}
