/*
 * Shows a searchable, paged list of assets and opens detail or add screens from it. Typing three
 * or more characters schedules a first-page fetch on a background looper thread after 300 ms.
 * While rows are bound, the adapter's getItem spots uncached positions near the one shown and
 * calls onRequestMore, which loads one page at a time and caches it by absolute position. A new
 * searchTerms object is made for each query, and every fetch result is compared by identity
 * against the current one so that results from an older query are dropped.
 */
package ae.mivovio.staysafe.stayathome.subsystems.searchableassets

import ae.mivovio.staysafe.stayathome.R
import ae.mivovio.staysafe.stayathome.subsystems.searchableassets.model.AssetLookupKind
import ae.mivovio.staysafe.stayathome.subsystems.searchableassets.model.AssetLookupListItem
import ae.mivovio.staysafe.stayathome.subsystems.searchableassets.model.AssetLookupModel
import ae.mivovio.staysafe.stayathome.ui.screens.CustomArgsFragment
import ae.mivovio.staysafe.stayathome.ui.screens.FragmentCallback
import ae.mivovio.staysafe.stayathome.ui.screens.navigators.ScreenNames
import ae.mivovio.staysafe.stayathome.ui.utils.KeyboardUtils
import ae.mivovio.staysafe.stayathome.utils.image_cache.ImageCache
import ae.mivovio.staysafe.stayathome.utils.locale.getStr
import ae.mivovio.staysafe.stayathome.utils.threading.JobManager
import ae.mivovio.staysafe.stayathome.utils.threading.LooperThread
import ae.mivovio.staysafe.stayathome.utils.time.TimeCalc
import android.app.AlertDialog
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Spannable
import android.text.SpannableString
import android.text.style.BackgroundColorSpan
import android.util.Log
import android.util.LruCache
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ListView
import android.widget.SearchView
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.applanga.android.Applanga
import java.lang.ref.WeakReference
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.max
import kotlin.math.min

class AssetLookupSearchFragment : CustomArgsFragment() {
    private lateinit var holder: AssetLookupSearchFragment.Holder

    /**
     * Background thread for first-page fetches posted by fetchAndDisplay; shut down in
     * onDestroyView.
     */
    private val looperThread by lazy { LooperThread() }

    /**
     * Built from activity!!, so it must first be touched while the fragment is attached; only the
     * search interface of the model is kept.
     */
    internal val model: AssetLookupModel.SearchInterface by lazy {
        val model = AssetLookupModel(activity!!)
        model.search
    }

    /**
     * Replaced by a new object on each query change, so the === checks in the fetch callbacks
     * reject results from an older query even if its text was the same.
     */
    internal var searchTerms = AssetLookupModel.SearchInterface.LookupAttributes()

    internal val adapter: AssetLookupSearchFragment.Adapter by lazy {
        AssetLookupSearchFragment.Adapter(activity!!.layoutInflater, this::onRequestMore)
    }

    /**
     * Handed to the add screen through a WeakReference; this field keeps the callback alive while
     * the fragment lives. On any event it drops the model cache, empties the list and reloads the
     * first page for the current terms.
     */
    val addAssetInteraction = object : FragmentCallback {
        override fun onFragmentEvent(fragment: Fragment, type: String, arguments: Bundle?) {
            JobManager.runMain {
                model.invalidateCache()
                adapter.resetData("", AssetLookupModel.SearchInterface.SearchResults())
                fetchAndDisplay(searchTerms) {adapter.resetData(searchTerms.searchTerm, it)}
            }
        }
    }

    /**
     * Set while a page fetch from onRequestMore runs; requests arriving meanwhile are dropped, and
     * getItem asks again on a later bind.
     */
    private val busyFetching = AtomicBoolean(false)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // A container without a positive id is given fragment_container, so screens opened from
        // here are added into the same container as this fragment.
        val containerId = if (null != container && container.id > 0) container.id else {
            container?.id = R.id.fragment_container
            R.id.fragment_container
        }
        return inflater.inflate(R.layout.asset_lookup_search, container, false)?.also { view ->
            holder = AssetLookupSearchFragment.Holder(view)
            holder.resultList.adapter = adapter
            holder.resultList.setOnItemClickListener { _, _, i, _ ->
                KeyboardUtils.hideKeyboard(activity)

                // For a row not cached yet, getItem returns a blank AssetLookupListItem, and that
                // is what gets passed.
                AssetLookupFrameworkFragment().also { fragment ->
                    fragment.arguments = Bundle()
                    fragment.arguments?.putParcelable("ItemDescriptor", adapter.getItem(i))
                    fragmentManager?.beginTransaction()
                            ?.add(containerId, fragment, ScreenNames.ASSET_LOOKUP_TABS.name)
                            ?.addToBackStack(ScreenNames.ASSET_LOOKUP_TABS.name)
                            ?.commit()
                }
            }
            holder.searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
                // Main-thread handler used only to debounce query changes.
                val handler = Handler(Looper.getMainLooper())
                override fun onQueryTextSubmit(query: String?) = true

                override fun onQueryTextChange(newText: String?): Boolean {
                    // Each change of three or more characters cancels the pending search and
                    // schedules a new one in 300 ms, so typing "abc" then "abcd" within 300 ms
                    // runs one fetch, for "abcd". Shorter text clears the list, cancels any
                    // pending search and hides the spinner at once.
                    if (newText != null && newText.length >= 3) {
                        handler.removeCallbacksAndMessages(null)
                        handler.postDelayed({
                            searchTerms = AssetLookupModel.SearchInterface.LookupAttributes(newText)
                            fetchAndDisplay(searchTerms) {adapter.resetData(searchTerms.searchTerm, it)}
                        }, 300)
                    } else {
                        searchTerms = AssetLookupModel.SearchInterface.LookupAttributes()
                        adapter.resetData(searchTerms.searchTerm, AssetLookupModel.SearchInterface.SearchResults())
                        handler.removeCallbacksAndMessages(null)
                        setBusy(false)
                    }
                    return true
                }

            })
            holder.searchView.queryHint = str(R.string.assetLookupSearchHint)
            // clear the background of the search view's search plate
            val searchPlateId = holder.searchView.context.resources.getIdentifier("android:id/search_plate", null, null)
            if (searchPlateId != 0) {
                holder.searchView.findViewById<View>(searchPlateId)?.setBackgroundColor(Color.TRANSPARENT)
            }

            // The button stays disabled while the dialog is open so repeated taps cannot open a
            // second one; choosing, dismissing or cancelling enables it again.
            holder.addButton.setOnClickListener { v ->
                v.isEnabled = false
                val choices = arrayOf(R.string.assetLookupAddPeople, R.string.assetLookupAddObject)

                AlertDialog.Builder(activity)
                        .setTitle(getStr(R.string.assetLookupWhichAssetDialogueTitle))
                        .setItems(choices.map {getStr(it)}.toTypedArray()) { _, i ->
                            v.isEnabled = true
                            // Maps the chosen string back to an asset kind; any other choice
                            // returns from the lambda without opening a screen.
                            val assetKind = when(choices[i]) {
                                R.string.assetLookupAddPeople -> AssetLookupKind.CONTACT
                                R.string.assetLookupAddObject -> AssetLookupKind.OBJECT
                                else -> return@setItems
                            }
                            val fragment = AssetLookupAddAssetFragment()
                            fragment.arguments = Bundle().apply { putInt("Type", assetKind.toInt()) }
                            fragment.setCustomArgs(ScreenNames.ASSET_LOOKUP_ADD.name, WeakReference(addAssetInteraction))

                            fragmentManager?.beginTransaction()
                                    ?.add(containerId, fragment, ScreenNames.ASSET_LOOKUP_ADD.name)
                                    ?.addToBackStack(ScreenNames.ASSET_LOOKUP_ADD.name)
                                    ?.commit()
                        }
                        .setOnDismissListener {v.isEnabled = true}
                        .setOnCancelListener {v.isEnabled = true}
                        .show()
            }

            return view
        } ?: View(activity)
    }

    /**
     * Captures the current terms before the fetch starts. The page is filled on the worker thread
     * and read in OnDone on the main looper; it is cached only if searchTerms is still that same
     * object. notifyDataSetChanged runs either way, so rows are bound again and getItem can ask
     * for the next missing range.
     */
    internal fun onRequestMore(indices: IntRange, adapter: AssetLookupSearchFragment.Adapter) {
        if (busyFetching.compareAndSet(false, true)) {
            setBusy(true)
            val terms = searchTerms
            var page: AssetLookupModel.SearchInterface.SearchResults? = null
            JobManager.submit(
                    Runnable { page = model.fetchAssetBy(terms, indices) },
                    "Fetching Assets #$indices",
                    JobManager.OnDone {
                        setBusy(false)
                        busyFetching.set(false)
                        page?.let { if (terms === searchTerms) adapter.cacheData(it, indices) }
                        adapter.notifyDataSetChanged()
                    },
                    Looper.getMainLooper()
            )
        }
    }

    /**
     * Each call runs cleanup on the looper thread, then posts a task that fetches positions 0
     * until PAGE_SIZE (0..29). onDone runs on the main thread only if the given terms are still
     * the fragment's current object.
     */
    internal fun fetchAndDisplay(
            searchTerms: AssetLookupModel.SearchInterface.LookupAttributes,
            onDone: (result: AssetLookupModel.SearchInterface.SearchResults) -> Unit) {
        looperThread.cleanup()
        looperThread.post({
            setBusy(true)
            val result = model.fetchAssetBy(searchTerms, 0 until PAGE_SIZE)
            JobManager.runMain { if (searchTerms === this@AssetLookupSearchFragment.searchTerms) onDone(result) }
            setBusy(false)
        })
    }

    override fun onDestroyView() {
        looperThread.shutdown()

        super.onDestroyView()
    }

    /**
     * Safe to call from any thread because it switches to main; does nothing once the view is
     * gone.
     */
    internal fun setBusy(busy: Boolean) {
        JobManager.runMain { view?.findViewById<View>(R.id.assetLookupDetailsSearchSpinner)?.apply { visibility = if (busy) View.VISIBLE else View.GONE } }
    }

    private class Holder(rootView: View) {
        val searchView: SearchView = rootView.findViewById(R.id.assetLookupDetailsSearchView)
        val resultList: ListView = rootView.findViewById(R.id.assetLookupSearchList)
        val addButton: ImageButton = rootView.findViewById(R.id.assetLookupSearchAddButton)
    }

    internal class Adapter(
            val inflater: LayoutInflater,
            val onRequestMore: ((indices: IntRange, AssetLookupSearchFragment.Adapter) -> Unit)) : BaseAdapter() {

        /**
         * Keyed by absolute list position and limited to 1000 entries; evicted positions become
         * holes that getItem refetches.
         */
        private val data = LruCache<Int, AssetLookupListItem>(1000)
        private var searchTerm = ""
        /**
         * Total reported by the search, not the number cached; getCount returns it, so the list
         * shows rows for positions not loaded yet.
         */
        var listLength = 0
        private val imageCache = ImageCache(inflater.context, 10 * 1024, "AvatarCache")

        /**
         * Replaces everything on the main thread. Example: totalResults 120 with 30 results caches
         * positions 0..29 and leaves 30..119 to be fetched on demand.
         */
        fun resetData(searchTerm: String, values: AssetLookupModel.SearchInterface.SearchResults) {
            JobManager.runMain {
                data.evictAll()
                listLength = values.totalResults
                cacheData(values, values.results.indices)

                this.searchTerm = searchTerm

                notifyDataSetChanged()
            }
        }

        /**
         * Offsets each result by the range start: for indices 30..59, result 0 is stored at key
         * 30. A shorter page leaves the rest of the range uncached; extra results are stored past
         * its end.
         */
        fun cacheData(values: AssetLookupModel.SearchInterface.SearchResults, belongToIndices: IntRange) {
            values.results.withIndex().forEach {data.put(it.index + belongToIndices.first, it.value)}
        }

        /**
         * Reuses convertView and the Holder in its tag, inflating and tagging a new row only when
         * none is given.
         */
        override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
            data class TimeDesc(val denominator: Long, val unitName: Int)

            val context = inflater.context
            return (convertView
                    ?: inflater.inflate(R.layout.asset_lookup_search_line, parent, false)?.also {
                        it.tag = Holder(
                                avatar = it.findViewById(R.id.assetLookupSearchLineAvatar),
                                caption = it.findViewById(R.id.assetLookupSearchLineCaption),
                                emailView = it.findViewById(R.id.assetLookupSearchLineEmail),
                                lastSeen = it.findViewById(R.id.assetLookupSearchLineLastSeen),
                                hasLocationSeparator = it.findViewById(R.id.assetLookupSearchLineHasLocationSeparator),
                                hasLocation = it.findViewById(R.id.assetLookupSearchLineHasLocation)
                        )
                    })?.also { view ->
                val holder = view.tag as Holder
                val item: AssetLookupListItem = getItem(position)
                imageCache.add(item.iconUrl, holder.avatar)
                Applanga.setText(holder.caption, textWithHighlight(this.searchTerm, item.displayName))
                Applanga.setText(holder.emailView, textWithHighlight(this.searchTerm, item.displayEmail))
                // Rows whose email text is blank hide the email view.
                holder.emailView.visibility = when {
                    holder.emailView.text.isNotBlank() -> View.VISIBLE
                    else -> View.GONE
                }
                holder.hasLocation.visibility = View.GONE
                holder.hasLocationSeparator.visibility = View.GONE

                // Example: elapsed 7,500,000 ms falls in the hour bracket, and 7,500,000 /
                // 3,600,000 = 2, so the row shows "2" followed by the short hour string.
                val elapsed = TimeCalc.msSince(item.lastActiveTime)
                // a year is counted as 52 weeks; nothing is shown for negative times or ten years and more
                val desc = when (elapsed) {
                    in 0..59_999L -> TimeDesc(1_000L, R.string.shortForSec)
                    in 60_000L..3_599_999L -> TimeDesc(60_000L, R.string.shortForMin)
                    in 3_600_000L..86_399_999L -> TimeDesc(3_600_000L, R.string.shortForHour)
                    in 86_400_000L..604_799_999L -> TimeDesc(86_400_000L, R.string.shortForDay)
                    in 604_800_000L..31_449_599_999L -> TimeDesc(604_800_000L, R.string.shortForWeek)
                    in 31_449_600_000L..314_495_999_999L -> TimeDesc(31_449_600_000L, R.string.shortForYear)
                    else -> null
                }

                Applanga.setText(holder.lastSeen, if (desc != null) "${elapsed / desc.denominator}${getStr(context, desc.unitName)}" else "")
            } ?: View(context)
        }

        /**
         * Highlights only the first case-insensitive match, spanning searchTerm.length characters
         * from where it starts.
         */
        private fun textWithHighlight(searchTerm: String, displayName: String) =
                SpannableString(displayName).also { spannable ->
                    displayName.indexOf(searchTerm, ignoreCase = true).let { start ->
                        if (start >= 0) spannable.setSpan(
                                BackgroundColorSpan(0x3053D2A5),
                                start,
                                start + searchTerm.length,
                                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                        )
                    }
                }

        data class Holder(val avatar: ImageView, val caption: TextView, val emailView: TextView, val lastSeen: TextView, val hasLocationSeparator: View, val hasLocation: ImageView)

        /**
         * Returns the cached item only if it and the items PROACTIVE_THRESHOLD positions before
         * and after (clamped to the list) are all cached; otherwise it requests a missing range
         * and returns a blank placeholder, even for a cached position. Example: listLength 120
         * with 0..29 cached, position 25 checks 19 and 31; 31 is missing, so 30..59 is requested
         * and row 25 shows a placeholder until the refresh.
         */
        override fun getItem(position: Int): AssetLookupListItem = data.get(position).let {
            when {
                it == null
                        || data.get(max(0, position - PROACTIVE_THRESHOLD)) == null
                        || data.get(min(listLength - 1, position + PROACTIVE_THRESHOLD)) == null ->

                    rangeWithHolesAround(position, PAGE_SIZE).also {
                        Log.d(LOG_TAG, "$position -> $it")
                        if (!it.isEmpty()) onRequestMore(it, this)
                    }.let { AssetLookupListItem() }

                else -> it
            }
        }

        override fun getCount() = listLength
        override fun getItemId(position: Int) = position.toLong()

        /**
         * Scans rangeSize-1 positions on each side of position, clamped to the list, for the first
         * uncached one, and returns a range of rangeSize starting there, clamped to listLength-1.
         * If none is found, or listLength is 0, it returns IntRange.EMPTY.
         */
        private fun rangeWithHolesAround(position: Int, rangeSize: Int) =
                (max(0, position - rangeSize + 1)..min(listLength - 1, position + rangeSize - 1))
                        .firstOrNull { data.get(it) == null }?.let {
                    IntRange(it, min(listLength - 1, it + rangeSize - 1))
                } ?: IntRange.EMPTY
    }

    companion object {
        /**
         * Page size for both the first fetch and later range requests.
         */
        private const val PAGE_SIZE = 30
        /**
         * How far before and after a bound row getItem checks for holes before asking for more.
         */
        private const val PROACTIVE_THRESHOLD = 6

        private const val LOG_TAG = "AssetSearchAdapt"
    }
}
