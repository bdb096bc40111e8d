package ae.mivovio.staysafe.stayathome.model.alert_model

import ae.mivovio.staysafe.stayathome.utils.json.JsonBuilder
import ae.mivovio.staysafe.stayathome.utils.json.JsonParser
import ae.mivovio.staysafe.stayathome.utils.json.Jsonable

import org.json.JSONObject

/**
 * The data object containing a list of mp3 names, and URLs.
 */
class AlertCatalogue : Jsonable {

    private var entries = emptyArray<Entry>()

    /**
     * Builds a list of mp3 sound selections from the JSON value.
     * @param jsonParser the json parser containing the JSON value for processing.
     * @return [AlertCatalogue] containing all the JSON values.
     */
    override fun fromJson(jsonParser: JsonParser): AlertCatalogue {
        val jsonArrayParser = jsonParser.jsonArrayParser("Items")
        // Each item is parsed on its own, so a bad item doesn't abort the whole catalogue. A
        // failed item becomes a blank Entry with soundId -1, which keeps the array length equal to
        // the JSON array length.
        entries =
            Array(jsonArrayParser.jsonArray.length()) { index -> (try { Entry::class.java.newInstance().fromJson(jsonArrayParser.getJsonParser(index)) } catch (e: Exception) { null }) ?: Entry::class.java.newInstance()}
        return this
    }

    /**
     * Builds a list of mp3 sound selections to the JSON.
     * @return [JSONObject] containing all the JSON values.
     */
    override fun toJson() = JsonBuilder().addArray("Items", entries).get()

    /**
     * Only entries whose URL ends with from are changed. Returns this so calls can be chained.
     */
    fun enforceSuffixReplacement(from: String, to: String) =
        apply {
            entries
                .filter { it.soundUrl?.endsWith(from) ?: false }
                .forEach{ it.replaceSoundUrl(from, to)}
        }

    /**
     * Follows entries one to one, including invalid ones, and a null name shows as an empty
     * string. Its indices therefore match list() only when every entry is valid.
     */
    fun listNames(): Array<CharSequence> = Array<CharSequence>(entries.size) {"-"}.also { entries.map(Entry::soundName).forEachIndexed { index, entry -> it[index] = entry ?: ""} }

    fun list() = entries.filter(Entry::isValid)

    /**
     * True whenever the JSON had any items, even if none of them is valid.
     */
    val isValid get() = entries.isNotEmpty()

    class Entry : Jsonable {

        var soundId = -1L
            internal set
        var soundName: String? = ""
            internal set
        var soundUrl: String? = ""
            internal set

        override fun fromJson(jsonParser: JsonParser) =
            this.also {
                soundId = jsonParser.lng(SOUND_ID, soundId)
                soundName = jsonParser.str(SOUND_NAME, soundName)
                soundUrl= jsonParser.str(SOUND_URL, soundUrl)
            }

        override fun toJson() =
            JsonBuilder()
                .add(SOUND_ID, soundId)
                .add(SOUND_NAME, soundName)
                .add(SOUND_URL, soundUrl)
                .get()

        internal fun replaceSoundUrl(from: String, to: String) {
            soundUrl = soundUrl?.replace(from, to)
        }

        // Blank and failed entries keep soundId -1, and an id of 0 is also rejected.
        val isValid get() = soundId > 0L

        companion object {

            private var SOUND_ID = "SoundId"
            private var SOUND_NAME = "SoundName"
            private var SOUND_URL = "SoundUrl"

        }
    }
}
