/*
 * Stand-in for the Applanga localisation SDK (com.applanga.android), which no public repository
 * serves. There is no translation service behind it: every text comes from the app's own string
 * resources, so the app shows its built-in wording. Only the members the app calls are here.
 */
package com.applanga.android

import android.content.Context
import android.content.res.Resources
import android.os.Handler
import android.os.Looper
import android.view.Menu
import android.view.MenuInflater
import android.webkit.WebView
import android.widget.TextView
import androidx.fragment.app.Fragment

object Applanga {
    @Volatile
    private var appContext: Context? = null

    @JvmStatic
    fun init(context: Context) {
        appContext = context.applicationContext ?: context
    }

    /**
     * There is nothing to download: the callback hears of success on the main thread.
     */
    @JvmStatic
    fun update(callback: ApplangaCallback?) {
        Handler(Looper.getMainLooper()).post { callback?.onLocalizeFinished(true) }
    }

    /**
     * Resources follow the configuration by themselves.
     */
    @JvmStatic
    fun updateLocaleSettings() {
    }

    /**
     * Strings already come from the context's resources, so the context is used as it is.
     */
    @JvmStatic
    fun wrap(context: Context): Context = context

    /**
     * The text of the resource, or "" when there is none.
     */
    @JvmStatic
    fun getStringNoDefaultValue(context: Context?, id: Int): String =
        try {
            (context ?: appContext)?.getString(id) ?: ""
        } catch (e: Resources.NotFoundException) {
            ""
        }

    @JvmStatic
    fun getStringNoDefaultValue(fragment: Fragment, id: Int): String =
        getStringNoDefaultValue(fragment.context, id)

    /**
     * The string resource named key, or defaultValue when the app has none by that name.
     */
    @JvmStatic
    fun getString(key: String, defaultValue: String): String {
        val context = appContext ?: return defaultValue
        val id = context.resources.getIdentifier(key, "string", context.packageName)
        return if (id == 0) defaultValue else context.getString(id)
    }

    @JvmStatic
    fun setText(view: TextView?, text: CharSequence?) {
        view?.text = text
    }

    @JvmStatic
    fun setHint(view: TextView?, hint: CharSequence?) {
        view?.hint = hint
    }

    @JvmStatic
    fun setHint(view: TextView?, hintId: Int) {
        view?.setHint(hintId)
    }

    @JvmStatic
    fun getMenuInflater(context: Context, inflater: MenuInflater): MenuInflater = inflater

    @JvmStatic
    fun getMenuInflater(inflater: MenuInflater): MenuInflater = inflater

    /**
     * The titles inflated from the menu resource are already the resource texts.
     */
    @JvmStatic
    fun localizeMenu(inflater: MenuInflater, menuId: Int, menu: Menu) {
    }

    /**
     * Web pages get their texts through the app's own JavaScript interface.
     */
    @JvmStatic
    fun attachWebView(webView: WebView) {
    }
}
