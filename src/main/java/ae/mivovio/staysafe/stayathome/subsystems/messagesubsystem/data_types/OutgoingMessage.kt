/*
 * Holds an outgoing user message and converts it to and from the server's JSON, nesting every
 * field under a "UserMessage" key with a "MessageRecipients" array. Subclasses fix the message
 * kind through setKind, which the base constructor calls. Recipients come either from contact
 * descriptors or from parsed JSON. A validity time can only be loaded through fromJson, and it is
 * written back only while it is still ahead.
 */
package ae.mivovio.staysafe.stayathome.subsystems.messagesubsystem.data_types

import ae.mivovio.staysafe.stayathome.utils.date.DateHelpers
import ae.mivovio.staysafe.stayathome.utils.json.JsonBuilder
import ae.mivovio.staysafe.stayathome.utils.json.JsonParser
import ae.mivovio.staysafe.stayathome.utils.json.Jsonable
import ae.mivovio.staysafe.stayathome.utils.time.TimeCalc

import org.json.JSONObject

@Suppress("MemberVisibilityCanBePrivate", "unused", "MemberVisibilityCanPrivate")
abstract class OutgoingMessage: Jsonable {
    var header: String? = null
    var message: String? = null
    var messageHtml: String? = null
    @Suppress("CanBeParameter")
    var requestLocation: Boolean = false
    /**
     * Starts as NONE and is replaced by the subclass's setKind during construction.
     */
    var kindId: MessageKind = MessageKind.NONE
    var creatorMobileUserId: Long = -1
    /**
     * Milliseconds; stays -1 until fromJson reads a "Validity" value given either as milliseconds
     * or as ISO text.
     */
    private var validTimeStamp: Long = -1
    var priority = 1

    private val recipients = ArrayList<Recipient>()

    /**
     * Runs after the fields above are initialised, so the override can set kindId. Subclass fields
     * are not yet initialised at this point, so setKind should only touch base-class state.
     */
    init {
        setKind()
    }

    /**
     * Replaces all recipients and skips any contact whose type is null, so three contacts with one
     * untyped give two recipients.
     */
    fun setRecipientsFromContacts(recipients: Collection<MessageContactDescriptor>) {
        this.recipients.clear()
        this.recipients.addAll(recipients.mapNotNull {
            (it.type?.let { type -> Recipient(it.id, type) })
        })
    }

    protected abstract fun setKind()

    class Recipient(private var recipientId: Long, recipientType: MessageContactDescriptor.Type): Jsonable {
        private var recipientType: MessageContactDescriptor.Type? = recipientType

        // A null type is written as -1.
        override fun toJson(): JSONObject {
            return JsonBuilder(
                "RecipientId" to recipientId,
                "RecipientType" to (recipientType?.sendingId ?: -1)
            ).get()
        }

        override fun fromJson(jsonParser: JsonParser): Recipient {
            recipientId = jsonParser.lng("RecipientId", -1)
            recipientType = MessageContactDescriptor.Type.fromRecipientType(jsonParser.parseInt("RecipientType", -1))
            return this
        }
    }

    override fun toJson(): JSONObject {
        return JsonBuilder().setInvalidIntVal(-1).apply {
            add("UserMessage", JsonBuilder().apply {
                add("KindId", kindId.serverKey)
                add("Header", header)
                add("Message", message)
                add("MessageHtml", messageHtml)
                add("CreatorMobileUserId", creatorMobileUserId)
                // Validity is sent only while TimeCalc.secTo reports time left; a stamp of -1 or
                // one in the past is written as null.
                add("Validity", if (TimeCalc.secTo(validTimeStamp) > 0) DateHelpers.formatIso(validTimeStamp) else null)
                add("Priority", priority)
                add("RequestLocation", requestLocation)
                addArray("MessageRecipients", recipients)
            })
        }.get()
    }

    override fun fromJson(jsonParser: JsonParser): OutgoingMessage {
        val jp = jsonParser.jsonParser("UserMessage")
        // An absent key keeps the current value, so parsing a partial object overwrites only the
        // fields it contains.
        kindId = MessageKind.valueOf(jp.parseInt("KindId", kindId.serverKey))
        header = jp.str("Header", header)
        message = jp.str("Message", message)
        messageHtml = jp.str("MessageHtml", messageHtml)
        creatorMobileUserId = jp.lng("CreatorMobileUserId", creatorMobileUserId)
        validTimeStamp = jp.str("Validity")?.let { DateHelpers.msecOrIso2msec(it) } ?: validTimeStamp
        priority = jp.parseInt("Priority", priority)
        requestLocation = jp.bool("RequestLocation", requestLocation)
        // Recipients are replaced, not merged.
        recipients.clear()
        recipients.addAll(jp.jsonArrayParser("MessageRecipients").asJsonableArrayList(Recipient::class.java))
        return this
    }
}
