/*
 * Builds any requested ViewModel by reflectively calling its no-argument constructor.
 */
package ae.mivovio.staysafe.stayathome.ui.screens.dashboard.statesettingfragments

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

class ViewModelFactory : ViewModelProvider.Factory {
    override fun <T : ViewModel> create(modelClass: Class<T>) = modelClass.newInstance()
}
