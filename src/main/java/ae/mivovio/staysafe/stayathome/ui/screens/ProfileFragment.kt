/*
 * Shows the signed-in user's profile as rows built into one LinearLayout: name, login and
 * organisation, then departments, titles and equipment. On view creation it draws the screen from
 * the stored user details, starts a background refresh, and redraws when that refresh ends without
 * error. When the permission resolver allows disabling equipment, titles and equipment get
 * checkboxes whose toggles flip each item's inactive flag and are tracked in checkboxStates. The
 * send button posts both lists and commits those states on success, and back navigation asks for
 * confirmation while any tracked checkbox differs from its committed value.
 */
package ae.mivovio.staysafe.stayathome.ui.screens

import ae.mivovio.staysafe.stayathome.R
import ae.mivovio.staysafe.stayathome.model.configuration.ConfigurationStore
import ae.mivovio.staysafe.stayathome.model.configuration.datastructs.UserDetails
import ae.mivovio.staysafe.stayathome.model.configuration.fetchers.UserDetailsFetcher
import ae.mivovio.staysafe.stayathome.model.configuration.permresolvers.PermissionProfileResolver
import ae.mivovio.staysafe.stayathome.model.transport.HttpTransceiver
import ae.mivovio.staysafe.stayathome.model.transport.UriComposer
import ae.mivovio.staysafe.stayathome.utils.exceptions.CaughtException
import ae.mivovio.staysafe.stayathome.utils.image_cache.ImageCache
import ae.mivovio.staysafe.stayathome.utils.json.JsonBuilder
import ae.mivovio.staysafe.stayathome.utils.json.Jsonable
import ae.mivovio.staysafe.stayathome.utils.locale.Localisation
import ae.mivovio.staysafe.stayathome.utils.locale.getStr
import ae.mivovio.staysafe.stayathome.utils.logcat.Log
import ae.mivovio.staysafe.stayathome.utils.threading.JobManager

import android.app.AlertDialog
import android.os.Bundle
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import com.applanga.android.Applanga

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class ProfileFragment : CustomArgsFragment() {
    /**
     * Rebuilt on every setupTheScreen, so busy() always acts on the views of the current layout.
     */
    data class ViewHolder(val spinner: ProgressBar, val send: Button)

    /**
     * Tracks one checkbox against a baseline. For example, with original true the user unchecks
     * it, so current is false and isDifferent is true; after commit the baseline is false and
     * isDifferent is false again.
     */
    data class CheckboxDiffState(private var originalState: Boolean) {
        var currentState = originalState
        fun isDifferent(): Boolean {
            return currentState != originalState
        }

        fun reset() {
            currentState = originalState
        }

        fun commit() {
            originalState = currentState
        }
    }

    /**
     * Assigned in onCreateView before setupTheScreen runs, because both list builders load icons
     * through it.
     */
    private lateinit var imageCache: ImageCache
    /**
     * Set from the permission resolver on every rebuild; it picks checkbox rows or plain rows,
     * shows or hides the send button, and gates isMutated.
     */
    private var mutableMode = false
    private var viewHolder: ViewHolder? = null
    /**
     * Keyed by auditHash, so two items with the same id, caption and class share one entry and the
     * later one wins; cleared on every rebuild.
     */
    private val checkboxStates: HashMap<String, CheckboxDiffState> = HashMap()
    private var execService: ExecutorService? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A pool of ten threads; onDestroy shuts it down, after which it accepts no new tasks.
        execService = Executors.newFixedThreadPool(10)

    }

    override fun onDestroy() {
        super.onDestroy()
        execService?.shutdown()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        val myActivity = this.activity
        // Without an attached activity no view is built, no refresh starts and null is returned.
        myActivity?.let {
            super.onCreateView(inflater, container, savedInstanceState)

            imageCache = ImageCache(it, 128 * 1024, "ProfileIcons")

            val rootView: View =
                inflater.inflate(
                    ae.mivovio.staysafe.stayathome.R.layout.fragment_profile,
                    container,
                    false
                )
            // The first draw uses the details already stored, so the screen shows content before
            // the refresh finishes; busy(true) must come after it because viewHolder is only
            // assigned there.
            setupTheScreen(rootView)
            busy(true)

            JobManager.submit(
                Runnable {
                    val res = UserDetailsFetcher().refreshUserDetails(it)
                    // Throwing turns a false result into a non-null error in onDone, so the screen
                    // is not redrawn from unchanged data.
                    if (!res) {
                        throw CaughtException("No user details")
                    }
                },
                "Profile Refresh user details",
                object : JobManager.OnDone {
                    // The main looper is passed for this callback because it touches views.
                    override fun onDone(e: Throwable?) {
                        busy(false)
                        // A successful refresh rebuilds every row, which recreates the checkbox
                        // baselines from the refreshed data.
                        if (e != null) {
                            Log.w("Profile", "Error updating user details")
                        } else
                            setupTheScreen(rootView)//first screen setup was based on existing data
                    }
                },
                Looper.getMainLooper()
            )
            return rootView

        }
        return null

    }

    private fun setupTheScreen(rootView: View) {
        val listParent = rootView.findViewById<LinearLayout>(
            ae.mivovio.staysafe.stayathome.R.id.profile_list_parent
        )
        // Clearing both keeps the second call, made after the refresh, from duplicating rows or
        // keeping stale checkbox states.
        listParent.removeAllViews()
        checkboxStates.clear()
        val userDetails = ConfigurationStore.getInstance().userDetails
        mutableMode = PermissionProfileResolver().isAllowedToDisableEquipment()
        addItem(
            listParent, ae.mivovio.staysafe.stayathome.R.string.userName,
            Localisation.userName(userDetails.firstName, userDetails.lastName)
        )
        addItem(
            listParent, ae.mivovio.staysafe.stayathome.R.string.loginName,
            userDetails.userName
        )
        addItem(
            listParent, ae.mivovio.staysafe.stayathome.R.string.organisationName,
            userDetails.organizationName
        )
        addHeader(listParent, ae.mivovio.staysafe.stayathome.R.string.groups)
        addSimpleList(listParent, userDetails.departments)
        addHeader(listParent, ae.mivovio.staysafe.stayathome.R.string.roles)
        if (mutableMode)
            addListWithItems(listParent, userDetails.titles)
        else
            addSimpleList(listParent, userDetails.titles)
        addHeader(listParent, ae.mivovio.staysafe.stayathome.R.string.equipment)
        if (mutableMode)
            addListWithItems(listParent, userDetails.equipments)
        else
            addSimpleList(listParent, userDetails.equipments)
        viewHolder = ViewHolder(
            spinner = rootView.findViewById(ae.mivovio.staysafe.stayathome.R.id.profileBusySpinner),
            send = rootView.findViewById(ae.mivovio.staysafe.stayathome.R.id.profileAckButton)
        )
        // The listener captures this userDetails; checkbox toggles change its items in place, and
        // those changed items are what gets posted.
        viewHolder!!.send.setOnClickListener {
            updateBackend(it, userDetails)
        }
        if (mutableMode) {
            viewHolder!!.send.let { it.visibility = Button.VISIBLE; it.isEnabled = true }
        } else {
            viewHolder!!.send.let {
                it.visibility = Button.GONE;it.isEnabled = false
            }
            // In read-only mode the bottom padding is replaced by the top padding value.
            listParent.setPadding(
                listParent.paddingLeft, listParent.paddingTop,
                listParent.paddingRight, listParent.paddingTop
            )
        }

    }

    /**
     * For id 7, caption "Mask" and an item class named Equipment this gives "7:Mask-Equipment";
     * the class name keeps a title and an equipment item with equal id and caption from colliding.
     */
    private fun auditHash(pi: UserDetails.ProfileItem): String {
        return "${pi.id}:${pi.caption}-${pi.javaClass.simpleName}"
    }
    /**
     * Returns true when it has handled back itself by showing the dialog, where yes pops the back
     * stack and no only closes the dialog; otherwise the base class decides.
     */
    override fun back(): Boolean {
        var res = false
        if (isMutated()){
            val str = {id:Int->Applanga.getStringNoDefaultValue(this@ProfileFragment,id)}
            AlertDialog.Builder(activity)
                .setTitle(str(R.string.unsavedChangesWarning))
                .setMessage(str(R.string.reallyWantToQuit))
                .setPositiveButton(str(android.R.string.yes),
                    { dialogInterface, i-> fragmentManager?.popBackStack()})
                .setNegativeButton(str(android.R.string.no),{ _,_->

                })
                .show()
            res = true
        }else{
            res = super.back()
        }
        return res
    }
    /**
     * Read-only mode creates no checkbox states, so it never reports changes.
     */
    private fun isMutated(): Boolean {
        if (mutableMode){
            return checkboxStates.any { (_, v) ->v.isDifferent()  }
        }else
            return false
    }

    private fun updateBackend(v: View, userDetails: UserDetails) {

        val cStore = ConfigurationStore.getInstance()
        // The JSON is built on the calling thread from the current item states before the
        // background job starts.
        val json =
            JsonBuilder()
                .add("UserId", cStore.userId)
                .add("UpdatePolicy", 1)
                .add(
                    "User",
                    JsonBuilder()
                        .add("OrganizationId", cStore.orgId)
                        .add("UserId", cStore.userId)
                        .addArray("EquipmentList", userDetails.equipments as Array<Jsonable?>)
                        .addArray("TitleList", userDetails.titles as Array<Jsonable?>)
                )
        busy(true)
        JobManager.submit(
            Runnable {
                val retcode = HttpTransceiver().post(UriComposer.upsertUserUrl(), json.toString())
                // Throwing with the transport's exception hands the failure to onDone, so the
                // checkbox states are not committed.
                if (!retcode.isSuccess) {
                    throw CaughtException(retcode.exception)
                }
                // Only after a successful post are the stored lists replaced and the details saved
                // through the configuration store.
                cStore.userDetails.titles = userDetails.titles
                cStore.userDetails.equipments = userDetails.equipments
                cStore.setUserDetails(v.context, userDetails, true)
            },
            "UpdatingProfile",
            object : JobManager.OnDone {
                override fun onDone(e: Throwable?) {
                    busy(false)
                    if (e == null)
                        // Committing only on success means that after a failed post isMutated
                        // still sees the changes and back still warns.
                        checkboxStates.values.forEach { cbs -> cbs.commit() }
                }
            },
            Looper.getMainLooper()
        )
    }

    /**
     * Before the first setupTheScreen there is no viewHolder and this does nothing; while busy the
     * send button is disabled so a second post cannot start.
     */
    private fun busy(busy: Boolean) {
        viewHolder?.let {
            it.spinner.visibility = if (busy) View.VISIBLE else View.GONE
            it.send.isEnabled = !busy
        }
    }

    private fun addItem(container: ViewGroup, itemName: Int, value: String) {
        val v = View.inflate(activity, ae.mivovio.staysafe.stayathome.R.layout.profile_text_line, null)
        val tv = v.findViewById<TextView>(ae.mivovio.staysafe.stayathome.R.id.profileLineTextView)
        // Renders as "Label: value", with the label taken from the string resource.
        Applanga.setText(tv, "${getStr(itemName)}: $value")
        container.addView(v)
    }

    private fun addHeader(container: ViewGroup, headerName: Int) {
        val v =
            View.inflate(activity, ae.mivovio.staysafe.stayathome.R.layout.profile_text_header, null)
        val tv = v.findViewById<TextView>(ae.mivovio.staysafe.stayathome.R.id.profileHeaderTextView)
        Applanga.setText(tv, getStr(headerName))
        container.addView(v)
    }

    /**
     * Used for every section in read-only mode and for departments in all modes; rows carry no
     * checkbox and no entry in checkboxStates.
     */
    private fun addSimpleList(container: ViewGroup, list: Array<out UserDetails.ProfileItem>) {
        list.forEach { item ->
            val v =
                View.inflate(
                    activity,
                    R.layout.one_profile_cell,
                    null
                )
            // Icons arrive through a callback; alpha is raised to 1 only when a bitmap is
            // delivered, so a null bitmap leaves the image as inflated. Unlike addListWithItems,
            // this calls the cache even for a blank URL.
            imageCache.add(item.iconUrl) { _, bitmap ->
                run {
                    if (bitmap != null) {
                        val img = v.findViewById<ImageView>(R.id.profileCellImage)
                        img.alpha = 1f
                        img.setImageBitmap(bitmap)
                    }
                }
            }
            val iv = v.findViewById<TextView>(R.id.profileCellText)
            Applanga.setText(iv, item.caption)
            container.addView(v)
        }
    }

    private fun addListWithItems(container: ViewGroup, list: Array<out UserDetails.ProfileItem>) {
        list.forEach { item ->
            val v =
                View.inflate(
                    container.context,
                    R.layout.profile_list_cell,
                    null
                )
            val cb = v.findViewById<CheckBox>(R.id.profileListCellCheckbox)
            // Checked means active, so the inactive flag is inverted; enabling follows
            // mutableMode, which is true whenever this builder is called.
            cb.isChecked = !item.inactive
            cb.isEnabled = mutableMode
            // The baseline is the initial checked state, and the listener is attached only
            // afterwards so setting isChecked above does not fire it.
            val cbState = CheckboxDiffState(cb.isChecked).also { checkboxStates[auditHash(item)] = it }
            // Each toggle writes the inactive flag straight back to the item, which updateBackend
            // later serialises, and updates the tracked state that isMutated compares.
            cb.setOnCheckedChangeListener { _, b ->
                item.inactive = !b
                cbState.currentState = b

            }
            val iv = v.findViewById<ImageView>(R.id.profileListCellIcon)
            // Blank or null icon URLs skip the cache, so the icon keeps its inflated look.
            if (!item.iconUrl.isNullOrBlank())
                imageCache.add(item.iconUrl) { _, bitmap ->
                    run {
                        if (bitmap != null) {
                            iv.setImageBitmap(bitmap)
                            iv.alpha = 1f
                        }
                    }
                }
            val tv = v.findViewById<TextView>(R.id.profileListCellText)
            Applanga.setText(tv, item.caption)
            container.addView(v)
        }
    }
}
