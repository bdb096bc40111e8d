/*
 * Shows a searchable list of caption items and reports the tapped item to a listener. Callers fill
 * the list with addItem and set the listener before the view is created. onCreateView then passes
 * dataItems and currentItem to a dropdown adapter, which is kept across view recreations. Typing
 * in the search bar sets the adapter's filter, and a click looks up the item through the adapter
 * so the filtered position matches. The adapter colours the row equal to currentItem differently
 * and fills in each row's end annotation.
 */
package ae.mivovio.staysafe.stayathome.ui.screens.dashboard.statesettingfragments

import ae.mivovio.staysafe.stayathome.R
import ae.mivovio.staysafe.stayathome.ui.utils.KeyboardUtils
import ae.mivovio.staysafe.stayathome.ui.utils.spinner.DropdownAdapter
import ae.mivovio.staysafe.stayathome.utils.logcat.Log
import android.content.Context
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.applanga.android.Applanga

class MusListFragment<T: MusListFragment.MusListDataItem>: MusSubFragment(){


    /**
     * Created on the first onCreateView and reused afterwards, so later views share the same
     * adapter instance.
     */
    private var listScreenAdapter: MusListDataItemDropdownAdapter<T>? = null
    /**
     * Handed to the adapter only in onCreateView; this class never pushes later additions to the
     * adapter.
     */
    var dataItems = arrayListOf<T>()
    /**
     * Row the adapter highlights; addItem sets it to the first item added unless one is already
     * set.
     */
    private var currentItem: T? = null

    /**
     * The default only logs, so clicks before withListFragmentListener is called are not acted on.
     * This class never calls dismiss.
     */
    var listFragmentListener: ListFragmentListener<T> = object : ListFragmentListener<T> {
        override fun onItemSelected(fragment: MusListFragment<*>, position: Int, item: T) {
            Log.d(LOG_TAG, "Dummy on item selected")
        }

        override fun dismiss(listFragment: MusListFragment<*>) {
        }

    }


    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {

        val currentActivity = activity
        currentActivity ?: return null
        val view = inflater.inflate(R.layout.mus_search_list, container, false)
        val listView = view.findViewById<ListView>(R.id.musListFragmentList)
        // Reuses the adapter from an earlier view if there is one; otherwise it creates the
        // adapter and stores it in the field, so handleClick can reach it.
        val listScreenAdapter = this.listScreenAdapter ?: MusListDataItemDropdownAdapter<T>(currentActivity).also { this.listScreenAdapter=it }
        listScreenAdapter.setDataSet(dataItems)
        // The adapter ignores null, so with no items it keeps whatever highlight it already held.
        listScreenAdapter.setCurrentItem(currentItem)
        listView.adapter = listScreenAdapter
        listView.onItemClickListener = ListListener()
        val text = view.findViewById<EditText>(R.id.musListFragmentSearchBar)
        text.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {
                
            }
        
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int,
                                           after: Int) {
            }
        
            override fun onTextChanged(filter: CharSequence, start: Int,
                                       before: Int, count: Int) {
                // Each keystroke replaces the filter with the whole current text; typing "ab" sets
                // "a" and then "ab".
                listScreenAdapter.setFilter(filter.toString())
            }
        })
        text.onFocusChangeListener=object: View.OnFocusChangeListener{
            override fun onFocusChange(v: View?, hasFocus: Boolean) {
                if(!hasFocus){
                    KeyboardUtils.hideKeyboard(currentActivity)
                }
            }

        }

    
    
        return view
    }

    
    private inner class ListListener : AdapterView.OnItemSelectedListener,
            AdapterView.OnItemClickListener {
        private fun handleClick(position: Int) {
            // The adapter position counts in the filtered list, so the item is taken from the adapter.
            @Suppress("UNCHECKED_CAST")
            val item = this@MusListFragment.listScreenAdapter!!.getItem(position) as T
            this@MusListFragment.listFragmentListener.onItemSelected(this@MusListFragment, position, item)
        }
        override fun onItemSelected(parentView: AdapterView<*>, view: View?,
                                    position: Int, id: Long) {
            handleClick(position)
        }
        // Click listener for the list
        override fun onItemClick(parent: AdapterView<*>, view: View,
                                 position: Int, id: Long) {
            handleClick(position)
        }
        override fun onNothingSelected(parent: AdapterView<*>) {}
    }


    /**
     * Returns this so calls can be chained; adding A and then B leaves A as the highlighted item.
     */
    fun addItem(item:T): MusListFragment<T> {
        if(currentItem == null){
            currentItem = item
        }
        dataItems.add(item)
        return this
    }
    
    fun withListFragmentListener(listFragmentListener: ListFragmentListener<T>): MusListFragment<T>{
        this.listFragmentListener = listFragmentListener
        return this
    }
    companion object{
        private const val LOG_TAG = "MusListFrag"
    }
    
    open class MusListDataItem(val caption: String, val endAnnotation: String, val isEnabled: Boolean)


    protected class MusListDataItemDropdownAdapter<T: MusListDataItem>(private val context: Context): DropdownAdapter<T>(context){
        private  var currentItem: T? = null
        override fun getMainCaption(item: T): String {
            return item.caption
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val view = super.getView(position, convertView, parent)
            val text = view.findViewById<TextView>(R.id.curtainDropdownCellText)
            if(text != null){
                // MusListDataItem does not override equals, so this match is by instance unless a
                // subclass defines equality.
                if((getItem(position) as MusListDataItem) == currentItem){
                    // Every other row is reset to the settings colour, because a recycled view
                    // keeps the last colour set on it.
                    text.setTextColor(0xFF0000FF.toInt())
                }else {
                    text.setTextColor(ContextCompat.getColor(context, R.color.settingsTextColour))
                }
            }
            val endAnnotation = view.findViewById<TextView>(R.id.curtainDropdownCellEndAnnotation)
            if(endAnnotation != null) {
                Applanga.setText(endAnnotation, (getItem(position) as MusListDataItem).endAnnotation)
            }
            return view
        }

        fun setCurrentItem(currentItem: T?){
            // Null is ignored, so this method can change the highlight but can never clear it.
            if(currentItem != null)
                this.currentItem = currentItem
        }
    }

    /**
     * Updates only the fragment's field; the adapter receives it on the next onCreateView.
     */
    fun setCurrentItem(currentItem: T){
        this.currentItem = currentItem
    }
    
    interface ListFragmentListener<T>{
        fun onItemSelected(fragment: MusListFragment<*>, position: Int, item: T)
        fun dismiss(listFragment: MusListFragment<*>)
    }

    
}
