/*
 * Gives the panic states from which a panic may start, building a new set on each call.
 */
package ae.mivovio.staysafe.stayathome.model.panic

internal object StatesFromWhichPanicStartIsAllowed : () -> Set<PanicState> {
    override fun invoke(): Set<PanicState> {
        return setOf(PanicState.ROUTINE,
                PanicState.COUNTDOWN,
                PanicState.BRACING_FOR_PANIC)
    }
}
