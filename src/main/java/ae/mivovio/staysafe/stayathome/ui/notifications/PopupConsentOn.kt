package ae.mivovio.staysafe.stayathome.ui.notifications

/**
 * What is being consented?
 */
abstract class PopupConsentOn
