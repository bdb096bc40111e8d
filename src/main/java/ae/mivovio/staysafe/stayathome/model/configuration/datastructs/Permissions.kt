/*
 * A mutable set of granted permission ids. It is filled from a JSON int array, toggled one id at a
 * time and queried through the PermissionIds enum. An Int.MAX_VALUE placeholder is added at
 * construction, so the set starts non-empty. That placeholder is not negative, so toJson writes it
 * out, and reading the output back adds it again without creating a duplicate.
 */
package ae.mivovio.staysafe.stayathome.model.configuration.datastructs

import org.json.JSONArray

class Permissions {

    /**
     * A HashSet, so repeated ids collapse and isGranted is a constant-time lookup.
     */
    private val permissionMap = HashSet<Int>()

    /**
     * Always-present placeholder entry.
     */
    init {
        permissionMap.add(ALWAYS_GRANTED_PLACEHOLDER)
    }

    fun isGranted(permission: PermissionIds): Boolean {
        return permission.id in permissionMap
    }

    /**
     * Accepts any int, including ids outside PermissionIds. Passing Int.MAX_VALUE with false
     * removes the placeholder.
     */
    fun setGranted(permissionId: Int, checked: Boolean) {
        if (checked) {
            permissionMap.add(permissionId)
        } else {
            permissionMap.remove(permissionId)
        }
    }

    fun toJson(): JSONArray {
        return JSONArray().apply {
            // Drops negative ids, such as the -1 that fromJson stores for unreadable entries, then
            // sorts ascending. For example, {1103, 800, Int.MAX_VALUE} becomes [800, 1103,
            // 2147483647].
            permissionMap.filter { it >= 0 }.sorted().forEach { put(it) }
        }
    }

    /**
     * Adds to the existing set without clearing it and returns this.
     */
    fun fromJson(jsonArray: JSONArray): Permissions {
        for (i in 0 until jsonArray.length())
            // A non-integer entry is stored as -1, which matches no PermissionIds value.
            permissionMap.add(jsonArray.optInt(i, -1))
        return this
    }

    /**
     * These ids are compared directly with the numbers received in JSON, so changing one changes
     * which incoming entry grants it.
     */
    enum class PermissionIds(internal val id: Int) {
        isAbleToSeeReporter(800),
        isSosRoleEnabled(801),
        isResponderRoleEnabled(802),
        isOfflinePermission(803),
        isOpenEventOtherLocationPermission(806),
        isOpenEventWithAutoDispatchPermission(807),
        isOpenEventWithSelfDispatchPermission(808),
        isRegularReportPermission(809),
        isSupervisorPermission(810),
        isViewMessagesPermission(811),
        isActiveRescuePermission(812),
        isAllowedToSeeUnits(813),
        isAllowStaticMode(1103),
        isAllowedToOpenClosedIncidents(1105),
        isShowingSituationOption(1114),
        isAllowedToDisplayUsersForSOS(1115),
        isAllowedToDisplayIncidentsForSOS(1116),
        isAllowedToAccessClosedIncidentsTabs(1118),
        isDebugPermission(1119),
        isEnableCommunicationOnRoutine(1121),
        isAllowCancelIncidentFromMobilePermission(1124),
        isAllowedToSendMessages(1125),
        isProtectIncidentsAndMessagesWithPassCode(1126),
        isAllowedContactScreen(1128),
        isStrongPasswordPermission(1129),
        isGoingForegroundOnBoot(1131),
        isAllowedToSearchAddAssetsInIncident(1132),
        isAllowedToUsePttInMobile(1135),
        isLDUserPTTFeature(1136),
        isAllowedToDisableEquipmentAndTitles(1138),
        isAllowedToAddIncidentComment(1139),
        isSearchAllAssets(1141),
        isSupervisorAllowedToJoinIncidents(1142),
        isSearchOnlyInUserPolygonsAssets(1143),
        isAllowedToAddForms(1145),
        isAllowedToModifyTimeOrLocationAssetLogUpdate(1147),
        allowResponderToEditAllDoneIncidents(1148),
        isAllowAccessToIncidentLog(1150),
        showEscortOnSideMenu(1152),
        isAllowedToChangePassword(1154),
        isAllowedToUsePttInSos(1157),
        isAllowedToSeeJournal(1160),
        isAllowedToChangeMobility(1164),
        isAbleToSeeCmsOnDashboard(1166),
        isAllowedToRefuseLocationOnMessages(1167),
        ;
    }

    companion object {
        private const val ALWAYS_GRANTED_PLACEHOLDER = Int.MAX_VALUE
    }

}
