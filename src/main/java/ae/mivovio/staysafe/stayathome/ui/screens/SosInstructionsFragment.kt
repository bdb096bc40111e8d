/*
 * Shows SOS instructions as a web page inside the fragment, with the Mode taken from the arguments
 * deciding whether the dismiss button is shown and which triggeredBy value the URL carries.
 * onCreateView reads the mode, builds the URL from ConfigurationStore and loads it through a
 * BrowserWrapper, or dismisses at once if the URL or the browser is missing. The dismiss button
 * and back() both clear the show-instructions pref and take the fragment off the back stack.
 * onDestroyView then sends FRAGMENT_TERMINATES to the listener and releases the browser.
 */
package ae.mivovio.staysafe.stayathome.ui.screens

import ae.mivovio.staysafe.stayathome.R
import ae.mivovio.staysafe.stayathome.jsbridge.BrowserWrapper
import ae.mivovio.staysafe.stayathome.model.configuration.ConfigurationStore
import ae.mivovio.staysafe.stayathome.model.storage.Prefs

import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager

import java.util.Locale

/**
 * A simple [Fragment] subclass.
 */
class SosInstructionsFragment : CustomArgsFragment() {

  enum class Mode {
    Intro,
    Menu,
    Cms,
    None;

    companion object {
      /**
       * Only exact constant names match, so "intro" in lower case returns null.
       */
      fun fromString(str: String): Mode? {
        return try {
          valueOf(str)
        } catch (e: Exception) {
          null
        }
      }
    }
  }

  companion object {
    const val FRAGMENT_TERMINATES = "TutorialDies"

    private const val INVOKED_BY = "InvokedBy"

    /**
     * Builds the arguments that onCreateView reads back; for example, Mode.Menu.asBundle holds
     * INVOKED_BY = "Menu".
     */
    val Mode.asBundle: Bundle
      get() {
        return this.let {
          Bundle().apply {
            putString(INVOKED_BY, it.name)
          }
        }
      }
  }


  private var browser: BrowserWrapper? = null

  override fun onCreateView(
          inflater: LayoutInflater,
          container: ViewGroup?,
          savedInstanceState: Bundle?
  ): View? {

    val ourActivity = activity ?: return null

    val root = inflater.inflate(R.layout.sos_instructions_view, container, false)

    // Missing arguments, an empty string and unknown names all become None, which gives
    // triggeredBy=none.
    val mode = arguments?.getString(INVOKED_BY, "")?.let { Mode.fromString(it) } ?: Mode.None


    root.findViewById<Button>(R.id.sosInstructionDismissButton).apply {
      // In Cms mode there is no button, so only back() closes the fragment.
      visibility = if (mode == Mode.Cms) View.GONE else View.VISIBLE
      setOnClickListener {
        dismiss()
      }
    }

    val webView = root.findViewById<android.webkit.WebView>(R.id.sosInstructionWebView)
    browser = BrowserFactory.createBrowser(ourActivity, webView)

    val uri = buildUri(mode)

    if (uri != null && browser != null) {
      browser?.loadUrl(uri)
    } else {
      dismiss()
    }

    return root
  }

  private fun buildUri(mode: Mode): String? {

    val csWrapper = ConfigurationStore.getInstance()

    // A null or blank entry makes buildUri return null, and onCreateView then dismisses.
    val url = csWrapper.orgConfigs[219]

    if (url.isNullOrBlank()) {
      return null
    }

    val uriBuilder = Uri.parse(url).buildUpon()
    // For example, a German default locale gives lang=de.
    val lang = Locale.getDefault().language.lowercase(Locale.ROOT)
    uriBuilder.appendQueryParameter("lang", lang)
    uriBuilder.appendQueryParameter("device", "android")

    uriBuilder.appendQueryParameter("orgId", csWrapper.orgId.toString())
    uriBuilder.appendQueryParameter("userId", csWrapper.userId.toString())

    val trigger = when (mode) {
      Mode.Cms -> "dashboard"
      Mode.Intro -> "intro"
      Mode.Menu -> "menu"
      else -> "none"
    }

    uriBuilder.appendQueryParameter("triggeredBy", trigger)
    uriBuilder.appendQueryParameter("accessToken", csWrapper.serverDetails.accessToken)


    val uri = uriBuilder.build()


    return uri.toString()
  }

  override fun back(): Boolean {

    dismiss()

    return true
  }

  private fun dismiss() {
    Prefs.write(activity, "should_show_instructions_screen", false)

    val manager = fragmentManager

    // Removing the fragment directly as well takes it away even when no back-stack entry matches
    // name.
    manager?.popBackStack(name, FragmentManager.POP_BACK_STACK_INCLUSIVE)

    manager?.beginTransaction()?.remove(this)?.commit()
  }

  override fun onDestroyView() {
    super.onDestroyView()

    // This runs on every view teardown, not only after dismiss().
    interactionListenerRef?.get()?.also {
      it.onFragmentEvent(this, FRAGMENT_TERMINATES, Bundle())
    }


    browser?.cleanup()
    browser = null
  }

}
