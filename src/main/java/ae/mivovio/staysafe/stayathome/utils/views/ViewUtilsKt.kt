/*
 * Walks a view tree depth-first, calling action on each view before its children and skipping null
 * children.
 */
@file:JvmName("ViewUtilsKt")

package ae.mivovio.staysafe.stayathome.utils.views

import android.view.View
import android.view.ViewGroup

fun View.dfs(action: (View) -> Unit) {
    action(this)
    when (this) {
        is ViewGroup -> {
            for (i in 0 until childCount) {
                getChildAt(i)
                        ?.let { it.dfs(action) }
            }
        }
        else -> {}
    }
}
