/*
 * Extension functions that route string lookups from a Context, Resources, Dialog or Fragment
 * through AppLangaCache.get, forwarding the format arguments unchanged.
 */
package ae.mivovio.staysafe.stayathome.utils.locale

import ae.mivovio.staysafe.stayathome.utils.applanga.AppLangaCache

import android.app.Dialog
import android.content.Context
import android.content.res.Resources

import androidx.fragment.app.Fragment

// region Monkey-patch of the 'getStr' funcs
fun Context.getStr(resId: Int, vararg arguments: Any?): String = AppLangaCache.get(this, resId, *arguments)
fun Resources.getStr(resId: Int, vararg arguments: Any?): String = AppLangaCache.get(this, resId, *arguments)
fun Dialog.getStr(resId: Int, vararg arguments: Any?): String = AppLangaCache.get(context, resId, *arguments)
/**
 * Looks up through the hosting activity rather than the fragment's context, so the value passed is
 * whatever activity holds at call time.
 */
fun Fragment.getStr(resId: Int, vararg arguments: Any?): String = AppLangaCache.get(activity, resId, *arguments)
/**
 * Without this JVM name, the top-level function and the Context extension would both compile to a
 * static getStr(Context, int, Object[]) in the same file class and clash.
 */
@JvmName("getStrOf")
fun getStr(context: Context, resId: Int, vararg arguments: Any?): String = context.getStr(resId, *arguments)
// endregion
