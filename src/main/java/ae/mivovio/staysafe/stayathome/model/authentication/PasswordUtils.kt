/*
 * Checks a candidate password against a length test, a blacklist test and a character-class test,
 * with the policy chosen by PolicyKind. The constructor reads userDetails from ConfigurationStore
 * and builds either a StrongPolicy, whose blacklist holds the current user name, or a WeakPolicy
 * with an empty blacklist. passwordStrengthTest then reports each failed test as a
 * StrengthCriterion, so an empty set means the password passes. policyStrength derives the kind
 * from PermissionProfileResolver.
 */
package ae.mivovio.staysafe.stayathome.model.authentication

import ae.mivovio.staysafe.stayathome.model.configuration.ConfigurationStore
import ae.mivovio.staysafe.stayathome.model.configuration.permresolvers.PermissionProfileResolver

import java.util.EnumSet
import java.util.HashSet

class PasswordUtils(policyKind: PolicyKind)
{
    enum class PolicyKind
    {
        WEAK,
        STRONG,
        ;
    }

    // ================================================================================================================================================================

    companion object
    {
        fun policyStrength(): PolicyKind
        {
            return if (PermissionProfileResolver().isStrongPasswordPolicy())
            {
                PolicyKind.STRONG
            }
            else
            {
                PolicyKind.WEAK
            }
        }
    }

    // ================================================================================================================================================================

    enum class StrengthCriterion
    {
        TOO_SHORT,
        BLACK_LIST_TEST,
        ENTROPY_TEST,
        ;
    }

    // ================================================================================================================================================================

    abstract inner class PasswordPolicy
    {
        val blackList = HashSet<String>()

        // Subclass initializers set this value: 8 for the strong policy and 6 for the weak one.
        var minLength: Int = 0

            protected set

        internal abstract fun entropyTest(password: String): Boolean

        // This adds to the existing entries rather than replacing them, and returns the policy so
        // the call can be chained onto construction.
        internal fun setBlackList(blackList: Collection<String>): PasswordPolicy
        {
            this.blackList.addAll(blackList)
            return this
        }

        internal fun lengthTest(password: String): Boolean
        {
            // A blank password fails regardless of length; e.g. with minLength 6, six spaces fail
            // while "abc123" passes.
            return password.isNotBlank() && password.length >= minLength
        }

        internal fun blackListTest(string: String): Boolean
        {
            // This is an exact, case-sensitive match on the whole password; e.g. the user name
            // "alice" blocks "alice" but not "Alice" or "alice1".
            return !blackList.contains(string)
        }
    }

    // ================================================================================================================================================================

    private inner class StrongPolicy: PasswordPolicy()
    {
        /**
         * There are four character classes: a digit, a symbol from the listed set, an upper-case
         * ASCII letter and a lower-case ASCII letter. Each must appear at least once.
         */
        internal val matchCriteria = arrayOf(
            """[0-9]""",
            """[!@#$%^&*(),._+\-=}{\]\[|":;?></~`'\\]""",
            """[A-Z]""",
            """[a-z]""")

        init
        {
            minLength = 8
        }

        override fun entropyTest(password: String): Boolean
        {
            // More complex to prevent people using simple passwords

            var  entropy = 0
            for (regex in matchCriteria)
            {
                // The surrounding .* lets matches, which must cover the whole input, find the
                // class anywhere in the password.
                val re = """.*$regex.*""".toRegex()

                entropy += if (re.matches(password))
                {
                    1
                }
                else
                {
                    0
                }
            }

            // The test passes only when all four classes matched; e.g. "Passw0rd" lacks a symbol,
            // scores 3 and fails, while "Passw0rd!" scores 4.
            return entropy == matchCriteria.size
        }
    }

    // ================================================================================================================================================================

    private inner class WeakPolicy: PasswordPolicy()
    {
        init
        {
            minLength = 6
        }

        override fun entropyTest(password: String): Boolean
        {
            // The weak policy has no character-class requirement, so ENTROPY_TEST is never
            // reported for it.
            return true
        }
    }

    // ================================================================================================================================================================

    val policy: PasswordPolicy

    init
    {
        // userDetails is read for both kinds, although only the strong policy uses the user name.
        val userDetails = ConfigurationStore.instance.userDetails

        policy = if (policyKind == PolicyKind.STRONG)
        {
            StrongPolicy().setBlackList(listOf(userDetails.userName))
        }
        else
        {
            WeakPolicy()
        }
    }

    // ================================================================================================================================================================

    fun passwordStrengthTest(password: String): EnumSet<StrengthCriterion>
    {
        // All three tests run independently, so several criteria can be reported at once; e.g.
        // "abc" under the strong policy yields TOO_SHORT and ENTROPY_TEST, and also
        // BLACK_LIST_TEST if it equals the user name.
        val result = EnumSet.noneOf(StrengthCriterion::class.java)

        if (!policy.lengthTest(password)) { result.add(StrengthCriterion.TOO_SHORT) }
        if (!policy.blackListTest(password)) { result.add(StrengthCriterion.BLACK_LIST_TEST) }
        if (!policy.entropyTest(password)) { result.add(StrengthCriterion.ENTROPY_TEST) }

        return result
    }
}
