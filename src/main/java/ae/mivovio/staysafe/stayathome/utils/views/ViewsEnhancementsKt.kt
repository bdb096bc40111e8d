/*
 * Extensions that list a ViewGroup's non-null direct children and turn a Boolean into VISIBLE or
 * GONE.
 */
@file:JvmName("ViewsEnhancementsKt")

package ae.mivovio.staysafe.stayathome.utils.views

import android.view.View
import android.view.ViewGroup

val ViewGroup.children: List<View>
    get() {
        return (0 until childCount)
                .mapNotNull { getChildAt(it) }
    }

val Boolean.asVisibility get() = if (this) View.VISIBLE else View.GONE
