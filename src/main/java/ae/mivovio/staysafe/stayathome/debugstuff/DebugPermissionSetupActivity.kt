/*
 * Debug screen for viewing and changing the granted flag of every Permissions.PermissionIds value
 * in the user's stored configuration. The Adp adapter holds a working copy of the flags as Item
 * rows, rebuilt from ConfigurationStore by refresh, unfiltered at startup and again on each change
 * of the search text. Ticking a checkbox edits only that copy; the send button writes the rows
 * currently listed back through setGranted, so rows hidden by the filter are not written, and a
 * refresh before sending discards unsent toggles.
 */
package ae.mivovio.staysafe.stayathome.debugstuff

import ae.mivovio.staysafe.stayathome.R
import ae.mivovio.staysafe.stayathome.model.configuration.ConfigurationStore
import ae.mivovio.staysafe.stayathome.model.configuration.datastructs.Permissions

import android.content.Context
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ListView

import androidx.appcompat.app.AppCompatActivity

import com.applanga.android.Applanga

class DebugPermissionSetupActivity : AppCompatActivity() {

    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(
            Applanga.wrap(
                newBase
            )
        )
    }

    /**
     * Lazy because its findViewById lookups only succeed after setContentView in onCreate has run;
     * touching it earlier would throw on the casts of null views.
     */
    private val mainHolder: MainHolder by lazy {
        MainHolder(
            this
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_debug_permission_setup)
        mainHolder.list.adapter = mainHolder.adapter
        mainHolder.adapter.refresh()
        mainHolder.search.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                mainHolder.adapter.refresh(s?.toString() ?: "")
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

        })
        mainHolder.send.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                val permissions = ConfigurationStore.instance.userDetails.permissions
                mainHolder.adapter.permissionList.forEach {
                    permissions.setGranted(it.permission.id, it.granted)
                }
            }

        })
    }


    private class MainHolder(activity: DebugPermissionSetupActivity) {
        val list = activity.findViewById<View>(R.id.debugPermissionsList) as ListView
        val search = activity.findViewById<View>(R.id.debugPermissionSearch) as EditText
        val adapter = Adp(
            activity
        )
        val send = activity.findViewById<View>(R.id.debugPermissionsSendButton) as ImageButton
    }

    class Adp(val activity: DebugPermissionSetupActivity) :
        BaseAdapter() {

        data class Item(val permission: Permissions.PermissionIds, val granted: Boolean)

        val permissionList = ArrayList<Item>()

        /**
         * Keeps a value when the filter is blank, its name contains the filter ignoring case, or
         * its numeric id contains it as text; for example, "2" matches ids 2, 12 and 20 as well as
         * any name containing 2.
         */
        fun refresh(f: String = "") {
            val permissions = ConfigurationStore.instance.userDetails.permissions
            permissionList.clear()
            permissionList.addAll(Permissions.PermissionIds.values().filter {
                return@filter f.isBlank() || it.name.contains(
                    f,
                    true
                ) || it.id.toString().contains(f)
            }.map { Item(it, permissions.isGranted(it)) })
            notifyDataSetChanged()
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
            val cb = (convertView ?: CheckBox(activity)) as CheckBox
            val item = getItem(position)
            // Detached first because a recycled checkbox still carries the listener of its
            // previous row, and setting isChecked would otherwise write this row's value into that
            // row's item.
            cb.setOnCheckedChangeListener(null)
            cb.isChecked = item.granted
            // Replaces the immutable Item with a copy so the toggle survives row recycling and is
            // what send later writes.
            cb.setOnCheckedChangeListener { _, isChecked ->
                permissionList[position] = permissionList[position].copy(granted = isChecked)
            }
            Applanga.setText(cb,item.permission.name)
            return cb
        }

        override fun getItem(position: Int) = permissionList[position]

        override fun getItemId(position: Int) = position.toLong()

        override fun getCount(): Int = permissionList.size
    }

}
