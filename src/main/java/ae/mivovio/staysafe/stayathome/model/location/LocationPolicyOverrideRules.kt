/*
 * Holds four mutable flags that override the location policy. Two come from the constructor, and
 * forced-location and timestamp-threshold start false. toString prints all four for logging.
 */
package ae.mivovio.staysafe.stayathome.model.location

/**
 * A class that manages the policy overrides data.
 */
class LocationPolicyOverrideRules(
    isIgnorePolicy: Boolean,
    isSendMinorChanges: Boolean
) {
    var isIgnorePolicy = isIgnorePolicy
    var isSendMinorChanges = isSendMinorChanges
    var isForceCurrentLocation = false
    var ignoreTimeStampThreshold = false
    override fun toString(): String {
        return (("(~policy~=" + isIgnorePolicy) + ", ~minor~=" + isSendMinorChanges + ", ~fixed~=" + isForceCurrentLocation + ", " +
                "~TsThreshold~=" + ignoreTimeStampThreshold + ")")
    }
}
