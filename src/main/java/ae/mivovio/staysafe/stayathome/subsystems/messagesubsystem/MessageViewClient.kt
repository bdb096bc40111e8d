/*
 * WebView client for message content: URLs with a scheme open in an outside app instead of loading
 * in place, and after each page finishes the message view is reset to wrap its height via a
 * delayed main-thread post.
 */
package ae.mivovio.staysafe.stayathome.subsystems.messagesubsystem

import ae.mivovio.staysafe.stayathome.utils.threading.JobManager

import android.content.Intent
import android.net.Uri
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout

internal class MessageViewClient(private val messageView: WebView) : WebViewClient() {
    override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
        if (url != null && Regex("\\w+://.*").matches(url)) {
            if (view != null) view.context?.apply { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) }
            return true
        }
        return false
    }

    override fun onPageFinished(view: WebView?, url: String?) {
        super.onPageFinished(view, url)
        JobManager.postMain({
            messageView.layoutParams = FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        }, 100)
    }
}
