/*
 * RuntimeException with a doLog flag that defaults to false. A null message becomes empty text,
 * and a null cause becomes a new RuntimeException.
 */
package ae.mivovio.staysafe.stayathome.utils.exceptions

open class CaughtException : RuntimeException {

    var doLog : Boolean = false

    constructor() : super()

    constructor(message: String?) : super(message.orEmpty())

    constructor(message: String?, cause: Throwable?) : super(message.orEmpty(), cause)

    constructor(cause: Throwable?) : super(cause ?: RuntimeException())
}
