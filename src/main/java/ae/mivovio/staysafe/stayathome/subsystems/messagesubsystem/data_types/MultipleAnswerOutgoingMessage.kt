/*
 * Builds an outgoing multiple-choice question. setKind marks the kind, setChoices stores one
 * answer entry per label, and toJson adds those entries to the parent's JSON.
 */
package ae.mivovio.staysafe.stayathome.subsystems.messagesubsystem.data_types

import ae.mivovio.staysafe.stayathome.utils.json.JsonBuilder
import ae.mivovio.staysafe.stayathome.utils.json.JsonParser
import ae.mivovio.staysafe.stayathome.utils.json.Jsonable

import org.json.JSONObject

class MultipleAnswerOutgoingMessage: OutgoingMessage() {

	private class Choice: Jsonable {
		private var answerText:String = ""

		override fun fromJson(jsonParser:JsonParser): Jsonable {
			this.answerText = jsonParser.safeStr("AnswerText", this.answerText)
			return this
		}

		override fun toJson(): JSONObject {
			return JsonBuilder().add("AnswerText", this.answerText).get()
		}

		fun setAnswerText(answerText:String): Choice {
			this.answerText = answerText
			return this
		}
	}

	private val choices = ArrayList<Choice>()

	override fun setKind() {
		kindId = MessageKind.MULTIPLE_CHOICE_QUESTION
	}

	/**
	 * Replaces any earlier choices. Labels keep their iteration order, and duplicates are kept.
	 */
	fun setChoices(labels: Collection<String>): MultipleAnswerOutgoingMessage {
		this.choices.clear()
		for (s in labels) {
			this.choices.add(Choice().setAnswerText(s))
		}
		return this
	}

	override fun toJson(): JSONObject {
		// Starts from the parent's JSON, then adds the choices as a MultipleChoices array inside
		// its UserMessage entry.
		val builder = JsonBuilder().from(super.toJson())
		builder.edit("UserMessage").addArray("MultipleChoices", this.choices)
		return builder.get()
	}
}
