/*
 * Predicate that matches a message when its body and header, joined by a space with nulls as
 * empty, contain the term ignoring case.
 */
package ae.mivovio.staysafe.stayathome.subsystems.messagesubsystem

import ae.mivovio.staysafe.stayathome.subsystems.messagesubsystem.data_types.MessageDesc

internal class SearchTermFilter(
    private val filterByTerm: String) : (MessageDesc) -> Boolean {

    override operator fun invoke(message: MessageDesc): Boolean =
        "${message.message ?: ""} ${message.header ?: ""}".contains(
            filterByTerm,
            true)
}
