package ae.mivovio.staysafe.stayathome.ui.utils.spinner

import ae.mivovio.staysafe.stayathome.R
import ae.mivovio.staysafe.stayathome.utils.image_cache.ImageCache
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView
import com.applanga.android.Applanga

/**
 * A list of items for a spinner or list view, one line each: an optional icon and the item's main
 * caption. setFilter narrows the shown items to those whose caption holds the filter text.
 */
abstract class DropdownAdapter<T>(private val context: Context) : BaseAdapter() {
    private var dataSet: List<T> = listOf()
    private var shown: List<T> = listOf()
    private var filter = ""
    private var iconCache: ImageCache? = null

    abstract fun getMainCaption(item: T): String

    /**
     * The address of the item's icon; none by default.
     */
    open fun getIconUri(item: T): String? = null

    fun setDataSet(items: List<T>) {
        dataSet = ArrayList(items)
        applyFilter()
    }

    /**
     * Shows only the items whose caption contains filter, ignoring case; "" shows them all.
     */
    fun setFilter(filter: String) {
        this.filter = filter
        applyFilter()
    }

    /**
     * Icons are loaded through cache; without one no icons are shown.
     */
    fun setIconImageCache(cache: ImageCache): DropdownAdapter<T> {
        iconCache = cache
        notifyDataSetChanged()
        return this
    }

    private fun applyFilter() {
        shown = if (filter.isEmpty()) dataSet
        else dataSet.filter { getMainCaption(it).contains(filter, ignoreCase = true) }
        notifyDataSetChanged()
    }

    override fun getCount(): Int = shown.size

    override fun getItem(position: Int): T? = shown.getOrNull(position)

    override fun getItemId(position: Int): Long = position.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view = convertView ?: LayoutInflater.from(context).inflate(R.layout.dropdown_adapter_cell, parent, false)
        val item = shown[position]
        Applanga.setText(view.findViewById<TextView>(R.id.curtainDropdownCellText), getMainCaption(item))
        view.findViewById<TextView>(R.id.curtainDropdownCellEndAnnotation).text = ""
        val icon = view.findViewById<ImageView>(R.id.dropdownAdapterCellIcon)
        val uri = getIconUri(item)
        val cache = iconCache
        icon.setImageDrawable(null)
        if (cache != null && !uri.isNullOrEmpty()) {
            icon.visibility = View.VISIBLE
            icon.tag = uri
            cache.add(uri, icon)
        } else {
            icon.visibility = View.GONE
        }
        return view
    }
}
