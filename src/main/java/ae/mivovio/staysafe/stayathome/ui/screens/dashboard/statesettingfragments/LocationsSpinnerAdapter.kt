/*
 * Abstract spinner adapter that keeps its own list of items and shows each one as a text row from
 * the dropdown layout. Subclasses supply only captionOf; set replaces the whole list and notifies
 * the spinner to redraw.
 */
package ae.mivovio.staysafe.stayathome.ui.screens.dashboard.statesettingfragments

import ae.mivovio.staysafe.stayathome.R

import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.applanga.android.Applanga

internal abstract class LocationsSpinnerAdapter<T> : BaseAdapter() {
    /**
     * set copies the given items into this list, so later changes to the caller's collection do
     * not reach the adapter.
     */
    private val data = ArrayList<T>()

    /**
     * Ids are just positions, so an id refers to a different item after set.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    internal abstract fun captionOf(position: Int, item: T?): String

    override fun getCount(): Int {
        return data.size
    }

    override fun getItem(position: Int): T {
        // A position outside the list throws IndexOutOfBoundsException.
        return data.get(position)
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {

        var v: View? = convertView
        if (v == null) v = View.inflate(parent.context, R.layout.dropdown_simple_text, null)
        // The background is reapplied on every call, recycled view or not.
        v?.setBackgroundColor(ContextCompat.getColor(v.context, R.color.settingsSpinnerColour))
        val textView = v.findViewById<TextView>(R.id.spinnerTextView)
        // Text colour and size are set only on a freshly inflated row; a recycled row already has
        // them.
        if (convertView == null) {
            textView.setTextColor(ContextCompat.getColor(parent.context, R.color.settingsTextColour))
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
        }
        Applanga.setText(textView, captionOf(position, getItem(position)))
        return v!!
    }

    fun set(items: Collection<T>) {
        data.clear()
        data.addAll(items)
        notifyDataSetChanged()
    }

}
