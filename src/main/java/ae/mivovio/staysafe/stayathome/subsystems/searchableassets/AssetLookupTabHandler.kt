/*
 * Runs a row of up to three tab buttons (details, forms, log) that style the selected tab and show
 * a matching fragment in the content container. Assigning `state` is the single entry point: the
 * click listeners set it, and the setter ignores repeats, restyles every button, then replaces the
 * fragment. Fragments are built lazily and cached per tab. Each fragment gets `assetDescriptor`,
 * `model` and `imageCache` only when it is first built, so these must be set before a tab is first
 * selected.
 */
package ae.mivovio.staysafe.stayathome.subsystems.searchableassets

import ae.mivovio.staysafe.stayathome.R
import ae.mivovio.staysafe.stayathome.subsystems.searchableassets.AssetLookupTabHandler.ButtonName.DETAILS
import ae.mivovio.staysafe.stayathome.subsystems.searchableassets.AssetLookupTabHandler.ButtonName.FORMS
import ae.mivovio.staysafe.stayathome.subsystems.searchableassets.AssetLookupTabHandler.ButtonName.LOG
import ae.mivovio.staysafe.stayathome.subsystems.searchableassets.model.AssetLookupListItem
import ae.mivovio.staysafe.stayathome.subsystems.searchableassets.model.AssetLookupModel
import ae.mivovio.staysafe.stayathome.utils.image_cache.ImageCache
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.annotation.DrawableRes
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import java.util.EnumMap

class AssetLookupTabHandler(view: View) {
    private val details: TextView? = view.findViewById(R.id.assetLookupTabDetails)
    private val forms: TextView? = view.findViewById(R.id.assetLookupTabForms)
    private val log: TextView? = view.findViewById(R.id.assetLookupTabLog)

    /**
     * Throws ClassCastException if the view's context is not itself an AppCompatActivity, for
     * example a wrapped context.
     */
    private val activity = (view.context) as AppCompatActivity

    init {
        // Buttons whose view is absent from the layout come back null and get no listener; NONE
        // never has a button.
        for (btn in ButtonName.values()) {
            button(btn)?.setOnClickListener {
                state = btn
            }
        }
    }

    /**
     * NONE maps to null, which is how the loops here skip it.
     */
    fun button(buttonName: ButtonName) : TextView? = when(buttonName) {
        DETAILS -> details
        FORMS -> forms
        LOG -> log
        else -> null
    }

    enum class ButtonName {
        NONE, DETAILS, FORMS, LOG
    }

    @DrawableRes
    private fun whiteDrawable(buttonName: ButtonName) : Int = when(buttonName) {
        DETAILS -> R.drawable.ic_searchable_assets_details_white
        FORMS   -> R.drawable.ic_searchable_assets_forms_white
        LOG     -> R.drawable.ic_searchable_assets_log_white
        else    -> R.drawable.null_drawable
    }

    @DrawableRes
    private fun blackDrawable(buttonName: ButtonName) : Int = when(buttonName) {
        DETAILS -> R.drawable.ic_searchable_assets_details_grey
        FORMS   -> R.drawable.ic_searchable_assets_forms_grey
        LOG     -> R.drawable.ic_searchable_assets_log_grey
        else    -> R.drawable.null_drawable
    }

    /**
     * Starts at NONE, so no tab is highlighted and no fragment is shown until the first selection.
     * Because of the equality guard, tapping the already selected tab starts no new transaction.
     */
    var state = ButtonName.NONE
        set(value) {
            if (field != value) {
                field = value
                applyStyles(field)
                setupFragment(field)
            }
        }

    var assetDescriptor: AssetLookupListItem? = null
    var model: AssetLookupModel? = null
    var imageCache: ImageCache? = null

    private val fragmentMap = EnumMap<ButtonName, AssetLookupOneTabFragment?>(ButtonName::class.java)

    /**
     * Because `?.let` binds tighter than `?:`, only a newly built fragment is stored and
     * configured. A cached one is returned unchanged, so later changes to the three properties
     * don't reach it.
     */
    private fun createFragment(buttonName: ButtonName): AssetLookupOneTabFragment? =
        fragmentMap[buttonName] ?: when (buttonName) {
            DETAILS -> AssetLookupDetailsFragment()
            FORMS   -> AssetLookupFormsFragment()
            LOG     -> AssetLookupLogsFragment()
            else    -> null
        }?.let {
            fragmentMap[buttonName] = it
            it.also {
                // A null `assetDescriptor` is stored as a null parcelable under this key.
                it.arguments = Bundle().apply{putParcelable("AssetSearchItem", assetDescriptor)}
                it.model = model
                it.imageCache = imageCache
            }
        }

    private fun setupFragment(buttonName: ButtonName) {
        createFragment(buttonName)?.let {
            activity.supportFragmentManager.apply {
                // Replace removes whatever fragment is in the container. `commit()` is
                // asynchronous, so the swap happens on a later main-thread pass.
                beginTransaction()
                    .replace(
                        R.id.assetLookupContentContainer,
                        it,
                        CONTENT_FRAGMENT_TAG
                    )
                    .commit()
            }
        }
    }

    /**
     * The selected button gets a tealish background, white text and a white icon. Every other
     * button gets a transparent background, brownish grey text and a grey icon. Passing NONE
     * leaves all buttons unselected.
     */
    private fun applyStyles(value: ButtonName) {
        for (b in ButtonName.values()) {
            button(b)?.let {
                if (b == value) {
                    it.setBackgroundColor(
                        ContextCompat.getColor(
                            it.context,
                            R.color.tealish
                        )
                    )
                    it.setTextColor(
                        ContextCompat.getColor(
                            it.context,
                            R.color.white
                        )
                    )
                    // The four arguments are start, top, end, bottom, so the icon sits above the
                    // label.
                    it.setCompoundDrawablesRelativeWithIntrinsicBounds(
                        null,
                        ContextCompat.getDrawable(
                            it.context,
                            whiteDrawable(b)
                        ), null, null
                    )
                } else {
                    it.setBackgroundColor(Color.TRANSPARENT)
                    it.setTextColor(
                        ContextCompat.getColor(
                            it.context,
                            R.color.brownish_grey
                        )
                    )
                    it.setCompoundDrawablesRelativeWithIntrinsicBounds(
                        null,
                        ContextCompat.getDrawable(
                            it.context,
                            blackDrawable(b)
                        ), null, null
                    )
                }
            }
        }
    }

    companion object {
        private const val CONTENT_FRAGMENT_TAG = "AssetLookupContentFragmentTag"
    }
}
