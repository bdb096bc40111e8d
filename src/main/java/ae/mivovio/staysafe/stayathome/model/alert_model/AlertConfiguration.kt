/*
 * Keeps one sound entry per AlertSoundType, together with a timer period, and converts them to and
 * from JSON. Every slot that is missing or fails Entry.isValid is filled with a shared default
 * entry. The default is the ding entry for ding types and the alert entry for all others, both
 * built from the constructor URIs. This filling runs once at construction and again at the end of
 * each fromJson, so lookups after either step find an entry for every type. toJson writes only
 * valid entries. The defaults keep type NONE, so they are never serialised.
 */
package ae.mivovio.staysafe.stayathome.model.alert_model

import ae.mivovio.staysafe.stayathome.utils.json.JsonBuilder
import ae.mivovio.staysafe.stayathome.utils.json.JsonParser
import ae.mivovio.staysafe.stayathome.utils.json.Jsonable

import android.net.Uri
import android.util.SparseArray

import java.util.EnumMap

import org.json.JSONObject

class AlertConfiguration(defaultAlertUri: Uri, defaultDingUri: Uri) : Jsonable {

    var timerPeriodSec = 30L

    private val soundMap= EnumMap<AlertSoundType, Entry>(AlertSoundType::class.java)

    /**
     * Built once and shared by every slot it fills; the sound name doubles as its path.
     */
    private val defaultAlertEntry = defaultAlert(defaultAlertUri, DEFAULT_ALERT_NAME)

    private val defaultDingEntry = defaultAlert(defaultDingUri, "Device Default")

    /**
     * True once every AlertSoundType has a map entry, which the constructor's normalisation
     * already ensures.
     */
    val isValid: Boolean get() = soundMap.size == AlertSoundType.values().size

    init {
        normaliseConfigurationWithDefaults()
    }

    private fun defaultAlert(defaultAlertUri: Uri, soundName: String) =
        Entry()
            .setSoundId(-1L)
            .setSoundName(soundName)
            .setSoundPath(soundName)
            .setSoundUrl(defaultAlertUri)

    /**
     * A null type yields null rather than a lookup.
     */
    fun getSoundInfoForType(type: AlertSoundType?) = type?.run { soundMap[this] }

    fun put(type: AlertSoundType, entry: Entry)= apply {
        soundMap[type] = entry
    }

    override fun fromJson(jsonParser: JsonParser): AlertConfiguration{
        // The current value is passed as the fallback, so an absent key leaves 30 or the last
        // loaded period.
        timerPeriodSec = jsonParser.lng(TIMER_PERIOD_SEC, timerPeriodSec)
        val entries = jsonParser.jsonArrayParser(USER_SOUNDS)
            .asJsonableArrayList(Entry::class.java)
        soundMap.clear()
        // A blank entry fails isValid, so normalisation replaces it unless a parsed entry supplies
        // SILENCE.
        soundMap[AlertSoundType.SILENCE] = Entry()
        // Duplicate types keep the last entry; unknown types land under NONE.
        entries.forEach { entry -> soundMap[entry.soundNotificationType] = entry }
        normaliseConfigurationWithDefaults()
        return this
    }

    override fun toJson() =
        JsonBuilder()
            .add(TIMER_PERIOD_SEC, timerPeriodSec)
            .addArray(USER_SOUNDS, soundMap.values.filter(Entry::isValid))
            .get()

    private fun normaliseConfigurationWithDefaults() {
        AlertSoundType.values().forEach {
            // The defaults also fail isValid because their type is NONE, so they are reassigned on
            // every pass.
            if (soundMap[it].let { entry -> entry == null || !entry.isValid }) {
                soundMap[it] = if (it.isDing) defaultDingEntry else defaultAlertEntry
            }
        }
    }

    class Entry : Jsonable {

        var soundNotificationType = AlertSoundType.NONE
            private set

        var soundId = -1L
            private set

        var soundName = ""

        var soundPath: String = ""

        var soundUrl: Uri = Uri.EMPTY

        /**
         * All four conditions must hold.
         */
        val isValid get() = soundNotificationType != AlertSoundType.NONE && soundUrl.toString().isNotEmpty() && soundName.isNotEmpty() && soundPath.isNotEmpty()

        override fun fromJson(jsonParser: JsonParser): Entry {
            // A missing field reads as -1 and resolves to NONE unless some type's server id is -1.
            soundNotificationType = jsonParser.parseInt(
                SOUND_NOTIFICATION_TYPE,
                -1
            ).run { lut[this] ?: AlertSoundType.NONE }
            soundId = jsonParser.lng(SOUND_ID, soundId)
            soundName = jsonParser.safeStr(SOUND_NAME, soundName)
            // Falls back to the sound name when no path is given; e.g. "beep.wav" becomes
            // "beep.mp3".
            soundPath = wavToMp3(jsonParser.safeStr(SOUND_PATH, soundName))
            soundUrl= Uri.parse(
                wavToMp3(
                    jsonParser.safeStr(
                        SOUND_URL,
                        ""
                    )
                )
            )
            return this
        }

        override fun toJson() = JsonBuilder()
            .add(SOUND_NOTIFICATION_TYPE, soundNotificationType.kindIdInServer)
            .add(SOUND_ID, soundId)
            .add(SOUND_NAME, soundName)
            .add(SOUND_PATH, soundPath)
            .add(SOUND_URL, soundUrl.toString())
            .get()

        internal fun setSoundUrl(soundUrl: Uri) =
            apply {
                this.soundUrl = soundUrl
            }

        internal fun setSoundId(soundId: Long) =
            apply {
                this.soundId = soundId
            }

        internal fun setSoundName(soundName: String) =
            apply {
                this.soundName = soundName
            }

        internal fun setSoundPath(soundPath: String) =
            apply {
                this.soundPath = soundPath
            }

        companion object {

            /**
             * Maps server kind ids to types and is built on first use.
             */
            private val lut: SparseArray<AlertSoundType> by lazy {
                SparseArray<AlertSoundType>().also {
                    AlertSoundType.actualValues().forEach { type ->
                        it.put(type.kindIdInServer, type)
                    }
                }
            }

        }

    }

    companion object {

        private const val TIMER_PERIOD_SEC = "TimerPeriod"
        private const val DEFAULT_ALERT_NAME = "Siren"
        private const val USER_SOUNDS = "UserSounds"

        private const val SOUND_NOTIFICATION_TYPE = "SoundNotificationType"
        private const val SOUND_ID = "SoundId"
        private const val SOUND_NAME = "SoundName"
        private const val SOUND_PATH = "SoundPath"
        private const val SOUND_URL = "SoundUrl"

        /**
         * Maps .wav paths to .mp3.
         */
        private fun wavToMp3(source: String) = source.replace(".wav", ".mp3")

    }

}
