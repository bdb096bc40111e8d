package ae.mivovio.staysafe.stayathome.ui.screens

import android.webkit.WebView
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowWebView

/** Robolectric's web-view, keeping every URL it is told to load: the page, then each script run in it ("javascript:"). */
@Implements(WebView::class)
class LoadedUrls : ShadowWebView() {
    val loaded = mutableListOf<String>()

    @Implementation
    public override fun loadUrl(url: String) {
        loaded += url
        super.loadUrl(url)
    }

    /** The page, the first URL that is no script. */
    val page: String get() = loaded.first { !it.startsWith("javascript:") }
}

/** A screen's web page as its script sees the app: calls the bridge objects bound to [webView] as the page would. */
class WebPage(val webView: WebView, private val app: ae.mivovio.staysafe.stayathome.AppRun) {
    val urls: LoadedUrls get() = org.robolectric.shadow.api.Shadow.extract(webView)
    private var nextKey = 1

    /** Android.exec(plugin, action, args, key), then, when the answer comes later, JsBridgeContext.dequeue(). */
    fun call(plugin: String, action: String, args: String = "[]"): org.json.JSONObject =
        send(plugin, action, args).takeIf { it.getBoolean("finished") } ?: answer()

    /** What Android.exec gives back at once. */
    fun send(plugin: String, action: String, args: String = "[]"): org.json.JSONObject {
        val bridge = urls.getJavascriptInterface("Android") as ae.mivovio.staysafe.stayathome.jsbridge.JsBridge
        return org.json.JSONObject(bridge.exec(plugin, action, args, "k${nextKey++}")!!)
    }

    /** The next answer that comes later, through JsBridgeContext.dequeue(). */
    fun answer(seconds: Int = 20): org.json.JSONObject {
        val queue = urls.getJavascriptInterface("JsBridgeContext")
        val dequeue = queue.javaClass.getMethod("dequeue").apply { isAccessible = true }
        repeat(seconds * 10) {
            (dequeue.invoke(queue) as String).takeIf { it.isNotEmpty() }?.let { return org.json.JSONObject(it) }
            app.idle(100)
        }
        throw AssertionError("no answer came")
    }
}
