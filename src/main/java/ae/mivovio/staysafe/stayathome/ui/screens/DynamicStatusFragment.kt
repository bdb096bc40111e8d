/*
 * Shows the status records from DynamicStatusesModel in a grid, lets the user pick one and sends
 * it in the background. onCreateView builds the adapter, which copies the model's data. While the
 * fragment is resumed, a registered listener and onResume both call refresh, which reloads the
 * adapter on the main thread. A tap either sends the record at once or, when the record allows
 * text, flips the ViewSwitcher to a free-text panel whose send button sends it. sendStatus shows
 * the spinner, runs the model call off the main thread, then posts a toast and, on success, closes
 * the fragment.
 */
package ae.mivovio.staysafe.stayathome.ui.screens

import ae.mivovio.staysafe.stayathome.R
import ae.mivovio.staysafe.stayathome.model.configuration.datastructs.DynamicStatuses.StatusRecord
import ae.mivovio.staysafe.stayathome.model.dynamic_statuses.DynamicStatusesModel
import ae.mivovio.staysafe.stayathome.ui.utils.KeyboardUtils
import ae.mivovio.staysafe.stayathome.ui.utils.PixCalc
import ae.mivovio.staysafe.stayathome.utils.image_cache.ImageCache
import ae.mivovio.staysafe.stayathome.utils.threading.JobManager

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.BaseAdapter
import android.widget.EditText
import android.widget.GridView
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import android.widget.ViewSwitcher

import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentManager

import com.applanga.android.Applanga

class DynamicStatusFragment : CustomArgsFragment() {

    val model = DynamicStatusesModel()
    private lateinit var grid: GridView
    private lateinit var adapter: GridAdapter
    private var progressSpinner: ProgressBar? = null

    /**
     * Registered only between onResume and onPause; it passes the fragment's current view, so
     * refresh returns early if that view is gone.
     */
    private val onConfigurationChangeListener = object : Runnable {
        override fun run() {
            refresh(view)
        }
    }

    /**
     * Keeps its own list of records, filled from the model at construction and rebuilt on each
     * refresh.
     */
    private class GridAdapter(private val activity: Activity, private val model: DynamicStatusesModel)
        : BaseAdapter() {

        internal var records = ArrayList<StatusRecord>()
        private val imageCache = ImageCache(activity, 1024 * 512)

        override fun getCount(): Int {
            return records.size
        }

        override fun getItem(position: Int): StatusRecord {
            return records[position]
        }

        override fun getItemId(position: Int): Long {
            return position.toLong()
        }

        /**
         * A recycled convertView is reused and a new one inflated only when none is given; either
         * way setupView rebinds the icon and text, so a recycled cell never keeps an old record's
         * content.
         */
        override fun getView(position: Int, p_convertView: View?, parent: ViewGroup): View {
            var convertView = p_convertView
            if (convertView == null) {
                convertView = activity.layoutInflater.inflate(
                    R.layout.dynamic_status_single_grid_cell,
                    parent,
                    false
                )
            }

            val record = getItem(position)
            setupView(record, convertView)

            return convertView
        }

        private fun setupView(record: StatusRecord, convertView: View) {
            val image = convertView.findViewById<ImageView>(R.id.dynamicStatusItemIcon)
            val text = convertView.findViewById<TextView>(R.id.dynamicStatusItemText)

            imageCache.add(record.iconUrl, image)

            Applanga.setText(text, record.name)
            text.setTextColor(ContextCompat.getColor(convertView.context, R.color.darkGrey))
        }

        /**
         * Seeds the list so the grid has content before the first refresh job runs.
         */
        init {
            records.addAll(model.getData())
        }

        /**
         * Clearing before refilling makes the list mirror the model exactly, so repeated refreshes
         * add no duplicates; a null holderView skips only the empty-list indicator, not the
         * reload.
         */
        fun refresh(holderView: View?) {
            records.clear()

            records.addAll(model.getData())

            holderView?.findViewById<View>(R.id.dynamicStatusNoItems)?.let {
                it.visibility = if (records.isEmpty()) View.VISIBLE else View.GONE
            }

            notifyDataSetChanged()
        }

        internal fun setImageFor(iconUrl: String, statusIcon: ImageView) {
            imageCache.add(iconUrl, statusIcon)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val layout = inflater.inflate(R.layout.dynamic_status_layout, container, false)

        layout.findViewById<View>(R.id.statusUpdateScreenClose).setOnClickListener {
            closeThisFragment()
        }

        progressSpinner = layout.findViewById(R.id.dynamicStatusProgressBar)

        grid = layout.findViewById(R.id.statusUpdateGrid) as GridView
        adapter = GridAdapter(activity!!, model)
        grid.adapter = adapter
        grid.onItemClickListener = OnSelectedAnItem()

        // The passed layout only gets past the null check; the posted job reads the fragment's
        // view when it runs.
        refresh(layout)

        return layout
    }

    override fun onPause() {
        super.onPause()

        model.unregister(onConfigurationChangeListener)
    }

    override fun onResume() {
        super.onResume()

        model.register(onConfigurationChangeListener)

        refresh(view)
    }

    /**
     * Adapter changes are routed through JobManager.runMain so they happen on the main thread, and
     * are skipped if the activity is no longer active.
     */
    private fun refresh(holderView: View?) {
        if (holderView == null) {
            return
        }

        JobManager.runMain(object : Runnable {
            override fun run() {
                if (!activityIsActive()) {
                    return
                }

                adapter!!.refresh(view)
            }
        })
    }

    /**
     * Acts only while the grid is the visible child, so repeated taps cannot advance the switcher
     * past the text panel; showNext moves to that panel.
     */
    private fun switchToText(record: StatusRecord) {
        val holderView = view ?: return

        val viewSwitcher = holderView.findViewById<ViewSwitcher>(R.id.statusUpdateDataContainer)
        val currentView = viewSwitcher.currentView
        if (currentView.id != R.id.statusUpdateGrid) {
            return
        }

        viewSwitcher.showNext()

        val freeText = viewSwitcher.findViewById<EditText>(R.id.statusUpdateFreeText)
        freeText.requestFocus()

        val icon = viewSwitcher.findViewById<ImageView>(R.id.statusUpdateIcon)
        val nameText = viewSwitcher.findViewById<TextView>(R.id.statusUpdateNameText)

        Applanga.setText(nameText, record.name)

        val sendButton = viewSwitcher.findViewById<View>(R.id.statusUpdateSend)
        sendButton.setOnClickListener {
            // The typed text is written into the record object itself just before sending.
            record.userText = freeText.text.toString()
            sendStatus(it.context, record)
        }

        // The icon goes through the adapter's image cache and is set only when the record has an
        // icon URL.
        record.iconUrl?.let {
            adapter.setImageFor(it, icon)
        }
    }

    /**
     * Does nothing once the fragment has no activity; records with isAllowText open the text
     * panel, others are sent straight away.
     */
    private inner class OnSelectedAnItem : AdapterView.OnItemClickListener {
        override fun onItemClick(parent: AdapterView<*>, view: View, position: Int, id: Long) {
            val activity = activity ?: return

            val record = adapter.getItem(position)
            if (record.isAllowText) {
                switchToText(record)
            } else {
                sendStatus(activity, record)
            }
        }
    }

    /**
     * Routed through runMain so the background job in sendStatus can call it safely.
     */
    internal fun setProgressSpinner(show: Boolean) {
        JobManager.runMain(object : Runnable {
            override fun run() {
                progressSpinner?.visibility = if (show) View.VISIBLE else View.GONE
            }
        })
    }

    /**
     * The network call in model.sendStatus runs off the main thread; each outcome is posted back
     * as a main-thread job.
     */
    private fun sendStatus(context: Context, record: StatusRecord) {
        setProgressSpinner(true)

        JobManager.submitOffMain(object : Runnable {
            override fun run() {
                if (model.sendStatus(context, record).isSuccess) {
                    JobManager.postMain(object : Runnable {
                        override fun run() {
                            // On success the toast and close are skipped if the activity has gone
                            // away meanwhile.
                            if (!activityIsActive()) {
                                return
                            }

                            Toast.makeText(context, R.string.sent_successfully, Toast.LENGTH_LONG)
                                .show()

                            closeThisFragment()
                        }
                    })
                } else {
                    JobManager.postMain(object : Runnable {
                        override fun run() {
                            val toast = Toast.makeText(
                                context,
                                R.string.failed_to_send,
                                Toast.LENGTH_LONG
                            )
                            // The failure toast is tinted red and padded by 5 dp, and is shown
                            // even if the activity is no longer active.
                            toast.view!!.setBackgroundColor(
                                ContextCompat.getColor(
                                    context,
                                    android.R.color.holo_red_dark
                                )
                            )
                            val padding = PixCalc.dpToPixels(context, 5)
                            toast.view!!.setPadding(padding, padding, padding, padding)
                            toast.show()
                        }
                    })
                }

                // Runs after either outcome has been posted, so the spinner hides whether the send
                // succeeded or failed.
                setProgressSpinner(false)
            }
        })
    }

    internal fun closeThisFragment() {
        KeyboardUtils.hideKeyboard(activity)

        // Removes the fragment, then pops the back stack down to and including the entry named
        // after this fragment.
        fragmentManager?.beginTransaction()?.remove(this@DynamicStatusFragment)?.commit()

        fragmentManager?.popBackStack(this@DynamicStatusFragment.name, FragmentManager.POP_BACK_STACK_INCLUSIVE)
    }

}
