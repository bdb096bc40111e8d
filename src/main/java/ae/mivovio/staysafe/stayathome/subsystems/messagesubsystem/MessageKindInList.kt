/*
 * Predicate that accepts a message kind only if the given list contains it; an empty list accepts
 * no kind.
 */
package ae.mivovio.staysafe.stayathome.subsystems.messagesubsystem

internal class MessageKindInList(
    private val kinds: List<AppMessageKind>) : (AppMessageKind) -> Boolean {

    override operator fun invoke(kind: AppMessageKind): Boolean =
        kinds.contains(kind)
}
