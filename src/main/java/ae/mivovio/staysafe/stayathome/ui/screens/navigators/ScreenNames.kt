/*
 * Lists the app's navigable screens as enum constants, each paired with a string resource id used
 * as its title, and lets callers check whether a plain name string matches one of them. Several
 * screens share one title resource, such as the four message screens and the three PTT screens.
 * Entries without a title pass -1 instead of a resource id.
 */
package ae.mivovio.staysafe.stayathome.ui.screens.navigators

import ae.mivovio.staysafe.stayathome.R
import ae.mivovio.staysafe.stayathome.utils.ObjCompat.ObjCompat

/**
 * nameId is not unique across constants, so it cannot be used to recover a constant; use name for
 * that.
 */
enum class ScreenNames(val nameId: Int) {
    REPORTER(R.string.report),
    MESSAGES(R.string.messages),
    MESSAGES_READER(R.string.messages),
    MESSAGES_COMPOSER(R.string.messages),
    MESSAGES_CONTACT_LIST(R.string.messages),
    UPDATE(-1),
    INCIDENTS(R.string.incidents),
    PROFILE(R.string.profile),
    SETTINGS(R.string.settings),
    TECH_SUPPORT(R.string.techSupport),
    RESPONDER(R.string.responder),
    CHANGE_PASSWORD(R.string.change_password),
    CONTACTS(R.string.contacts),
    INCIDENTS_MAP(R.string.map),
    RING_TONES(R.string.ringTones),
    LOCK_PATTERNS_SETTINGS(R.string.resetPassCode),
    LOCK_PATTERNS_SCREEN(R.string.lockPatternScreenName),
    PTT(R.string.pttChannels),
    PTT_CHANNELS(R.string.pttChannels),
    PTT_MESSAGES(R.string.pttChannels),
    PTT_CHAT_GROUP_EDITOR(R.string.pttChannelChatGroupEditor),
    SOS_INSTRUCTION_SCREEN(-1),
    DASHBOARD(-1),
    PANIC(R.string.sos),
    CMS(-1),
    ESCORT(R.string.escortMe),
    ASSET_LOOKUP_SEARCH(R.string.assetLookupName),
    ASSET_LOOKUP_TABS(R.string.assetLookupName),
    ASSET_LOOKUP_ADD(R.string.assetLookupNewAsset),
    ASSET_LOOKUP_REPORT(R.string.report),
    UTIL_SETTINGS(R.string.utilsScreen),
    FULL_SCREEN_VIDEO(-1),
    DEBUG(R.string.debug);

    companion object {
        @JvmStatic
        fun has(fragmentName: String?): Boolean {
            // Matches against each constant's Kotlin name, for example "SETTINGS" for SETTINGS,
            // not against the title resource.
            return ScreenNames.values().any { ObjCompat.equals(it.name, fragmentName) }
        }
    }
}
