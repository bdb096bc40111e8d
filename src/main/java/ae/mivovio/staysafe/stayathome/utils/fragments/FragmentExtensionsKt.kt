/*
 * Lists and pops FragmentManager back stack entries while swallowing exceptions. backStackEntries
 * returns an empty list on failure, and each pop goes through safePopBackStack.
 */
@file:JvmName("FragmentExtensionsKt")

package ae.mivovio.staysafe.stayathome.utils.fragments

import androidx.fragment.app.FragmentManager

fun FragmentManager.backStackEntries(filter: (backStackEntry: FragmentManager.BackStackEntry) -> Boolean = {true}): List<FragmentManager.BackStackEntry> =
    try {
        ArrayList<FragmentManager.BackStackEntry>().apply {
            for (index in 0 until backStackEntryCount) {
                getBackStackEntryAt(index).let { if (filter(it)) add(it) }
            }
        }
    } catch (e: Exception) {
        listOf<FragmentManager.BackStackEntry>()
    }

/**
 * Entries are popped by name with POP_BACK_STACK_INCLUSIVE, which pops that entry and everything
 * above it. The list is collected before any pop, so later entries in it may already be gone.
 */
fun FragmentManager.popBackstackElementsThat(filter: (backStackEntry: FragmentManager.BackStackEntry) -> Boolean) {
    backStackEntries(filter).forEach {
        try {
            safePopBackStack(it.name, FragmentManager.POP_BACK_STACK_INCLUSIVE)
        } catch (e: Exception) {
        }
    }
}

fun FragmentManager.safePopBackStack(name: String?, flags: Int) {
    try {
        popBackStack(name, flags)
    } catch (e: Exception) {
    }
}
