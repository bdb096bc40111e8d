/*
 * Holds one parsed push notification: ids, priorities, enum codes, free-form attributes and the
 * raw message text. Values arrive as strings through the set* methods and setTagName, which
 * convert them and pass INVALID_FIELD or a NONE code as the fallback, or are restored in bulk by
 * fromBundle. toBundle and fromBundle use the same private key constants, so an object can be
 * passed through a Bundle and rebuilt. Enum fields cross that boundary as their numeric or string
 * codes and are looked up again by the companion valueOf or fromString functions.
 */
package ae.mivovio.staysafe.stayathome.model.pushnotifications

import ae.mivovio.staysafe.stayathome.utils.strings.StrUtils
import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable
import java.util.regex.Pattern

open class PNData: PNPayload {

    /**
     * Stays INVALID_FIELD until setTagName finds an mmis_ number, and isValid checks only this
     * field.
     */
    var tagNumber: Int = INVALID_FIELD

    var orgId:                    Long = 0
    var pid:                      Long = 0
    var userId:                   Long = 0
    var incidentId: Long   = 0
    var priority:                 Int  = 0
    var timeLeft:         Long = 0
    /**
     * The getter turns a stored null into NONE, so readers and toBundle always get a value that
     * has a code.
     */
    var actionType:               RemoteActionType?  = null
        get() = field ?: RemoteActionType.NONE
    var testId:                   Long = 0
    /**
     * Same null-to-NONE getter as actionType.
     */
    var reason:                   IncidentCancellationReason? = null
        get() = field ?: IncidentCancellationReason.NONE
    var wakeUpCall:                 String?           = null
    var testPriority:             Int               = 0
    /**
     * Holds the free-form string pairs added through putAttribute; toBundle stores it as a nested
     * Bundle under miscAttributes.
     */
    private var miscAttributes: Bundle  = Bundle()

    var updateType: UpdateType = UpdateType.NONE
    var sosActivateType : SosActivateType = SosActivateType.NONE
    /**
     * Unparsed payload text, carried through Bundles as a Parcelable.
     */
    var rawData           : RawData = RawData("")


    /**
     * Leaves every field at its declared default, so isValid is false until a tag name is parsed.
     */
    constructor() {}

    /**
     * Only the tag number decides validity; ids, priority and types may still hold 0 or
     * INVALID_FIELD.
     */
    fun isValid(): Boolean {
        return tagNumber != INVALID_FIELD
    }

    /**
     * Copy c'tor.
     *
     * @param pnData The push notification data object.
     */
    constructor(pnData: PNData) {
        tagNumber = pnData.tagNumber
        orgId = pnData.orgId
        pid = pnData.pid
        userId = pnData.userId
        incidentId = pnData.incidentId
        priority = pnData.priority
        timeLeft = pnData.timeLeft
        actionType = pnData.actionType
        testId = pnData.testId
        reason = pnData.reason
        wakeUpCall = pnData.wakeUpCall
        testPriority = pnData.testPriority
        // This assigns the same Bundle reference, so putAttribute on the copy also changes the
        // source object's attributes.
        miscAttributes = pnData.miscAttributes
        updateType = pnData.updateType
        sosActivateType = pnData.sosActivateType
        rawData = pnData.rawData
    }

    /**
     * Takes the digits after mmis_ as the tag number, e.g. "alert_mmis_42" gives 42, because
     * find() matches anywhere in the string. A name rejected by StrUtils.allValid resets the
     * number to INVALID_FIELD, while a name with no mmis_ digits leaves the previous number as it
     * was.
     */
    fun setTagName(tagName: String) {
        if (!StrUtils.allValid(tagName)) {

            tagNumber = INVALID_FIELD
            return
        }

        val m = Pattern.compile("mmis_([0-9]+)").matcher(tagName)

        if (m.find()) {
            try {
                tagNumber = StrUtils.toInt(m.group(1), INVALID_FIELD)
                return
            } catch (e: Exception) {
            }

        }

    }

    /**
     * Writes every field under the companion's key constants, with enums written as their codes
     * and sosActivateType as its string code, so fromBundle can read them back by the same keys.
     */
    open fun toBundle(): Bundle {
        val b = Bundle()

        b.putInt(TAG_NUMBER,tagNumber)
        b.putLong(ORG_ID,orgId!!)
        b.putLong(PID,pid!!)
        b.putLong(USER_ID,userId!!)
        b.putLong( MISSION_ID,incidentId!!)
        b.putLong(TIME_LEFT,timeLeft!!)
        b.putInt(ACTIONTYPE,actionType!!.code)
        b.putLong(TEST_ID,testId!!)
        b.putInt(PRIORITY,priority!!)
        b.putInt(REASON,reason!!.code)
        b.putString(WAKEUPCALL,wakeUpCall)
        b.putInt(TEST_PRIORITY,testPriority!!)
        b.putBundle(MISC_ATTRIBUTES,miscAttributes)
        b.putInt(UPDATE_TYPE,updateType!!.code)
        b.putParcelable(RAW_DATA,rawData)
        b.putString(SOS_ACTIVATE_TYPE, sosActivateType.code)

        return b

    }

    /**
     * Overwrites this object in place and returns it for chaining. A missing numeric key becomes
     * INVALID_FIELD (-1), not the 0 the fields start with, e.g. a Bundle without pid yields pid
     * -1.
     */
    open fun fromBundle(b: Bundle): PNData {

        tagNumber           = b.getInt(TAG_NUMBER,                                      INVALID_FIELD.toInt())
        orgId               = b.getLong(ORG_ID,         INVALID_FIELD.toLong())
        pid                 = b.getLong(PID,            INVALID_FIELD.toLong())
        userId              = b.getLong(USER_ID,        INVALID_FIELD.toLong())
        incidentId        = b.getLong(MISSION_ID,        INVALID_FIELD.toLong())
        timeLeft            = b.getLong(TIME_LEFT,      INVALID_FIELD.toLong())
        // A missing actionType reads -1, which is NONE's code.
        actionType          = RemoteActionType.valueOf(b.getInt(ACTIONTYPE,      -1))
        testId           = b.getLong(TEST_ID,   INVALID_FIELD.toLong())
        priority            = b.getInt(PRIORITY,        INVALID_FIELD.toInt())
        reason              = IncidentCancellationReason.valueOf(b.getInt(REASON,     IncidentCancellationReason.NONE.code))
        wakeUpCall          = b.getString(WAKEUPCALL,        "")
        testPriority         = b.getInt(TEST_PRIORITY,   0)
        miscAttributes      = b.getBundle(MISC_ATTRIBUTES) ?: Bundle()
        // No default is given, so a missing key reads 0; no UpdateType has code 0, so the lookup
        // falls through to NONE.
        updateType          = UpdateType.valueOf(b.getInt(UPDATE_TYPE))
        // An absent or unrecognised string makes fromString return null, which is mapped here to
        // NONE.
        sosActivateType     =  SosActivateType.fromString(b.getString(SOS_ACTIVATE_TYPE)) ?: SosActivateType.NONE
        rawData             = b.getParcelable<RawData>(RAW_DATA) ?:        RawData("")

        return this
    }

    /**
     * Each string setter below passes INVALID_FIELD, or the matching enum's NONE code, to StrUtils
     * as the fallback value for text it cannot convert.
     */
    fun setOrgId(orgId: String) {
        this.orgId = StrUtils.toLong(orgId, INVALID_FIELD.toLong())
    }

    fun setPid(pid: String) {
        this.pid = StrUtils.toLong(pid, INVALID_FIELD.toLong())
    }

    fun setUserId(userId: String) {
        this.userId = StrUtils.toLong(userId, INVALID_FIELD.toLong())
    }

    fun setIncidentId(incidentId: String) {
        this.incidentId = StrUtils.toLong(incidentId, INVALID_FIELD.toLong())
    }

    fun setTestId(testId: String) {
        this.testId = StrUtils.toLong(testId, INVALID_FIELD.toLong())
    }

    fun setPriority(priority: String) {
        this.priority = StrUtils.toInt(priority, INVALID_FIELD.toInt())
    }

    fun setTestPriority(priority: String) {
        this.testPriority = StrUtils.toInt(priority, INVALID_FIELD.toInt())
    }

    fun setSosActivateType(type: String) {
        this.sosActivateType = SosActivateType.fromString(type) ?: SosActivateType.NONE
    }

    /**
     * Accepts null and hands it to StrUtils.toInt; a number that matches no reason code still ends
     * as NONE through valueOf.
     */
    fun setReason(reason: String?) {
        this.reason = IncidentCancellationReason.valueOf(StrUtils.toInt(reason, IncidentCancellationReason.NONE.code))
    }

    fun setActionType(actionType: String) {
        this.actionType = RemoteActionType.valueOf(StrUtils.toInt(actionType, RemoteActionType.NONE.code))
    }

    fun setTimeLeft(timeLeft: String) {
        this.timeLeft = StrUtils.toLong(timeLeft, INVALID_FIELD.toLong())
    }

    fun putAttribute(key: String, value: String) {
        miscAttributes!!.putString(key, value)
    }

    fun hasAttribute(key: String): Boolean{
        return (miscAttributes?.keySet()?.contains(key) == true)
    }

    /**
     * Returns defValue when the key is absent.
     */
    fun getAttribute(key: String, defValue: String): String {
        return miscAttributes!!.getString(key, defValue)
    }

    /**
     * Parcels the single message string, writing it and reading it back in the same order.
     */
    data class RawData(val message: String): Parcelable {
        constructor(parcel: Parcel):this(parcel.readString() ?: "")

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeString(message)
        }

        override fun describeContents() = 0

        /**
         * Named CREATOR so that Android's Parcelable machinery finds it as the static creator
         * field.
         */
        companion object CREATOR : Parcelable.Creator<RawData> {
            override fun createFromParcel(parcel: Parcel): RawData {
                return RawData(parcel)
            }

            override fun newArray(size: Int): Array<RawData?> {
                return arrayOfNulls(size)
            }
        }
    }


    /**
     * valueOf returns NONE for any code not listed, including 0.
     */
    enum class IncidentCancellationReason(val code: Int) {
        NONE                            (-1),
        INCIDENT_CLOSED                 (1),
        ABORTED_FROM_INCIDENT      (2),
        TIME_PASSED                     (3),
        INCIDENT_CANCELLED_REASON  (4);

        companion object {
            fun valueOf(code: Int): IncidentCancellationReason {
                for (type in values()) {
                    if (code ==type.code)
                        return type
                }

                return NONE
            }
        }
    }

    /**
     * Lookup by code likewise yields NONE for unknown values, e.g. 9.
     */
    enum class RemoteActionType(val code: Int) {
        NONE            (-1),
        STATUS          (1),
        SYNC            (2),
        GPS             (3),
        DISABLE         (4),
        WAKE_UP_CALL    (5),
        KEEP_ALIVE      (6),
        ECHO            (7),
        REQUEST_LOGS    (8);


        companion object {
            fun valueOf(code: Int): RemoteActionType {
                for (type in values()) {
                    if (type.code == code)
                        return type
                }

                return NONE
            }
        }
    }

    /**
     * valueOf accepts a nullable Int and treats null as NONE's code.
     */
    enum class UpdateType(val code: Int) {
        NONE                                (-1),
        MISSION_KIND                        (1),
        PRIORITY                            (2),
        MANUAL_STATUS                       (3),
        FIRST_RESPONDER_ARRIVED             (4),
        FLASH_UPDATE                        (5),
        DYNAMIC_REPORT                      (6),
        FORM_VALUES                         (7),
        CALLER_DETAILS_CHANGED              (8),
        OTHER                               (9),
        SLA_ARRIVAL_TIME_CHANGED            (10),
        LOCATION_UPDATE                     (11),
        NEW_MESSAGE                         (12),
        DESTINATION_CHANGED                 (13);


        companion object {
            fun valueOf(intVal: Int?): UpdateType {
                val enumVal = intVal ?: NONE.code

                for (type in values()) {
                    if (enumVal == type.code)
                        return type
                }

                return UpdateType.NONE
            }
        }
    }

    /**
     * Matching ignores case, so "slaover" gives SLA_OVER, and null or unknown text gives null.
     */
    enum class SosActivateType(val code: String) {
        SLA_OVER("SlaOver"), ESCORT_OVER("EscortOver"), NONE("");

        companion object {
            fun fromString(code: String?) : SosActivateType? {
                // The elvis returns null at once when code is null; otherwise the loop runs, and a
                // miss falls through to the final return null.
                code?.let {
                    for (type in values())
                        if (type.code.equals(it, true))
                            return type
                } ?: return null

                return null
            }
        }
    }

    companion object {
        /**
         * Fallback stored when a numeric field is missing or unparsable, and the tagNumber value
         * that isValid rejects.
         */
        const val  INVALID_FIELD = -1

        private const val TAG_NUMBER = "tagNumber"
        private const val ORG_ID = "orgId"
        private const val PID = "pid"
        private const val USER_ID = "userId"
        /**
         * incidentId is stored under this key.
         */
        private const val MISSION_ID = "missionId"
        private const val TIME_LEFT = "time_left"
        private const val ACTIONTYPE = "actionType"
        private const val TEST_ID = "testId"
        private const val PRIORITY = "priority"
        private const val REASON = "reason"
        private const val WAKEUPCALL = "wakeUpCall"
        private const val TEST_PRIORITY = "testPriority"
        private const val MISC_ATTRIBUTES = "miscAttributes"
        private const val UPDATE_TYPE = "updateType"
        private const val SOS_ACTIVATE_TYPE = "sosActivateType"
        private const val RAW_DATA = "rawData"
    }
}
