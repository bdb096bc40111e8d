/*
 * Shared location constants and the issue types that the location checks return to callers.
 */
package ae.mivovio.staysafe.stayathome.model.location

object LocationCommonTypes {
    internal const val LOCATION_WAKEUP_PURPOSE = "PingLocation"

    interface LocationIssue

    class LocationServicesIssue(val remedy: String, val solutionLambda: () -> Boolean) : LocationIssue

    class BluetoothLocationIssue : LocationIssue
}
