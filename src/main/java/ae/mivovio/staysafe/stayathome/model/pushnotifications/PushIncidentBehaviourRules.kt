/*
 * Keeps Rules flags per incident id in one process-wide, lazily created instance. rule() sets or
 * clears a flag and returns the instance, so calls can be chained. has() reads a flag and gives
 * false for unknown incidents. shutdown() drops every entry.
 */
package ae.mivovio.staysafe.stayathome.model.pushnotifications

import java.util.EnumSet
import java.util.concurrent.ConcurrentHashMap

class PushIncidentBehaviourRules private constructor() {

    enum class Rules {
        NO_NOTIFICATION
    }

    companion object {
        fun shutdown() {
            instance.attributes.clear()
        }

        val instance by lazy {
            PushIncidentBehaviourRules()
        }
    }

    private val attributes = ConcurrentHashMap<Long, EnumSet<PushIncidentBehaviourRules.Rules>>()

    fun has(incidentId: Long, rule: PushIncidentBehaviourRules.Rules): Boolean {
        val rules = attributes[incidentId] ?: return false
        return rules.contains(rule)
    }

    fun rule(
        incidentId: Long,
        rule: PushIncidentBehaviourRules.Rules,
        state: Boolean
    ): PushIncidentBehaviourRules {
        // putIfAbsent returns null when the new empty set was just inserted, so the stored set is
        // fetched on the next line.
        var rules = attributes.putIfAbsent(incidentId, EnumSet.noneOf(Rules::class.java))
        if (rules == null) {
            rules = attributes[incidentId]
        }

        if (state) {
            rules?.add(rule)
        } else {
            rules?.remove(rule)
        }

        return this
    }

}
