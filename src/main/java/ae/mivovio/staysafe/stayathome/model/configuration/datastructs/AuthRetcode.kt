/*
 * Maps integer authentication result codes to named outcomes and converts raw numbers back to
 * them.
 */
package ae.mivovio.staysafe.stayathome.model.configuration.datastructs

enum class AuthRetcode(val value: Int) {
    AllOk(0),
    InvalidUserNameOrPassword(1),
    UserAlreadyLogin(2),
    UserNotAuthorized(3),
    UserLockedOut(4),
    PasswordExpired(5),
    UserNotApproved(6),
    ResetKeyInvalid(7),
    ResetKeyExpired(8),
    TwoPhaseAuthRequired(9),
    TwoPhaseAuthRequiredButNotPossible(10),

    UnknownReason(100),
    ;

    companion object {
        /**
         * Scans the constants in turn; an unmatched code such as 42 returns UnknownReason rather
         * than throwing.
         */
        fun valueOf(valueAsRetcode: Int): AuthRetcode {
            for (e in values())
                if (e.value == valueAsRetcode)
                    return e

            return UnknownReason
        }
    }
}
