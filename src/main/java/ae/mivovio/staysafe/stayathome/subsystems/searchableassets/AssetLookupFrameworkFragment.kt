/*
 * Builds an asset detail screen from an item passed in the fragment arguments: a header with a
 * circular avatar and name, a tab area run by a tab handler that starts on details, and a pop-up
 * action menu. onCreateView reads the item and creates the image cache and model before
 * createTabsLayout, because the layout, tab handler, menu actions and report screen all share
 * those fields and the view holder. Menu lines pass a permission filter and either open the
 * reporter screen or push a report fragment onto the back stack. A back-stack listener hides the
 * menu once that report is no longer on top, and onDestroyView unregisters it and releases the
 * cache.
 */
package ae.mivovio.staysafe.stayathome.subsystems.searchableassets

import ae.mivovio.staysafe.stayathome.R
import ae.mivovio.staysafe.stayathome.model.configuration.permresolvers.PermissionProfileResolver
import ae.mivovio.staysafe.stayathome.subsystems.searchableassets.model.AssetLookupListItem
import ae.mivovio.staysafe.stayathome.subsystems.searchableassets.model.AssetLookupModel
import ae.mivovio.staysafe.stayathome.ui.screens.CustomArgsFragment
import ae.mivovio.staysafe.stayathome.ui.screens.navigators.Navigators
import ae.mivovio.staysafe.stayathome.ui.screens.navigators.ScreenNames
import ae.mivovio.staysafe.stayathome.utils.image_cache.ImageCache
import ae.mivovio.staysafe.stayathome.utils.locale.getStr

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory
import androidx.fragment.app.FragmentManager

import com.applanga.android.Applanga

//Controls host UI switching
class AssetLookupFrameworkFragment : CustomArgsFragment()
{
    /**
     * One pop-up menu entry; allowed decides for a given permission resolver whether the line is
     * shown, and by default always shows it.
     */
    data class MenuLine(val drawableResource: Int,
                        val textResource: Int,
                        val onClick: () -> Unit,
                        val allowed: (PermissionProfileResolver) -> Boolean = {true})

    /**
     * These four are assigned in onCreateView and createTabsLayout; reading them earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var assetDescriptor: AssetLookupListItem
    private lateinit var imageCache:      ImageCache
    private lateinit var holder:          Holder
    private lateinit var model:           AssetLookupModel

    private var tabHandler: AssetLookupTabHandler? = null

    /**
     * Lines appear in this order; the log line is always shown, while the new-incident line is
     * shown only when isReporterPermission returns true.
     */
    private val menu = listOf(MenuLine(R.drawable.ic_searchable_assets_log_grey,        R.string.assetLookupLogAsset,    this::onReport),
                              MenuLine(R.drawable.ic_searchable_assets_chakalaka_grey, R.string.assetLookupNewIncident, this::onNewIncident, {profileResolver -> profileResolver.isReporterPermission()}))

    // Hides the menu once the report screen is no longer on top of the back stack
    private val onBackStackChangedListener = object : FragmentManager.OnBackStackChangedListener
    {
        override fun onBackStackChanged()
        {
            fragmentManager?.backStackEntryCount?.let {
                // An empty back stack gives null, which never equals the report name, so it also
                // hides the menu.
                val topStackEntry = if (it > 0) fragmentManager?.getBackStackEntryAt(it - 1)?.name else null

                if (topStackEntry != ScreenNames.ASSET_LOOKUP_REPORT.name)
                {
                    holder.menuContainer.visibility = View.GONE
                    // The listener removes itself, so it acts only until the report leaves the
                    // top; onReport registers it again.
                    fragmentManager?.removeOnBackStackChangedListener(this)
                }
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View?
    {
        // A null view is returned when the activity, arguments or item are missing, leaving the
        // lateinit fields unset; onDestroyView checks isInitialized on imageCache for that case.
        val currentActivity = activity ?: return null
        val currentArguments = arguments ?: return null

        assetDescriptor = currentArguments.getParcelable(ITEM_ARG_NAME) ?: return null
        imageCache      = ImageCache(currentActivity, 16384, "AssetsAvatarCache")
        model           = AssetLookupModel(currentActivity)

        return createTabsLayout(inflater, container)
    }

    override fun onDestroyView()
    {
        super.onDestroyView()

        fragmentManager?.removeOnBackStackChangedListener(onBackStackChangedListener)
        if (::imageCache.isInitialized) imageCache.destroy()
    }

    private fun createTabsLayout(inflater: LayoutInflater?, container: ViewGroup?): View
    {
        val layout = inflater?.inflate(R.layout.searchable_assets_framework, container, false) ?: View(activity).also {it.setBackgroundColor(Color.RED)}
        // The tab handler shares this fragment's model, item and cache, and opens on the DETAILS
        // tab.
        tabHandler = AssetLookupTabHandler(layout).apply {
            model = this@AssetLookupFrameworkFragment.model
            assetDescriptor = this@AssetLookupFrameworkFragment.assetDescriptor
            imageCache = this@AssetLookupFrameworkFragment.imageCache
            state = AssetLookupTabHandler.ButtonName.DETAILS
        }
        holder = Holder(layout)

        layout.findViewById<View>(R.id.assetLookupMenuButton)?.setOnClickListener {
            // Container and inner menu are toggled together, judged only by the container's
            // current visibility.
            val visible = holder.menuContainer.visibility == View.VISIBLE
            holder.menuContainer.visibility = if (visible) { View.GONE } else { View.VISIBLE}
            holder.menuLayout.visibility = if (visible) { View.GONE } else { View.VISIBLE}
        }
        // Tapping the container hides only the container; the next menu-button tap makes both
        // visible again.
        holder.menuContainer.setOnClickListener { it.visibility = View.GONE }
        populateMenu(holder)

        // A placeholder avatar is shown until the cache callback delivers the icon.
        val drawable = RoundedBitmapDrawableFactory.create(
            resources,
            BitmapFactory.decodeResource(resources, R.drawable.ic_message_contact_person)
        )
        holder.assetAvatar.setImageDrawable(drawable)

        // loads the item icon through the cache, cropped to a centered square and shown as a circle
        imageCache.add(assetDescriptor.iconUrl) { _, bitmap ->

            var newBitmap = bitmap

            // A null bitmap keeps the placeholder; a square bitmap is used as is.
            if (bitmap != null)
            {
                if (bitmap.width > bitmap.height)
                {
                    // Landscape example: 300x200 gives x offset (300-200)/2 = 50 and a 200x200
                    // square.
                    newBitmap = Bitmap.createBitmap(bitmap, (bitmap.width - bitmap.height) / 2, 0, bitmap.height, bitmap.height)
                }
                else if (bitmap.height > bitmap.width)
                {
                    // Portrait example: 200x300 gives y offset 50 and a 200x200 square.
                    newBitmap = Bitmap.createBitmap(bitmap, 0, (bitmap.height - bitmap.width) / 2, bitmap.width, bitmap.width)
                }

                holder.assetAvatar.setImageDrawable(
                    RoundedBitmapDrawableFactory.create(resources, newBitmap).apply {
                        isCircular = true
                    }
                )
            }
        }

        Applanga.setText(holder.ownUserText, assetDescriptor.displayName)

        return layout
    }

    private fun populateMenu(holder: Holder)
    {
        val currentActivity = activity ?: return
        // A new resolver is made on each call, and allowed is evaluated once per menu line.
        val profileResolver = PermissionProfileResolver()

        with(holder.menuLayout) {
            val inflater = currentActivity.layoutInflater
            menu.filter {it.allowed(profileResolver)}.forEach { line ->
                (inflater.inflate(R.layout.homemade_action_menu_line, this, false) as TextView).apply {
                    Applanga.setText(this, this@AssetLookupFrameworkFragment.getStr(line.textResource))
                    setCompoundDrawablesRelativeWithIntrinsicBounds(ContextCompat.getDrawable(currentActivity, line.drawableResource), null, null, null)
                    setOnClickListener { line.onClick() }
                    addView(this)
                }
            }
        }
    }

    private fun onNewIncident()
    {
        (activity as? AppCompatActivity)?.also {
            val arg = Bundle().apply {
                model.itemInterface.also {
                    // The asset id defaults to 0 when assetData is null.
                    putInt("AssetId", it.assetData?.assetId ?: 0)
                }
            }

            // The navigation result callback is ignored.
            Navigators(it) { _, _, _ -> }.goToScreen(ScreenNames.REPORTER, arg)
            holder.menuContainer.visibility = View.GONE
        }
    }

    private fun onReport()
    {
        holder.menuContainer.visibility = View.GONE
        val reportFragment = AssetLookupReportFragment().apply {
            // The report shares this model and whatever avatar drawable is showing, the
            // placeholder if the icon has not loaded yet.
            model = this@AssetLookupFrameworkFragment.model
            assetAvatarDrawable = holder.assetAvatar.drawable
        }

        val assetLookupReportStackName = ScreenNames.ASSET_LOOKUP_REPORT.name

        fragmentManager?.beginTransaction()?.apply {
                // add keeps this fragment's view underneath, and the tag and back-stack name are
                // both ASSET_LOOKUP_REPORT so the listener can recognise the entry.
                add(R.id.assetLookupScreenAncestor, reportFragment, assetLookupReportStackName)
                addToBackStack(assetLookupReportStackName)
                commit()
            }

        // commit only schedules the transaction, so the listener is already registered when the
        // entry is pushed; seeing the report on top, it stays until the report is popped.
        fragmentManager?.addOnBackStackChangedListener(onBackStackChangedListener)
    }

    private class Holder(view: View)
    {
        val menuLayout:      ViewGroup = view.findViewById(R.id.assetLookupMenu)
        val menuContainer:   ViewGroup = view.findViewById(R.id.assetLookupMenuContainer)
        val ownUserText:     TextView  = view.findViewById(R.id.assetLookupContentTextName)
        val assetAvatar:     ImageView = view.findViewById(R.id.assetLookupContentTextAvatar)
    }

    companion object
    {
        // Key under which onCreateView reads the parcelable AssetLookupListItem.
        const val ITEM_ARG_NAME = "ItemDescriptor"
    }
}
