/*
 * Holds one request to be sent later: URL, body, optional headers and connection params. The
 * method defaults to POST, the retry interval is fixed at 15_000, an atomic retry count starts at
 * 3, and an atomic done flag is included.
 */
package ae.mivovio.staysafe.stayathome.model.transport

import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

class PersistentSendJob constructor(val url: String,
                                    val postData: String,
                                    val attributes: Map<String, String>?,
                                    val params: HttpTransceiver.ConnectionParams?) {
  var method = "POST"
  val retryInterval: Long = 15_000
  val numRetries = AtomicInteger(3)

  val done = AtomicBoolean(false)
  val isDone:Boolean get() = done.get()

  //Returns true only for the call that marks the job done
  fun markDone(): Boolean = done.compareAndSet(false, true)
}
