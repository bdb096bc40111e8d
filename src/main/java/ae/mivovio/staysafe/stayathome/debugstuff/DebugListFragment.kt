/*
 * Shows a debug screen that lists the public methods declared directly on DebugCommands and runs
 * one when its row is tapped. onCreateView first builds a DebugCommands for the host activity,
 * then a CommandAdapter whose init gathers methods from that instance and sorts them by caption,
 * so the adapter has to be created after commands is set. Captions come from the DebugEntry
 * annotation's menuName, with the method name as fallback, and a tap invokes the method
 * reflectively on that same DebugCommands instance.
 */
package ae.mivovio.staysafe.stayathome.debugstuff

import ae.mivovio.staysafe.stayathome.R
import ae.mivovio.staysafe.stayathome.ui.screens.CustomArgsFragment
import ae.mivovio.staysafe.stayathome.utils.logcat.Log

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.BaseAdapter
import android.widget.ListView
import android.widget.TextView

import com.applanga.android.Applanga

import java.lang.reflect.Method

class DebugListFragment : CustomArgsFragment() {
    private var commands: DebugCommands? = null
    private var adapter = CommandAdapter()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val activity = activity ?: return null
        commands = DebugCommands(activity)
        val root = inflater.inflate(
            R.layout.debug_list_fragment_layout, container, false
        )
        // Rebuilt here because the field initializer ran while commands was still null, which
        // leaves that first adapter with no methods.
        adapter = CommandAdapter()
        val lv = root.findViewById<ListView>(R.id.debugList)
        lv.onItemClickListener = object : AdapterView.OnItemClickListener {
            override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                try {
                    // Invokes with no arguments; any exception, such as from a method that takes
                    // parameters or one that throws, is only printed.
                    adapter.getItem(position).invoke(commands)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
        lv.adapter = adapter

        return root
    }

    // Falls back to the method name when the menu name is missing or empty
    fun captionForMethod(item: Method) =
        (item.getAnnotation(DebugEntry::class.java)?.menuName).takeUnless { it.isNullOrEmpty() } ?: item.name

    inner class CommandAdapter() : BaseAdapter() {

        private val methods = arrayListOf<Method>()

        // Lists the methods declared on DebugCommands, sorted by caption
        init {
            (commands?.javaClass)?.methods?.forEach {
                // Class.methods also returns inherited public methods such as those of Object;
                // this keeps only the ones DebugCommands declares itself.
                if (it.declaringClass == DebugCommands::class.java) methods.add(it)
            }
            methods.sortWith(
                Comparator { a, b ->
                    captionForMethod(a).compareTo(captionForMethod(b))
                })
        }

        override fun getCount()= methods.size
        override fun getItem(position: Int) = methods[position]
        override fun getItemId(position: Int) = position.toLong()
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            // Reuses a recycled row when the ListView passes one, otherwise inflates a fresh one.
            val v = convertView ?:
            View.inflate(activity,  R.layout.dropdown_simple_text, null)
            val tv = v.findViewById<TextView>(R.id.spinnerTextView)

            val method = getItem(position)
            val methodName = method.name
            Log.d("Debug",methodName)
            Applanga.setText(tv,captionForMethod(method))
            return v
        }
    }
}
