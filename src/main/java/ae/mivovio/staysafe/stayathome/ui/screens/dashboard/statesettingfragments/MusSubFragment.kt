/*
 * Base class for the duty-state settings fragments. It gives them a localized string helper, a
 * busy-indicator hook run on the main thread, and overlay callbacks that are passed down to child
 * sub-fragments when they attach.
 */
package ae.mivovio.staysafe.stayathome.ui.screens.dashboard.statesettingfragments

import ae.mivovio.staysafe.stayathome.utils.applanga.AppLangaCache
import ae.mivovio.staysafe.stayathome.utils.threading.JobManager

import android.os.Bundle
import android.view.View

import androidx.fragment.app.Fragment

open class MusSubFragment : Fragment() {

    interface BusyIndicator {
        fun spin(spin: Boolean)
    }

    /**
     * Both callbacks default to no-ops. duplicate copies the parent's current function references,
     * so the child does not see later reassignments on the parent.
     */
    open class Interaction {
        var setOverlayFragment: (Fragment, String, Boolean) -> Unit = { _, _, _ -> }
        var dismissOverlayFragment: () -> Unit = {}

        internal fun duplicate(interaction: Interaction) {
            setOverlayFragment = interaction.setOverlayFragment
            dismissOverlayFragment = interaction.dismissOverlayFragment
        }
    }

    var indicator: BusyIndicator? = null
    val interaction: Interaction = Interaction()

    var name: String? = javaClass.simpleName

    fun str(id: Int, vararg arguments: Any?): String {
        return AppLangaCache.get(resources, id, *arguments)
    }

    private var fragmentTimingOkay = false

    override fun onSaveInstanceState(outState: Bundle) {
        fragmentTimingOkay = false
        super.onSaveInstanceState(outState)
    }

    override fun onViewStateRestored(savedInstanceState: Bundle?) {
        super.onViewStateRestored(savedInstanceState)
        fragmentTimingOkay = true
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        fragmentTimingOkay = true
    }



    /**
     * The call is posted to the main thread and reaches the indicator only if the fragment is
     * visible at that moment and an indicator is set; otherwise it is dropped.
     */
    protected fun busy(busy: Boolean) {
        JobManager.runMain(Runnable {
            if (isVisible) {
                if (indicator != null) {
                    indicator!!.spin(busy)
                }
            }
        })
    }

    override fun onAttachFragment(childFragment: Fragment) {
        super.onAttachFragment(childFragment)

        // Child sub-fragments share this fragment's overlay callbacks
        val subFragment = childFragment as? MusSubFragment
        subFragment?.interaction?.duplicate(interaction)
    }
}
