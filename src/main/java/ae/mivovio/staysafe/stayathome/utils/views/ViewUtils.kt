/*
 * Provides view helpers: picks RIGHT or LEFT gravity from the locale's text direction, lists a
 * ViewGroup's direct children, and flattens a view tree into a pre-order list, root first.
 */
package ae.mivovio.staysafe.stayathome.utils.views

import ae.mivovio.staysafe.stayathome.utils.locale.Localisation
import android.view.Gravity
import android.view.View
import android.view.ViewGroup

object ViewUtils {

    fun localeGravity(): Int = if(Localisation.isRtl) Gravity.RIGHT else Gravity.LEFT

    fun children(ancestor: View): Iterable<View> =
            if (ancestor is ViewGroup) {
                (0..ancestor.childCount-1).map { ancestor.getChildAt(it) }
            }
            else listOf()

    fun treeScan(root: View): List<View> {
        return listOf(root) + children(root).flatMap(this::treeScan)
    }

}
