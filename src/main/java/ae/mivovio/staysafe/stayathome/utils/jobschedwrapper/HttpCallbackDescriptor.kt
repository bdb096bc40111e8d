package ae.mivovio.staysafe.stayathome.utils.jobschedwrapper

import ae.mivovio.staysafe.stayathome.model.transport.HttpRetcode
import ae.mivovio.staysafe.stayathome.utils.time.TimeCalc

/**
 * Stored in JobSchedulerService.httpRegistrar under the job tag.
 */
data class HttpCallbackDescriptor(val jobCallback: (HttpRetcode, Long) -> Boolean) {
    // Time at which the callback was registered
    val placed : Long = TimeCalc.currMs()
}
