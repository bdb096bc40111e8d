/*
 * Turns the current user's permission grants and the organisation's configuration flags into
 * yes/no answers about which app features and roles apply. Instance methods check grants in a
 * UserDetails instance, which comes from an explicit argument, the current ConfigurationStore, or
 * a store restored from a Context. Many of them combine several grants into role profiles such as
 * SOS-only or passive. Companion functions need no user: they read org flags or store-wide
 * permissions from ConfigurationStore.getInstance() on every call, so the store must already be
 * loaded.
 */
package ae.mivovio.staysafe.stayathome.model.configuration.permresolvers

import ae.mivovio.staysafe.stayathome.model.configuration.ConfigurationStore
import ae.mivovio.staysafe.stayathome.model.configuration.datastructs.Permissions.PermissionIds
import ae.mivovio.staysafe.stayathome.model.configuration.datastructs.UserDetails
import ae.mivovio.staysafe.stayathome.model.consts.CommonConsts.OrgConfigs
import ae.mivovio.staysafe.stayathome.model.storage.Prefs
import android.content.Context

/**
 * Per-user checks read the UserDetails held from construction, while companion checks look up the
 * store each time they run.
 */
class PermissionProfileResolver(private val userDetails: UserDetails) {

    // Resolves against the user details of the current configuration store
    constructor() : this(ConfigurationStore.getInstance().userDetails)

    /**
     * Restores the store from the Context before reading its user details, for callers that cannot
     * assume the store is already loaded.
     */
    constructor(context: Context) : this(ConfigurationStore.restoreAndGet(context).userDetails)

    fun isRegularReport(): Boolean = isGranted(PermissionIds.isRegularReportPermission)

    /**
     * Same answer as isResponderRoleEnabled, kept as a shorter role query.
     */
    fun isResponder(): Boolean = isResponderRoleEnabled()

    /**
     * A responder grant overrides the rest: with SOS and responder both granted this returns
     * false, and with only the reporter grant it returns true.
     */
    fun isSosOrReporterConfiguration(): Boolean =
        (isSosRoleEnabled() || isReporterPermission()) && !isResponderRoleEnabled()


    fun isSosRoleEnabled(): Boolean = isGranted(PermissionIds.isSosRoleEnabled)

    fun isResponderRoleEnabled(): Boolean = isGranted(PermissionIds.isResponderRoleEnabled)

    fun isSupervisor(): Boolean = isGranted(PermissionIds.isSupervisorPermission)

    fun isActiveRescuePermission(): Boolean = isGranted(PermissionIds.isActiveRescuePermission)

    fun isReporterPermission(): Boolean = isGranted(PermissionIds.isAbleToSeeReporter)

    fun isViewMessagesPermission(): Boolean = isGranted(PermissionIds.isViewMessagesPermission)

    fun isOfflinePermission(): Boolean = isGranted(PermissionIds.isOfflinePermission)

    /**
     * Passive means the user neither responds nor does active rescue; other grants such as SOS do
     * not affect it.
     */
    fun isPassive(): Boolean = !isResponderRoleEnabled() && !isActiveRescuePermission()

    fun isSosNoResponder(): Boolean = isSosRoleEnabled() && !isResponderRoleEnabled()

    /**
     * Example: SOS granted, responder not granted and reporter granted gives isSosNoResponder true
     * but isSosOnly false.
     */
    fun isSosOnly(): Boolean = isSosNoResponder() && !isReporterPermission()

    fun isAllowCancelIncidentFromMobilePermission(): Boolean =
        isGranted(PermissionIds.isAllowCancelIncidentFromMobilePermission)

    fun isProtectedByPatternPin(): Boolean =
        isGranted(PermissionIds.isProtectIncidentsAndMessagesWithPassCode)

    fun isAllowedToChangePassword(): Boolean =
        isGranted(PermissionIds.isAllowedToChangePassword)

    fun isAllowedToSetContacts(): Boolean = isGranted(PermissionIds.isAllowedContactScreen)

    fun isStrongPasswordPolicy(): Boolean = isGranted(PermissionIds.isStrongPasswordPermission)

    fun isAllowedToSearchAddAssetsInIncident(): Boolean =
        isGranted(PermissionIds.isAllowedToSearchAddAssetsInIncident)

    fun isAllowedToUsePtt(): Boolean = isGranted(PermissionIds.isAllowedToUsePttInMobile)

    /**
     * Either search scope is enough to show the lookup; isSearchOnlyInUserPolygonsAssets then
     * tells the caller which scope applies.
     */
    fun isAllowedToSeeAssetLookup(): Boolean =
        isGranted(PermissionIds.isSearchAllAssets) ||
                isGranted(PermissionIds.isSearchOnlyInUserPolygonsAssets)

    fun isSearchOnlyInUserPolygonsAssets(): Boolean =
        isGranted(PermissionIds.isSearchOnlyInUserPolygonsAssets)

    fun isAllowedToModifyTimeOrLocationAssetLogUpdate(): Boolean =
        isGranted(PermissionIds.isAllowedToModifyTimeOrLocationAssetLogUpdate)

    fun isAllowedToDisableEquipment(): Boolean =
        isGranted(PermissionIds.isAllowedToDisableEquipmentAndTitles)

    fun isAllowedToViewClosedIncidents(): Boolean =
        isGranted(PermissionIds.isAllowedToOpenClosedIncidents)

    fun isAllowResponderEditFormIncidentsInAllDoneStatePermission(): Boolean =
        isGranted(PermissionIds.allowResponderToEditAllDoneIncidents)

    fun isAllowAccessToIncidentLog(): Boolean =
        isGranted(PermissionIds.isAllowAccessToIncidentLog)

    /**
     * The escort entry needs both the menu grant and the SOS role, so an escort grant alone shows
     * nothing.
     */
    fun getShowEscortModeOnSideMenu(): Boolean = isGranted(PermissionIds.showEscortOnSideMenu) && isSosRoleEnabled()

    fun isAllowedToUsePttInSos(): Boolean = isGranted(PermissionIds.isAllowedToUsePttInSos)

    fun isAllowedToSeeJournal(): Boolean {
        return isGranted(PermissionIds.isAllowedToSeeJournal)
    }

    fun isAllowedToChangeMobility(): Boolean = isGranted(PermissionIds.isAllowedToChangeMobility)

    fun isAllowedToRefuseLocationOnMessages() = isGranted(PermissionIds.isAllowedToRefuseLocationOnMessages)

    fun isDebugPermission() = isGranted(PermissionIds.isDebugPermission)

    fun canViewTabsForClosedIncidents(): Boolean = isGranted(PermissionIds.isAllowedToAccessClosedIncidentsTabs)

    fun isStaticLocationAllowed(): Boolean =
        isGranted(PermissionIds.isAllowStaticMode)

    /**
     * Any one of three conditions enables the map projection: the user may send locations, may see
     * users, or may see incidents.
     */
    fun allowedToUseMapProjection(): Boolean =
        maySendLocations() ||
                isGranted(PermissionIds.isAllowedToDisplayUsersForSOS) ||
                isGranted(PermissionIds.isAllowedToDisplayIncidentsForSOS)

    fun canSeeUsersInMap(): Boolean = isGranted(PermissionIds.isAllowedToDisplayUsersForSOS)

    fun canSeeIncidentsInMap(): Boolean = isGranted(PermissionIds.isAllowedToDisplayIncidentsForSOS)

    /**
     * True for responders and for users with the active rescue grant, matching the two grants that
     * isPassive rules out.
     */
    fun maySendLocations(): Boolean = isResponder() || isActiveRescuePermission()

    fun shouldShowSituationScreen(): Boolean = isGranted(PermissionIds.isShowingSituationOption)

    /**
     * The grant and a local preference must both be set; the preference defaults to true, so only
     * a stored false turns it off for a granted user.
     */
    fun allowCommunicationOnRoutine(context: Context): Boolean =
        isGranted(PermissionIds.isEnableCommunicationOnRoutine) &&
                Prefs.read(context, "AllowCommunicationOnRoutine", true)

    fun maySendMessages(): Boolean =
        isGranted(PermissionIds.isAllowedToSendMessages)

    /**
     * Unlike isAllowedToSeeUnits, either the user's grant or the org flag alone is enough here.
     */
    fun setToForegroundAfterBoot(): Boolean = (userDetails.permissions.isGranted(PermissionIds.isGoingForegroundOnBoot)
                                               || ConfigurationStore.getInstance().orgConfigs.flagCheck(OrgConfigs.GOING_TO_FOREGROUND_AFTER_BOOT))

    /**
     * The org must enable units and the user must hold the grant; either one missing gives false.
     */
    fun isAllowedToSeeUnits(): Boolean =
            (ConfigurationStore.getInstance().orgConfigs.flagCheck(OrgConfigs.ENABLE_UNITS) && isGranted(PermissionIds.isAllowedToSeeUnits))


    /**
     * Every single-grant check in the instance goes through here, so all of them read the same
     * UserDetails.
     */
    private fun isGranted(id: PermissionIds): Boolean = userDetails.permissions.isGranted(id)

    /**
     * Returns true in every case, whatever the user's grants.
     */
    fun isProfilePermission() = true

    /**
     * These functions do not depend on any resolver instance and read
     * ConfigurationStore.getInstance() each time they run.
     */
    companion object {

        @JvmStatic
        fun skipDialingOnSos() =
            ConfigurationStore.getInstance().orgConfigs.flagCheck(
                OrgConfigs.SKIP_DIALING_ON_SOS, false
            )

        /**
         * Tab index to open when on scene; defaults to 0 when unset or not a number
         */
        @JvmStatic
        fun tabToJumpToWhenOnScene() =
            ConfigurationStore.getInstance().orgConfigs[OrgConfigs.RESPONDER_DEFAULT_TAB_WHEN_ON_SCENE]?.toIntOrNull()
                ?: 0

        @JvmStatic
        fun preferAddressOverCoordinates() =
            ConfigurationStore.getInstance().orgConfigs.flagCheck(OrgConfigs.NAVIGATE_BY_ADDRESS)

        /** Org flag allowing going offline while in incidents */
        @JvmStatic
        fun isAllowedToGoOfflineWhenInIncidents() = ConfigurationStore.getInstance().orgConfigs.flagCheck(
            OrgConfigs.CAN_GO_OFFLINE_WHEN_IN_INCIDENTS
        )

        @JvmStatic
        fun showGroupIcon() =
            ConfigurationStore.getInstance().orgConfigs.flagCheck(
                OrgConfigs.SHOW_GROUP_ON_APP_BAR, false
            )

        fun isVideoEnabled(): Boolean = ConfigurationStore.getInstance().orgConfigs.flagCheck(
            OrgConfigs.SOS_VIDEO_IS_ENABLED
        )

        @JvmStatic
        fun showTechSupport() =
            ConfigurationStore.getInstance().orgConfigs.flagCheck(
                OrgConfigs.INTERCOM_SHOW, false
            )

        /**
         * True only when the instructions URL entry exists and holds non-whitespace text; a
         * missing or blank value gives false.
         */
        fun showTutorialOnSideMenu(): Boolean =
            ConfigurationStore.getInstance().orgConfigs[OrgConfigs.INSTRUCTIONS_SCREEN_URL]?.isBlank()
                ?.not() ?: false

        fun shouldAutoStartVideo(): Boolean =
            ConfigurationStore.getInstance().orgConfigs.flagCheck(
                OrgConfigs.AUTO_START_VIDEO_ON_SOS, false
            )

        fun beaconLocationsEnabled(): Boolean = ConfigurationStore.getInstance().orgConfigs.flagCheck(
            OrgConfigs.BEACON_LOCATIONS_ENABLED, false
        )

        fun shouldDisplayContactsOnDashboards(): Boolean = ConfigurationStore.getInstance().orgConfigs.flagCheck(
            94)

        /**
         * Reads permissions held by the store itself rather than the UserDetails of a resolver
         * instance.
         */
        fun shouldHaveCms(): Boolean =
                ConfigurationStore.getInstance().permissions.isGranted(PermissionIds.isAbleToSeeCmsOnDashboard)

        /**
         * Missing entries become empty strings, so the result never holds null and callers check
         * for emptiness instead.
         */
        fun cmsData(): CmsData {
            val orgConfigData = ConfigurationStore.getInstance().orgConfigs

            return CmsData(orgConfigData[OrgConfigs.CMS_ICON_URL] ?: "",
                    orgConfigData[OrgConfigs.CMS_TEXT] ?: "")
        }

        /**
         * Matches prefixes without regard to case, so a package name beginning with a listed
         * prefix in any letter case skips the EULA.
         */
        fun shouldSkipEula(packageName: String): Boolean {
            return eulaWhiteLabelList.any { packageName.startsWith(prefix = it, ignoreCase = true) }
        }

        /**
         * Package prefixes checked by shouldSkipEula.
         */
        private val eulaWhiteLabelList = listOf("ae.mivovio.staysafe.stayathome")

        /**
         * Icon URL and text read from org configs by cmsData, each an empty string when unset.
         */
        data class CmsData(val cmsIconUrl: String, val cmsText: String)
    }
}
