/*
 * An unchecked exception that carries an HTTP result code and a prognosis telling the caller which
 * kind of recovery, if any, may be tried.
 */
package ae.mivovio.staysafe.stayathome.controllers.videocontroller

import ae.mivovio.staysafe.stayathome.model.transport.HttpRetcode

class VideoException(val resultCode: HttpRetcode, val prognosis: Prognosis) : RuntimeException() {
    enum class Prognosis { NON_RECOVERABLE, RECOVERABLE_BY_FULL_RESTART, RECOVERABLE_BY_REPEATING_ARCHIVE, RECOVERABLE_BY_RECONNECTION }
}
