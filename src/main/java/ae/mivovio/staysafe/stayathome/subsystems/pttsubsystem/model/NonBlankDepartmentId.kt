/*
 * Predicate that accepts a department id only when it contains a non-whitespace character.
 */
package ae.mivovio.staysafe.stayathome.subsystems.pttsubsystem.model

internal object NonBlankDepartmentId : (String) -> Boolean {
    override fun invoke(departmentId: String): Boolean {
        return departmentId.isNotBlank()
    }
}
