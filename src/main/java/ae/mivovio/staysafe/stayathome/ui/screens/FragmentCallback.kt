/*
 * Receives a fragment's events, keyed by a type string, with optional arguments.
 */
package ae.mivovio.staysafe.stayathome.ui.screens

import android.os.Bundle

import androidx.fragment.app.Fragment

interface FragmentCallback {
    fun onFragmentEvent(fragment: Fragment, type: String, arguments: Bundle?)
}
