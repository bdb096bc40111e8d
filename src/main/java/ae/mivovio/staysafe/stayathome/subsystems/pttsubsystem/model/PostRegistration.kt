/*
 * Posts body to uri through a new HttpTransceiver, passing null for both remaining arguments.
 */
package ae.mivovio.staysafe.stayathome.subsystems.pttsubsystem.model

import ae.mivovio.staysafe.stayathome.model.transport.HttpTransceiver

internal suspend fun postRegistration
(
    uri : String,
    body : String,
)
=  HttpTransceiver().post(uri, body, null, null)
