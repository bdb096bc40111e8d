/*
 * Holds a user's profile, organization, unit, location, telephony, PTT credentials, permissions
 * and assigned missions, and converts them to and from JSONObject. fromJson reads fixed keys
 * through JsonParser and fills this instance in place, while private extension helpers build the
 * title, department, equipment and mission arrays. toJson writes every key that fromJson reads
 * back through JsonBuilder, so its output has the shape fromJson expects. The nested classes model
 * single list entries and each convert themselves in both directions, and isValid, invalidate and
 * the SOS accessors form a small mutable state on top.
 */
package ae.mivovio.staysafe.stayathome.model.configuration.datastructs

import ae.mivovio.staysafe.stayathome.utils.json.JsonBuilder
import ae.mivovio.staysafe.stayathome.utils.json.JsonParser
import ae.mivovio.staysafe.stayathome.utils.json.Jsonable
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class UserDetails {
    /**
     * Only fromJson and toJson touch these numbers, so they pass through a round trip but have no
     * accessor here.
     */
    private val telephony = Telephony()

    var firstName = ""
    var lastName = ""
    var userName = ""
    var pictureUrl = ""
    var userId = 0L
    var orgId = 0L
    var organizationName = ""
    var token = ""
    var permissions = Permissions()
    private var mobileAppId = MobileAppId.None
    var activeMissions = emptyArray<MissionData>()
    var titles = emptyArray<Title>()
    var departments = emptyArray<Department>()
    var equipments = emptyArray<Equipment>()
    private var deviceId = ""
    var locationLatitude = 0.0
    var locationLongitude = 0.0
    /**
     * The -1 initial values on this and the following ids mark "not set", matching the defaults
     * fromJson uses for missing keys.
     */
    var mobilityId = -1L
    var mobility = -1L
    var shift = ""
    var availabilityId = -1
    var unitId = -1L
    var unitUserId = -1L
    var lastLocationDateTime = ""
    var profileName = ""
    var pttUserId: String? = null
    var pttPassword: String? = null
    var pttUserEmail: String? = null

    var unitName = ""
    /**
     * isUnit, isSuperUser, deviceId, mobileAppId and pttUserName are private with no getter, so
     * outside code sees them only inside the toJson output.
     */
    private var isUnit = false

    private var isSuperUser = false
    private var isUserInSos = false

    var mobileUsersAddresses: Collection<AddressDesc> = ArrayList()
    private var pttUserName: String? = null

    /**
     * A fresh instance (ids 0), one after invalidate (ids -1) and one parsed without UserId or
     * OrganizationId (default -1) all report false; both ids must be strictly positive.
     */
    val isValid: Boolean
        get() = userId > 0 && orgId > 0

    /**
     * Fills this instance in place and returns it for chaining; a null argument leaves every field
     * untouched. Fields are assigned in order with no surrounding try, so an exception from a
     * later step such as parseActiveMissions leaves earlier fields already overwritten.
     */
    fun fromJson(jsonObject: JSONObject?) : UserDetails {
        jsonObject?.let {
            val parser = JsonParser(jsonObject)
            mobilityId = parser.lng("MobilityId", -1)
            mobility = parser.lng("Mobility", -1)
            firstName = parser.safeStr("FirstName", "")
            lastName = parser.safeStr("LastName", "")
            userName = parser.safeStr("UserName", "")
            pictureUrl = parser.safeStr("PictureUrl", "")
            userId = parser.lng("UserId", -1)
            orgId = parser.lng("OrganizationId", -1)
            organizationName = parser.safeStr("OrganizationName", "")
            isSuperUser = parser.bool("IsSuperUser", false)
            deviceId = parser.safeStr("DeviceId", "")
            // The -720.0 default is applied only when parsing; a never-parsed instance still holds
            // 0.0 coordinates.
            locationLatitude = parser.dbl("LocationLatitude", -720.0)
            // The key is spelled "LocationLongtitude" here and in toJson, so both directions agree
            // on it.
            locationLongitude = parser.dbl("LocationLongtitude", -720.0)

            telephony.phone = parser.safeStr("Phone", "")
            telephony.areaCodePda = parser.safeStr("AreaCodePda", "")
            telephony.phonePda = parser.safeStr("PhonePda", "")

            isUserInSos = parser.bool("IsUserInSOS", false)

            token = parser.safeStr("SecurityToken", "")

            activeMissions = parser.parseActiveMissions()
            titles = parser.parseTitles()
            departments = parser.parseDepartments()
            equipments = parser.parseEquipments()
            permissions = Permissions().fromJson(parser.jsonArray("Permissions"))

            // The raw int goes to MobileAppId.valueOf with -1 when the key is absent; toJson
            // writes back its appId.
            mobileAppId = MobileAppId.valueOf(parser.parseInt("MobileAppId", -1))

            availabilityId = parser.parseInt("AvailabilityId", -1)

            // A missing ProfileName becomes "N/A" rather than the empty string the other text
            // fields fall back to.
            profileName = parser.safeStr("ProfileName", "N/A")

            unitId = parser.lng("UnitID", -1)
            unitUserId = parser.lng("UnitUserID", -1)

            unitName = parser.safeStr("UnitName", "")
            isUnit = parser.bool("IsUnit", false)
            lastLocationDateTime = parser.safeStr("LastLocationDateTime", "")

            // The address list is nested one level down, under "MobileUserSettings" then
            // "MobileUsersAdresses", and toJson rebuilds the same nesting.
            mobileUsersAddresses = parser.jsonParser("MobileUserSettings")
                .jsonArrayParser("MobileUsersAdresses")
                .asJsonableArrayList(AddressDesc::class.java)

            pttUserName = parser.str("PTTUserName", "")
            pttPassword = parser.str("PTTPassword", "")
            pttUserId = parser.str("PTTUserId", "")
            pttUserEmail = parser.str("PTTUserEmail", "")
        }

        return this
    }

    /**
     * Builds a new JSONObject from the current fields on every call; null lists become empty JSON
     * arrays through the helpers below.
     */
    fun toJson(): JSONObject {
        val json = JsonBuilder()
        json.add("MobilityId", mobilityId)
        json.add("Mobility", mobility)
        json.add("FirstName", firstName)
        json.add("LastName", lastName)
        json.add("UserName", userName)
        json.add("PictureUrl", pictureUrl)
        json.add("UserId", userId)
        json.add("UnitUserID", unitUserId)
        json.add("OrganizationId", orgId)
        json.add("OrganizationName", organizationName)
        json.add("IsSuperUser", isSuperUser)
        json.add("DeviceId", deviceId)
        json.add("LocationLatitude", locationLatitude)
        json.add("LocationLongtitude", locationLongitude)

        json.add("Phone", telephony.phone)
        json.add("AreaCodePda", telephony.areaCodePda)
        json.add("PhonePda", telephony.phonePda)
        json.add("IsUserInSOS", isUserInSos())
        json.add("SecurityToken", token)
        json.addJsonArray("UserDispatchedIncidents", jsonActiveMissions(activeMissions))
        json.addJsonArray("TitleList", jsonProfileItems(titles))
        json.addJsonArray("DepartmentsList", jsonProfileItems(departments))
        json.addJsonArray("EquipmentList", jsonProfileItems(equipments))
        json.addJsonArray("Permissions", permissions.toJson())
        json.add("MobileAppId", mobileAppId.appId.toLong())
        json.add("AvailabilityId", availabilityId.toLong())
        json.add("ProfileName", profileName)
        json.add("UnitID", unitId)
        json.add("UnitName", unitName)
        json.add("IsUnit", isUnit)
        json.add("LastLocationDateTime", lastLocationDateTime)
        // A separate JsonBuilder produces the nested settings object so the address array sits
        // under "MobileUserSettings" as fromJson expects.
        json.add("MobileUserSettings", JsonBuilder().addArray(
            "MobileUsersAdresses",
            mobileUsersAddresses
        ))

        json.add("PTTUserName", pttUserName)
        json.add("PTTPassword", pttPassword)
        json.add("PTTUserId", pttUserId)
        json.add("PTTUserEmail", pttUserEmail)

        return json.get()
    }

    /**
     * Shared by titles, departments and equipment because each is a ProfileItem; a null array
     * yields an empty JSONArray rather than a missing key.
     */
    private fun jsonProfileItems(items: Array<out ProfileItem>?): JSONArray {
        val titleArray = JSONArray()
        items?.let {
            for (title in it) {
                titleArray.put(title.toJson())
            }
        }

        return titleArray
    }

    // Items that fail to parse are replaced by default instances
    private fun JsonParser.parseTitles() = jsonArrayParser("TitleList")
        .run {
            arrayOfNulls<Title>(jsonArray.length()).apply {
                for (i in 0 until jsonArray.length()) {
                    this[i] = try {
                        Title::class.java.cast(Title::class.java.newInstance().fromJson(
                            getJsonParser(i)
                        ))
                    } catch (_: Exception) { null } ?: Title::class.java.newInstance()
                }
        }
    }.requireNoNulls()

    /**
     * Same per-element fallback as parseTitles, reading "DepartmentsList" into Department
     * instances.
     */
    private fun JsonParser.parseDepartments() = jsonArrayParser("DepartmentsList")
        .run {
            arrayOfNulls<Department>(jsonArray.length()).apply {
            for (i in 0 until jsonArray.length()) {
                this[i] = try {
                    Department::class.java.cast(Department::class.java.newInstance().fromJson(
                        getJsonParser(i)
                    ))
                } catch (_: Exception) { null } ?: Department::class.java.newInstance()
            }
        }
    }.requireNoNulls()

    /**
     * Same per-element fallback as parseTitles, reading "EquipmentList" into Equipment instances.
     */
    private fun JsonParser.parseEquipments() = jsonArrayParser("EquipmentList")
        .run {
            arrayOfNulls<Equipment>(jsonArray.length()).apply {
                for (i in 0 until jsonArray.length()) {
                    this[i] = try {
                        Equipment::class.java.cast(Equipment::class.java.newInstance().fromJson(
                            getJsonParser(i)
                        ))
                    } catch (_: Exception) { null } ?: Equipment::class.java.newInstance()
                }
            }
    }.requireNoNulls()

    /**
     * Unlike the profile lists, there is no try here, so an exception from getJson or
     * MissionData.fromJson leaves this method and aborts the enclosing fromJson.
     */
    private fun JsonParser.parseActiveMissions(): Array<MissionData> = jsonArrayParser("UserDispatchedIncidents")
        .run {
            arrayOfNulls<MissionData>(length()).apply {
                for (i in 0 until length()) {
                    this[i] = MissionData().fromJson(getJson(i))
                }
            }.requireNoNulls()
    }

    /**
     * Null gives an empty JSONArray; otherwise each mission's toJson output is appended in array
     * order.
     */
    private fun jsonActiveMissions(activeMissions: Array<MissionData>?): JSONArray {
        val missionsArray = JSONArray()
        activeMissions?.let {
            for (mission in it) {
                missionsArray.put(mission.toJson())
            }
        }

        return missionsArray
    }

    fun isUserInSos(): Boolean {
        return isUserInSos
    }

    /**
     * Returns this so the call can be chained onto construction or fromJson.
     */
    fun setUserInSos(value: Boolean) : UserDetails {
        isUserInSos = value
        return this
    }

    /**
     * Sets both ids to -1, which makes isValid false; all other fields, the token included, keep
     * their values.
     */
    fun invalidate() {
        userId = -1
        orgId = -1
    }

    /**
     * Common fields for titles, departments and equipment; id starts at -1, and subclasses pass
     * that current id as the parse default, so a missing id key keeps -1.
     */
    abstract class ProfileItem : Jsonable {
        var iconUrl: String? = null
        var caption: String? = null
        var inactive = false
        var id = DUMMY_CONFIGURATION_INT

        abstract fun fromJsonItem(jsonParser: JsonParser): ProfileItem
        abstract override fun toJson(): JSONObject
    }

    class Title : ProfileItem() {
        /**
         * Delegates to fromJsonItem and returns the same mutated instance.
         */
        override fun fromJson(parser: JsonParser): Jsonable {
            return fromJsonItem(
                parser
            )
        }

        override fun fromJsonItem(jsonParser: JsonParser): ProfileItem {
            // str returns a nullable String, which fits the nullable caption and iconUrl fields
            // without assertion.
            caption = jsonParser.str("TitleName", "")
            id = jsonParser.parseInt("TitleId", id)
            inactive = jsonParser.bool("IsInActive", false)
            // Title and Equipment use the key "IconURL" while Department uses "IconUrl"; each
            // class reads and writes its own spelling.
            iconUrl = jsonParser.str("IconURL", "")
            return this
        }

        override fun toJson(): JSONObject {
            return JsonBuilder()
                .add("TitleName", caption)
                .add("TitleId", id)
                .add("IconURL", iconUrl)
                .add("IsInActive", inactive)
                .get()
        }
    }

    class Department : ProfileItem() {
        /**
         * Unlike the other text fields it defaults to null rather than "" when the key is absent.
         */
        var pttChannelId: String? = null

        override fun fromJson(parser: JsonParser): Jsonable {
            return fromJsonItem(
                parser
            )
        }

        override fun fromJsonItem(jsonParser: JsonParser): ProfileItem {
            id = jsonParser.parseInt("DepartmentId", id)
            caption = jsonParser.str("DepartmentName", "")
            iconUrl = jsonParser.str("IconUrl", "")
            inactive = jsonParser.bool("IsInActive", false)
            pttChannelId = jsonParser.str("PttChannelId", null)
            return this
        }

        override fun toJson(): JSONObject {
            return JsonBuilder()
                .add("DepartmentName", caption)
                .add("DepartmentId", id)
                .add("IconUrl", iconUrl)
                .add("IsInActive", inactive)
                .add("PttChannelId", pttChannelId).get()
        }
    }

    class Equipment : ProfileItem() {
        override fun fromJson(parser: JsonParser): Jsonable {
            return fromJsonItem(
                parser
            )
        }

        override fun fromJsonItem(jsonParser: JsonParser): ProfileItem {
            id = jsonParser.parseInt("EquipmentId", id)
            caption = jsonParser.str("EquipmentName", "")
            iconUrl = jsonParser.str("IconURL", "")
            inactive = jsonParser.bool("IsInActive", false)
            return this
        }

        override fun toJson(): JSONObject {
            return JsonBuilder()
                .add("EquipmentName", caption)
                .add("IconURL", iconUrl)
                .add("IsInActive", inactive)
                .add("EquipmentId", id)
                .get()
        }
    }

    /**
     * Plain holder filled by UserDetails.fromJson and written out flat as "Phone", "AreaCodePda"
     * and "PhonePda", not as a nested object.
     */
    class Telephony {
        var phone = ""
        var areaCodePda = ""
        var phonePda = ""
    }

    /**
     * One dispatched incident for the user; incidentId and statusIcon can be set only through
     * fromJson or fromIncidentDetails.
     */
    class MissionData {
        var incidentId: Long = 0
            private set
        private var isOneByOneIncident = false
        var userIncidentLastStatus = 0
        var isActiveInIncidentStatus = false
        var statusIcon: String? = null
            private set

        /**
         * Sets just the id and status; isOneByOneIncident, isActiveInIncidentStatus and statusIcon
         * keep their current values.
         */
        fun fromIncidentDetails(incidentId: Long, lastIncidentStatus: Int) : MissionData {
            this.incidentId = incidentId
            this.userIncidentLastStatus = lastIncidentStatus
            return this
        }

        /**
         * Missing ids and status become -1, while a newly constructed MissionData starts them at
         * 0.
         */
        fun fromJson(jsonObject: JSONObject) : MissionData {
            val parser = JsonParser(jsonObject)

            incidentId = parser.lng("IncidentId", -1L)
            isOneByOneIncident = parser.bool("IsOneByOneIncident", false)
            userIncidentLastStatus = parser.parseInt("UserIncidentLastStatus", -1)
            isActiveInIncidentStatus = parser.bool("IsActiveInIncidentStatus", false)
            statusIcon = parser.str("StatusIcon", "")

            return this
        }

        /**
         * A JSONException from any put is swallowed, so the object is returned holding whatever
         * keys were added before it.
         */
        fun toJson(): JSONObject {
            val missionJsonObject = JSONObject()

            try {
                missionJsonObject.put("IncidentId", incidentId)
                missionJsonObject.put("IsOneByOneIncident", isOneByOneIncident)
                missionJsonObject.put("UserIncidentLastStatus", userIncidentLastStatus)
                missionJsonObject.put("IsActiveInIncidentStatus", isActiveInIncidentStatus)
                missionJsonObject.put("StatusIcon", statusIcon)
            } catch (e: JSONException) { }

            return missionJsonObject
        }
    }

    class AddressDesc : Jsonable {
        var city = ""
        var entrance = ""
        var apartment = ""
        private var neighborhood = ""
        var zip = ""
        private var addressId = 0
        var floor = 0
        private var organizationId = 0
        private var addressType = 0
        var number = ""
        var longitude = 0.0
        var street = ""
        private var mobileUserId = 0
        var comments = ""
        var latitude = 0.0
        private var isPrimary = false
        var addressTitle = ""

        /**
         * Each string read ends in !!, so a null result from str raises a NullPointerException out
         * of this method. Numeric fields default to -1 and coordinates to -1.0 when absent,
         * although new instances start them at 0.
         */
        override fun fromJson(jsonParser: JsonParser): AddressDesc {
            city = jsonParser.str("City", "")!!
            entrance = jsonParser.str("Entrance", "")!!
            apartment = jsonParser.str("Apartment", "")!!
            neighborhood = jsonParser.str("Neighborhood", "")!!
            zip = jsonParser.str("Zip", "")!!
            addressId = jsonParser.parseInt("AddressId", -1)
            floor = jsonParser.parseInt("Floor", -1)
            organizationId = jsonParser.parseInt("OrganizationId", -1)
            addressType = jsonParser.parseInt("AddressType", -1)
            number = jsonParser.str("Number", "")!!
            longitude = jsonParser.dbl("Longitude", -1.0)
            street = jsonParser.str("Street", "")!!
            mobileUserId = jsonParser.parseInt("MobileUserId", -1)
            comments = jsonParser.str("Comments", "")!!
            latitude = jsonParser.dbl("Latitude", -1.0)
            isPrimary = jsonParser.bool("IsPrimary", false)
            addressTitle = jsonParser.str("AddressTitle", "")!!
            return this
        }

        /**
         * The Int fields are widened to Long before being added; private fields such as addressId
         * and isPrimary reach the output only here.
         */
        override fun toJson(): JSONObject {
            return JsonBuilder()
                .add("City", city)
                .add("Entrance", entrance)
                .add("Apartment", apartment)
                .add("Neighborhood", neighborhood)
                .add("Zip", zip)
                .add("AddressId", addressId.toLong())
                .add("Floor", floor.toLong())
                .add("OrganizationId", organizationId.toLong())
                .add("AddressType", addressType.toLong())
                .add("Number", number)
                .add("Longitude", longitude)
                .add("Street", street)
                .add("MobileUserId", mobileUserId.toLong())
                .add("Comments", comments)
                .add("Latitude", latitude)
                .add("IsPrimary", isPrimary)
                .add("AddressTitle", addressTitle)
                .get()
        }
    }

    companion object {
        /**
         * Shared default id for ProfileItem subclasses before or without parsing.
         */
        private const val DUMMY_CONFIGURATION_INT = -1

        /**
         * Only -1 counts as invalid: indexIsValid(-1) is false, while indexIsValid(-2) and
         * indexIsValid(0) are both true.
         */
        fun indexIsValid(index: Int) : Boolean {
            return index != -1
        }
    }
}
