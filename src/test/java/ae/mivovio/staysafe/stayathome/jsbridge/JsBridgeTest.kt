/*
 * Calls JsBridge.exec directly, with a Page in place of the web view that records the objects
 * bound to it and the scripts it is told to run. exec returns JSON with finished, isSuccess and
 * message. An answer not finished within the call comes later: the bridge runs a script that tells
 * the page to dequeue, and the page pulls the queued JSON through the bound JsBridgeContext.
 * switchToScreen is checked through a JsCallback registered on the JSPlugin register, which
 * receives the parsed SwitchToScreenArguments.
 */
package ae.mivovio.staysafe.stayathome.jsbridge

import ae.mivovio.staysafe.stayathome.jsbridge.plugins.JsCallback
import ae.mivovio.staysafe.stayathome.jsbridge.plugins.JsPluginRegister
import ae.mivovio.staysafe.stayathome.jsbridge.plugins.NFPlugin
import ae.mivovio.staysafe.stayathome.ui.screens.navigators.ScreenNames
import ae.mivovio.staysafe.stayathome.utils.callbacks.GlobalCallbackRegistrar
import android.app.Activity
import android.os.Bundle
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

/** The JS bridge's rules: which calls are answered, how a late answer reaches the page, where switchToScreen leads. */
@RunWith(RobolectricTestRunner::class)
class JsBridgeTest {
    /** Stands in for the web-view: keeps what is bound to it and the scripts it is told to run. */
    private class Page : BrowserWrapper() {
        /**
         * Holds the objects the bridge binds by name, such as itself as Android and the
         * JsBridgeContext object that dequeue() calls.
         */
        val bound = mutableMapOf<String, Any>()
        /**
         * Scripts are kept in order so that a test can require exactly one.
         */
        val scripts = mutableListOf<String>()
        override fun bindObject(javascriptInterface: Any, name: String) { bound[name] = javascriptInterface }
        override fun executeScript(javascript: String) { scripts += javascript }
        override fun restoreState(savedBinder: Bundle?) {}
        override fun saveState(outState: Bundle?) {}
        override fun cleanup() {}
        override fun loadUrl(url: String) {}
        override fun back() = false
        override fun deleteAllData() {}

        /** What the page's JsBridgeContext.dequeue() gets. */
        fun dequeue(): String = bound.getValue("JsBridgeContext").let { o ->
            o.javaClass.getMethod("dequeue").apply { isAccessible = true }.invoke(o) as String
        }
    }

    private val page = Page()
    /**
     * The bridge binds itself to the page as it is created.
     */
    private val bridge = JsBridge(Robolectric.buildActivity(Activity::class.java).setup().get(), page)

    private fun exec(plugin: String, action: String, args: String, key: String) = JSONObject(bridge.exec(plugin, action, args, key)!!)

    /**
     * Runs the main looper and also sleeps in 50 ms steps, so work on other threads can post back
     * and then be run. For example, 300 ms is 6 steps.
     */
    private fun idle(ms: Long) = repeat((ms / 50).toInt()) {
        ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS)
        Thread.sleep(50)
    }

    @Test fun unknownPluginsAndActionsStayUnanswered() {
        assertEquals(bridge, page.bound["Android"])
        // An unknown plugin and an unknown action of a known plugin both answer as not finished
        // and not successful.
        for (reply in listOf(exec("Nope", "getLocale", "[]", "k1"), exec("NF", "noSuchAction", "[]", "k2"))) {
            assertFalse(reply.getBoolean("finished"))
            assertFalse(reply.getBoolean("isSuccess"))
        }
        idle(300)
        // Neither one later runs a script or queues an answer.
        assertEquals(listOf<String>(), page.scripts)
        assertEquals("", page.dequeue())
    }

    @Test fun anAnswerInTheCallComesBackAtOnceALaterOneIsQueuedForThePage() {
        // getLocale answers within the call even when its arguments are not JSON.
        val now = exec("NF", "getLocale", "not json", "now")
        assertTrue(now.getBoolean("finished") && now.getBoolean("isSuccess"))
        assertTrue(JSONObject(now.getString("message")).has("DeviceLocale"))

        // Uploading a missing file ends later, outside the call.
        val later = exec("FileTransfer", "upload", JSONArray(listOf("/no/such/file", "https://localhost/up")).toString(), "later")
        assertFalse(later.getBoolean("finished"))
        // Waits up to 100 rounds of 100 ms for the bridge's script.
        repeat(100) { if (page.scripts.isEmpty()) idle(100) }
        // The single script only asks the page to dequeue, and the answer itself comes through
        // dequeue.
        assertEquals("setTimeout(function() {jsBridge.dequeue();}, 50);", page.scripts.single())
        val queued = JSONObject(page.dequeue())
        // The queued answer carries the key given to exec, which is how the page matches it to its
        // call.
        assertEquals("later", queued.getString("messageKey"))
        assertTrue(queued.getBoolean("finished"))
        assertFalse(queued.getBoolean("isSuccess"))
        assertEquals("Upload fails", queued.getString("message"))
        // One dequeue empties the queue.
        assertEquals("", page.dequeue())
    }

    @Test fun switchToScreenGoesOnlyToTheScreensItNames() {
        val asked = mutableListOf<NFPlugin.SwitchToScreenArguments>()
        val listener = object : JsCallback {
            override fun jsCallback(requestName: String, vararg requestData: Any?) { asked += requestData[0] as NFPlugin.SwitchToScreenArguments }
        }
        val register = GlobalCallbackRegistrar.getInstance().getRegister("JSPlugin", JsPluginRegister::class.java) as JsPluginRegister
        // The listener is removed in finally so the shared registrar doesn't keep it.
        register.register(NFPlugin.NfActions.switchToScreen.name, listener)
        try {
            // The arguments give the screen name, the incident id and a post action, and they
            // reach the listener parsed.
            assertTrue(exec("NF", "switchToScreen", """["Responder", 7, "tel:800"]""", "a").getBoolean("isSuccess"))
            // An unknown screen name is answered as finished with "No such screen" and reaches no
            // listener, so only one request is heard.
            val failed = exec("NF", "switchToScreen", """["profile", 7]""", "b")
            assertTrue(failed.getBoolean("finished"))
            assertEquals("No such screen", failed.getString("message"))
            assertEquals(1, asked.size)
            assertEquals(ScreenNames.RESPONDER, asked[0].toScreen)
            assertEquals(7L, asked[0].incidentId)
            assertEquals("tel:800", asked[0].postAction)
        } finally {
            register.unregister(NFPlugin.NfActions.switchToScreen.name, listener)
        }
        // Both lower-case names and the upper-case REPORTER map to their screens, and "map" maps
        // to INCIDENTS_MAP.
        val targets = mapOf("dashboard" to ScreenNames.DASHBOARD, "REPORTER" to ScreenNames.REPORTER, "messages" to ScreenNames.MESSAGES,
            "update" to ScreenNames.UPDATE, "incidents" to ScreenNames.INCIDENTS, "map" to ScreenNames.INCIDENTS_MAP)
        for ((name, screen) in targets) {
            val args = NFPlugin.SwitchToScreenArguments(JSONArray(listOf(name, 7)))
            assertEquals(screen, args.toScreen)
            // For these screens, the 7 passed is not taken as the incident id, which stays -1.
            assertEquals(-1L, args.incidentId)
        }
        // An empty array gives no screen.
        assertNull(NFPlugin.SwitchToScreenArguments(JSONArray()).toScreen)
    }
}
