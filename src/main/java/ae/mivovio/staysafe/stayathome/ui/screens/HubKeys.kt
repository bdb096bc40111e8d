/*
 * Fixed set of ten hub keys, NONE among them.
 */
package ae.mivovio.staysafe.stayathome.ui.screens

enum class HubKeys {
    NONE,
    JOURNAL,
    ONLINE_STATE,
    REPORT,
    PROFILE,
    SITUATION,
    RESPONDER,
    PANIC,
    MESSAGE,
    CMS
}
