package ae.mivovio.staysafe.stayathome.ui.screens

import ae.mivovio.staysafe.stayathome.ui.utils.PixCalc
import ae.mivovio.staysafe.stayathome.utils.locale.getStr
import android.os.Bundle
import android.view.View
import android.view.ViewTreeObserver
import androidx.annotation.CallSuper
import androidx.annotation.StringRes
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import java.lang.ref.WeakReference
import kotlin.math.max

abstract class CustomArgsFragment : Fragment() {
    /** Whether the fragment should be regenerated; false unless a subclass overrides it. */
    open val shouldRegenerate: Boolean = false

    var name = ""
        protected set

    protected var interactionListenerRef: WeakReference<FragmentCallback>? = null
    protected var isActive = false
        private set
    private var onGlobaLayoutListener: ViewTreeObserver.OnGlobalLayoutListener? = null

    /**
     * The child fragment manager of the parent when it is a [CustomArgsFragment],
     * otherwise this fragment's own child fragment manager.
     */
    open val subsystemFragmentManager: FragmentManager
        get() {
            try {
                // Any exception from the parent lookup falls through to this fragment's own child
                // manager.
                return (parentFragment as? CustomArgsFragment)?.childFragmentManager ?: childFragmentManager
            } catch (ex: Exception) {
            }
            return childFragmentManager
        }

    fun setCustomArgs(name: String, interactionListener: WeakReference<FragmentCallback>?): CustomArgsFragment {
        this.name = name
        this.interactionListenerRef = interactionListener
        return this
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        onGlobaLayoutListener = LayoutListener(view) { onKeyboardChange(it) }
        view.viewTreeObserver?.addOnGlobalLayoutListener(onGlobaLayoutListener)
    }

    override fun onDestroyView() {
        if (onGlobaLayoutListener != null)
            // This runs before super, while the view is still reachable, so the listener is
            // detached from the same tree it was added to.
            view?.viewTreeObserver?.removeOnGlobalLayoutListener(onGlobaLayoutListener)
        super.onDestroyView()
    }

    fun str(@StringRes stringId: Int, vararg arguments: Any?): String {
        return getStr(stringId, *arguments)
    }

    open fun reApplyArguments(args: Bundle?) {}

    // onBackPressed or other events, return true to indicate event was handled
    open fun back(): Boolean = false

    /** Calls a method in the listener. @param [action] is the name of the action to be looked for
     * and call, and @parameters is whatever data may be passed as a [Bundle]. It returns whether
     * the callback was performed or not*/
    @JvmOverloads
    internal fun callInteractionListener(
        action: String,
        parameters: Bundle? = Bundle()
    ): Boolean {
        val listener = interactionListenerRef?.get()
        if (listener != null) {
            // A null parameters value is replaced with an empty Bundle. The method returns false
            // when no listener is set or the reference has been cleared.
            listener.onFragmentEvent(this, action, parameters ?: Bundle())
            return true
        }
        return false
    }

    open fun onKeyboardChange(isUp: Boolean) {
    }

    override fun onResume() {
        super.onResume()
        instanceStateSaved = false
        isActive = true
    }

    override fun onPause() {
        super.onPause()
        isActive = false
    }

    override fun onStart() {
        super.onStart()
        instanceStateSaved = false
    }

    override fun onStop() {
        super.onStop()
        instanceStateSaved = true
    }

    protected fun isPresentInBackStack(): Boolean {
        val fm = fragmentManager ?: return false

        val backStackEntryNames = mutableListOf<String>()
        for (i in 0 until fm.backStackEntryCount)
            // Unnamed back stack entries are skipped.
            fm.getBackStackEntryAt(i).name?.let {
                backStackEntryNames.add(it)
            }

        return backStackEntryNames.contains(name)
    }

    enum class EventKinds {
        PUSH
    }

    /** Whether this fragment handles the given event kind; false by default. */
    open fun willReceiveEvent(eventKind: EventKinds, extraData: Any? = null): Boolean = false

    fun isInHierarchy(): Boolean = view?.parent != null && view?.isAttachedToWindow ?: false

    protected fun isOnTop(): Boolean {
        val fm = fragmentManager ?: return false
        if (fm.backStackEntryCount == 0)
            return false

        // The topmost entry is the last index. It is compared with the tag, not with name.
        val stackEntry = fm.getBackStackEntryAt(max(0, fm.backStackEntryCount - 1))
        return stackEntry.name == tag
    }

    @CallSuper
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        instanceStateSaved = true
    }

    fun activityIsActive(): Boolean {
        val activity = activity ?: return false
        // Once state has been saved, fragment transactions would fail until onStart or onResume
        // clears the flag.
        return !(activity.isDestroyed || activity.isFinishing || instanceStateSaved)
    }

    protected fun finishFragment() {
        // This pops the entry named name and everything above it.
        fragmentManager?.popBackStack(name, FragmentManager.POP_BACK_STACK_INCLUSIVE)
    }

    companion object {
        /** Action that opens the about screen. */
        const val NAVIGATE_TO_ABOUT_SCREEN = "NavigateToAboutScreen"

        /** Action that navigates to a screen given by name. */
        const val NAVIGATE_TO_SCREEN_NAME = "NavigateToScreenName"

        /** Callback which accounts for a user selection of one specific item in the dashboard */
        const val SELECT_DASH_ITEM = "SelectDashItem"
    }

    // "Cannot perform this action after onSaveInstanceState" avoidance
    private var instanceStateSaved = false

    private class LayoutListener constructor(
        val view: View,
        val onKeyboardChange: (Boolean) -> Unit
    ) :
        ViewTreeObserver.OnGlobalLayoutListener {
        private val keyboardMinimalSize: Int = PixCalc.dpToPixels(view.context, 100)
        private var previousState: Boolean? = null
        var maxHeight: Int? = null

        override fun onGlobalLayout() {
            // A zero height comes from a pass before layout. Skipping it keeps it out of maxHeight
            // and avoids a false keyboard change.
            if (view.height == 0)
                return
            maxHeight = max(maxHeight ?: 0, view.height)
            // The keyboard counts as open when the view has shrunk by more than 100dp below the
            // tallest height seen so far. For example, with a threshold of 263 px, a max of 1800
            // and a current height of 1000, the difference is 800, so it is open.
            val isOpen = maxHeight?.minus(view.height) ?: 0 > keyboardMinimalSize
            // The callback fires only on a change. previousState starts null, so the first
            // measured layout always reports.
            if (isOpen != previousState) {
                previousState = isOpen
                onKeyboardChange(isOpen)
            }
        }
    }
}
