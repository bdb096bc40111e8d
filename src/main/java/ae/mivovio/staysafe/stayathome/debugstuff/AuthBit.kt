/*
 * Holds a fixed set of named debug actions that act on the stored session. They overwrite the
 * access token, feed a synthetic DISABLE push into PushNotificationAnalyser, send a log-out intent
 * to ShellService, or open a sign-in page in BrowserActivity. Callers read the labels from keys,
 * fetch an action by its position in that array, and invoke the returned suspend lambda
 * themselves.
 */
package ae.mivovio.staysafe.stayathome.debugstuff

import ae.mivovio.staysafe.stayathome.lifecycle.ShellService
import ae.mivovio.staysafe.stayathome.model.configuration.ConfigurationStore
import ae.mivovio.staysafe.stayathome.model.pushnotifications.PNData
import ae.mivovio.staysafe.stayathome.model.pushnotifications.PushNotificationAnalyser
import ae.mivovio.staysafe.stayathome.model.pushnotifications.VerbosePNData
import ae.mivovio.staysafe.stayathome.ui.screens.browser.BrowserActivity
import ae.mivovio.staysafe.stayathome.ui.screens.browser.BrowserParams
import android.content.Context
import android.content.Intent
import java.lang.ref.WeakReference

class AuthBit(ctx: Context) {

    /**
     * Only the application context is held, and only weakly. The commands that need it reach it
     * through context?, so once it has been collected they do nothing.
     */
    private val contextRef = WeakReference(ctx.applicationContext)
    internal val context
        get() = contextRef.get()

    // Debug commands, keyed by the label shown in the menu
    private val commands by lazy {
        // mapOf keeps insertion order, so keys and ordinals follow the order written here; e.g.
        // ordinal 2 is the intent-based log-out.
        mapOf<String, suspend () -> Any?>(
            "Invalidate token" to suspend {
                ConfigurationStore.instance.apply {
                    serverDetails.accessToken = "http://www.musee-armee.fr/en/coming-to-the-museum/opening-times-and-prices.html"
                }
            },
            "Kick away push simulator" to suspend {
                context?.let { PushNotificationAnalyser(it).process(
                    VerbosePNData.fromPnData(PNData().apply {
                        actionType = PNData.RemoteActionType.DISABLE
                        tagNumber = 700
                    }))
                }
            },
            "Kick away with intent" to suspend {
                context?.startService(Intent(context, ShellService::class.java)
                    .setAction(ShellService.LOG_OUT_ACTION)
                    .putExtra("LogOutByKickExtra", true) )
            },
            "Start sign in for CSG" to suspend {
                context?.let { ctx -> BrowserActivity.start(ctx, BrowserParams("https://sos.portal.example/signin.aspx?wl=CSG_ALERT", false)) }
            }
        )
    }
    val keys by lazy { commands.keys.toTypedArray() }
    /**
     * i must lie within keys' bounds, or the array access throws; for i = 0 it returns the token
     * command.
     */
    val itemByOrdinal = { i : Int -> commands[keys[i]] }
}
