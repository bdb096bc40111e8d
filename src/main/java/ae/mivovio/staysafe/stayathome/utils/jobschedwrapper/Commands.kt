/*
 * Command values written into job extras and used as tag prefixes.
 */
package ae.mivovio.staysafe.stayathome.utils.jobschedwrapper

enum class Commands {
    NONE,
    SCHEDULED_JOB,
    SCHEDULED_HTTP,
    SCHEDULED_CALLBACK
}
