/*
 * Maps numeric app ids to enum values, and any unmatched id resolves to None rather than throwing.
 */
package ae.mivovio.staysafe.stayathome.model.configuration.datastructs

enum class MobileAppId(val appId: Int) {
    SosOrReporterApp(801),
    ResponderOrSupervisorApp(802),
    None(-1);

    companion object {
        fun valueOf(appId: Int) = values().firstOrNull { it.appId == appId } ?: None
    }
}
