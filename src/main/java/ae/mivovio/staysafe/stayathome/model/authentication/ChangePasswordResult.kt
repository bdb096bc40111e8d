/*
 * Pairs a change-password outcome code with an optional server message. fromCode maps an integer
 * to the Code with the same enumeratedCode and falls back to defaultCode, which is FAILED unless
 * given, for any unknown number; e.g. 1 or 5 gives FAILED.
 */
package ae.mivovio.staysafe.stayathome.model.authentication

class ChangePasswordResult(var result: Code, var serverMessage: String?)
{
    enum class Code(val enumeratedCode: Int)
    {
        SUCCESS(0),
        PASSWORD_TOO_SHORT(2),
        PASSWORDS_DONT_MATCH(3),
        PASSWORD_IN_USE(4),
        FAILED(100);

        companion object
        {
            fun fromCode(enumeratedCode: Int, defaultCode: Code = FAILED): Code
            {
                var result = defaultCode

                // This is a linear scan, and the first match wins; the codes are distinct.
                for (state in Code.values())
                {
                    if (enumeratedCode == state.enumeratedCode)
                    {
                        result = state
                        break
                    }
                }

                return result
            }
        }
    }
}
