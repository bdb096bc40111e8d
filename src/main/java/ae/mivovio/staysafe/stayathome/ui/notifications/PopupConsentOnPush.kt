package ae.mivovio.staysafe.stayathome.ui.notifications

/**
 * Consent on a popup for a push notification
 */
class PopupConsentOnPush: PopupConsentOn() {}
