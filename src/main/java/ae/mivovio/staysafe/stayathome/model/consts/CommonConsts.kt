/*
 * Groups the app's fixed values into nested objects: broadcast actions, behaviour switches, HTTP
 * header values, numeric server codes and statuses, preference keys, launch extras,
 * organisation-config ids, listener registrar keys and format templates. Every entry is a
 * compile-time const except the disclaimer URL, which is built lazily because it interpolates a
 * runtime value. Callers reach entries by their nested path, for example CommonConsts.Http.POST.
 */
package ae.mivovio.staysafe.stayathome.model.consts

import ae.mivovio.staysafe.stayathome.utils.strings.StrUtils

/**
 * A set of const strings used in the application
 */
object CommonConsts {
    object Actions {
        /**
         * Each action is prefixed with the app package, the usual Android convention for custom
         * intent actions, so sender and receiver must use this same constant.
         */
        const val LOCATION_NO_SEND_READOUT = "ae.mivovio.staysafe.stayathome.GPS_NO_SEND_READOUT_ACTION"
        const val LOCATION_READOUT = "ae.mivovio.staysafe.stayathome.GPS_READOUT_ACTION"
        const val GPS_TRIGGER_READOUT = "ae.mivovio.staysafe.stayathome.GPS_TRIGGER_READOUT_ACTION"
        const val HEARTBEAT_BROADCAST_ACTION = "ae.mivovio.staysafe.stayathome.HEARTBEAT_BROADCAST_ACTION"
        const val ACTION_BEACON_READOUT = "ae.mivovio.staysafe.stayathome.ACTION_BEACON_READOUT"
    }

    /**
     * Detailed behaviour changing flags
     */
    object Behaviour {
        /**
         * These switches are const false, so any code branch they guard is a constant condition
         * and turning one on needs a rebuild.
         */
        const val verboseVideoDebugging = false
        /**
         * The L suffix makes this a Long, so it can be passed where a Long duration is expected
         * without conversion.
         */
        const val TIMEOUT_FOR_BLOCKING_LOCATION_REQUEST = 5000L
        const val forceEnableVideo = false
    }
    object Http {
        const val GET = "GET"
        const val POST = "POST"
        const val CONTENT_TYPE = "Content-Type"
        /**
         * This is the value paired with the CONTENT_TYPE header name above, and it declares UTF-8
         * explicitly for JSON bodies.
         */
        const val CONTENT_JSON_UTF8 = "application/json; charset=utf-8"
        const val JSON_FORMAT = "json"
    }
    /**
     * All nine codes are distinct decimal ints, so they can serve as separate when-branches.
     */
    object MmisCodes {
        const val REMOTE_CONTROL = 700
        const val MESSAGE_PUSH = 120
        const val INCIDENT_CLOSE = 110
        const val MISSION_DETAILS_UPDATE = 103
        const val MISSION_LOCATION_UPDATE = 104
        const val MISSION_USER_CANCELLED = 310
        const val NEW_INCIDENT_REQUEST = 102
        const val ESCORT_WARNING = 160
        const val ESCORT_ACTIVATION = 170
    }

    object PrefKeys {
        /**
         * The string value, not the constant name, is the stored key, so changing a value orphans
         * data saved under the old key.
         */
        const val DEVICE_UNIQUE_ID = "device_id"
        const val ALLOW_COMM_ON_ROUTINE = "AllowCommunicationOnRoutine"
        const val USER_ACCEPTED_EULA = "UserAcceptedEula"
        const val FORCE_NO_PATTERN_CODE_PREF_KEY = "ForceNoPatternCodePrefKey"
        const val LEGACY_APPS_TOKEN = "LegacyAppsToken"
        const val SHOULD_SHOW_INSTRUCTIONS_SCREEN = "should_show_instructions_screen"
    }

    object StatusesInServer {
        /**
         * These are plain Int values written in hex, and all are distinct. Each manual variant is
         * one above its automatic twin, for example ON_WAY_TO_EVENT 0x6e (110) and
         * ON_WAY_TO_EVENT_MANUAL 0x6f (111).
         */
        const val RECEIVED = 0x03
        const val SENT_TO_USER = 0x64
        const val WAS_IN_PANIC = 0x98
        const val IN_PANIC = 0x97
        const val ACKNOWLEDGE_EVENT = 0x73
        const val ON_WAY_TO_EVENT = 0x6e
        const val ON_WAY_TO_EVENT_MANUAL = 0x6f
        const val ARRIVED_TO_EVENT_MANUAL = 0x79
        const val ARRIVED_TO_EVENT = 0x78
        const val BACK_TO_ROUTINE = 0xd2
        const val CALLED_FOR_EVENT = 0x65
        const val USER_DID_NOT_RESPOND = 0x15
        const val CANT_GO_TO_EVENT = 0x14
        const val ATTACH_TO_EVENT_FAILED = 0xa
        const val FINISHED_EVENT_MANUAL = 0xc9
        const val FINISHED_EVENT = 0xc8
        const val CANCELED_EVENT = 0x12c
        const val CANCELED_EVENT_MANUAL = 0x12d
        const val CLOSED_EVENT_FROM_SERVER = 0xfa
        const val STOP_USER_FROM_DISPATCHER = 0xfb
        const val APPROVED_INCIDENT_CLOSED_BY_DISPATCHER = 0xfc
        const val APPROVED_RESPONDER_ABORTED_BY_DISPATCHER = 0xfd
        const val CANCELLED_BY_SERVER = 0x136
        const val SKIPPED_BY_SERVER = 0x137
    }

    object RequestCodes {
        /**
         * Both codes fit in 16 bits (0x3232 = 12850, 0xf1c5 = 61893), which AndroidX activity
         * result request codes require.
         */
        const val HEARTBEAT_BROADCAST_REQUEST = 0x3232
        const val LOCATION_DRIVER_RESOLUTION = 0xf1c5
    }

    object LaunchParams {
        /**
         * Sender and receiver of a launch must agree on these extra keys, so renaming a value
         * breaks existing intents.
         */
        const val LAUNCH_BUNDLE_EXTRA = "LaunchBundleExtra"
        const val PANIC_REQUEST = "panic"
        const val ALLOW_AUTO_SOS = "AllowAutoSos"
        const val PANIC_REQUEST_NOW = "now"
        const val PANIC_REQUEST_BY_TIMEOUT = "PanicRequestByTimeout"
        const val SHOW_KICKED_AWAY_MESSAGE = "ShowKickedAwayMessage"
    }

    /**
     * Properties that can change that are related to the organisation
     * configuration
     */
    object OrgConfigs {
        /**
         * These are numeric setting ids, distinct within this object, and are compared as plain
         * Ints.
         */
        const val PERMISSION_CHANGE_USER = 13
        const val ALLOW_TO_EDIT_FORMS = 95
        const val ENABLE_UNITS = 94
        const val ENABLE_VIDEO_STREAMING_IN_STATES = 98
        const val SIREN_REPEAT_INTERVAL = 90
        const val DISTANCE_UNIT_SYSTEM_TYPE = 76
        const val AUTO_START_VIDEO_ON_SOS = 77
        const val SOS_VIDEO_IS_ENABLED = 78
        const val CAN_GO_OFFLINE_WHEN_IN_INCIDENTS = 180
        const val GOING_TO_FOREGROUND_AFTER_BOOT = 173
        const val NOT_RELIABLE_LOCATION_FROM_MOBILE_TIME = 75
        const val CMS_ICON_URL = 248
        const val CMS_TEXT = 249
        const val INSTRUCTIONS_SCREEN_URL = 219
        const val NAVIGATE_BY_ADDRESS = 167
        const val BEACON_LOCATIONS_ENABLED = 227
        const val INTERCOM_APP_ID = 141
        const val INTERCOM_API_KEY = 151
        const val INTERCOM_SHOW = 140
        const val ENABLE_FLIC_BUTTON = 143
        const val INDOO_RS_API_KEY = 144
        const val ENABLE_AUTO_SOS = 146
        const val ORGANISATION_LOGO = 125
        const val SKIP_DIALING_ON_SOS = 195
        const val DEFAULT_EMERGENCY_NUMBER = 82
        const val SIMPLE_MESSAGE_CAPTION = 192
        const val SHOW_GROUP_ON_APP_BAR = 168
        const val TIME_IN_MINUTES_FOR_APP_PATTERN_PROTECTION = 169
        const val TUTORIAL_MOBILE_MENU_ICON_URL = 203
        const val PRIMARY_INCIDENT_STATUS_IN_URL = 177
        const val KEEP_ALIVE_DURATION = 176
        const val RADIUS_FOR_ON_SCENE_REPORT = 129
        const val NON_EMERGENCY_CALL_CENTRE = 130
        const val TUTORIAL_MOBILE_MENU_TEXT = 202
        const val USE_FRONT_CAMERA_BY_DEFAULT = 162
        const val RESPONDER_DEFAULT_TAB_WHEN_ON_SCENE = 196
        const val URL_MAP_PLACEHOLDER_FOR_PASSIVE = 153
    }

    /**
     * Various URL endpoints
     */
    object CommonUrls {
        /**
         * The value cannot be const because it interpolates StrUtils.wm. The lazy block runs once
         * on first read and caches the result. The placeholders are filled positionally by
         * String.format as %s, %d, %s, so passing a non-integer for the middle one throws
         * IllegalFormatConversionException.
         */
        val DISCLAIMER_URL: String by lazy {
            "https://eula.${StrUtils.wm}.com/mobile-sos-eula?region_server=%s&orgid=%d&app_lang=%s"
        }
    }

    /**
     * Fixed event registrar keys.
     */
    object EventRegistrars {
        /**
         * These values act as registrar keys, so each must stay unique. They are.
         */
        const val JS_PLUGIN_REGISTRAR = "JSPlugin"
        const val CONFIG_CHANGE_REGISTRAR = "ConfigChangeRegistrar"
        const val INCIDENT_CHANGE_REGISTRAR = "IncidentChangedRegistrar"
        const val PUSH_NOTIFICATIONS_REGISTRAR = "PushNotificationRegistrar"
        const val SYSTEM_STATE_REGISTRAR = "SystemStateRegistrar"
        const val COUNTDOWN_SOS_REGISTRAR = "CountdownSos"
    }

    /**
     * Manual web service call templates
     */
    object WebServicesTemplates {
        /**
         * There are twelve positional placeholders. oid, ac, ic, gd, ba and ag take integers, and
         * the rest take strings. The last %s is appended directly after the to value with no
         * separator.
         */
        const val WS_MMIS_301 = "uid:%s;oid:%d;di:%s;la:%s;lo:%s;ac:%d;ic:%d;gd:%d;ba:%d;ag:%d;to:%s%s"
    }

    /**
     * Firebase Consts
     */
    object FCMConsts {
        /**
         * These two entries are a paired pair of storage keys. Their values differ from every
         * PrefKeys value, so they do not overwrite those entries.
         */
        const val FCM_STORED_KEY = "FCM_TOKEN_KEY"
        const val FCM_KEY_TIMESTAMP = "FCM_TIMESTAMP_KEY"
    }
}
