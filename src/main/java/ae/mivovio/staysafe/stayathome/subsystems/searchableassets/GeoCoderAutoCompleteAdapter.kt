package ae.mivovio.staysafe.stayathome.subsystems.searchableassets

import ae.mivovio.staysafe.stayathome.model.transport.HttpTransceiver
import ae.mivovio.staysafe.stayathome.utils.location.AddressLine
import ae.mivovio.staysafe.stayathome.utils.logcat.Log
import ae.mivovio.staysafe.stayathome.utils.time.TimeCalc
import android.content.Context
import android.location.Address
import android.location.Geocoder
import android.net.Uri
import android.util.LruCache
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.Filter
import android.widget.Filterable
import android.widget.TextView
import com.applanga.android.Applanga
import org.json.JSONObject
import java.util.Locale

/**
 * Autocomplete adapter that geocodes typed text with the platform Geocoder, and falls back to the
 * web geocoding service when that finds nothing.
 */
class GeoCoderAutoCompleteAdapter(val context: Context) : BaseAdapter(), Filterable
{
    private val filter = ResultFilter()

    // Holds up to 100 query strings, keyed by the exact text. Empty results are cached too, so a
    // query that found nothing is not retried until it is evicted.
    val cache: LruCache<String, FilteredResults> = LruCache(100)

    override fun getFilter() = filter

    var data: List<AddressLine> = emptyList()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        // The cast below relies on simple_list_item_1 having a TextView as its root.
        val view = convertView ?: View.inflate(context, android.R.layout.simple_list_item_1, null)
        Applanga.setText(view as TextView, getItem(position).asString())
        return view
    }

    override fun getItem(position: Int) = data[position]

    override fun getCount(): Int = data.size

    override fun getItemId(position: Int): Long = position.toLong()

    class FilteredResults(addresses: List<Address>) {
        val allItems: ArrayList<Address> = ArrayList(addresses)

        fun addAll(items: List<Address>) {
            allItems.addAll(items)
        }

        // Computed once, on first access. Addresses added after that are not reflected.
        val addressLines: List<AddressLine> by lazy {
            allItems.fold(ArrayList<AddressLine>(10)) { acc, v ->
                acc.add(AddressLine(v))
                acc
            }
        }

        fun isEmpty() = allItems.isEmpty()

    }

    inner class ResultFilter : Filter() {
        private var lastQuotaFailureTime = 0L

        /**
         * Runs on the Filter's worker thread, so the blocking sleep and network calls here stay
         * off the UI thread. A null constraint becomes the string "null".
         */
        override fun performFiltering(constraint: CharSequence?): FilterResults {
            val filterResults = FilterResults()
            val query = constraint.toString()
            val results = cache[query] ?: fetchGeoCodeFor(query).also {cache.put(query, it)}

            with (filterResults) {
                this.values = results
                count = results.addressLines.size
            }
            return filterResults
        }

        override fun publishResults(constraint: CharSequence?, results: FilterResults?) {
            data = (results?.values as? FilteredResults)?.addressLines ?: emptyList()
            // An empty list invalidates the data set rather than just reporting a change.
            if (data.isEmpty()) notifyDataSetInvalidated() else notifyDataSetChanged()
        }

        /**
         * Return the addresses matching user input found by android geoCoder,
         * or by the geocoding web service when android geoCoder found none
         * @param constraint the value to be geocoded
         * @return the results matching user input
         */
        private fun fetchGeoCodeFor(constraint: String): FilteredResults {
            val results = FilteredResults(emptyList())
            // Every uncached lookup waits 400 ms before querying.
            Thread.sleep(400)
            // At most 40 candidates. A null answer from the Geocoder counts as empty.
            results.addAll(Geocoder(context, Locale.getDefault()).getFromLocationName(constraint, 40) ?: emptyList()) // let android do the job
            Log.d(LOG_TAG, "Results: " + results.allItems.size)
            // The web service is asked only when the Geocoder returned nothing.
            if (results.isEmpty()) {
                results.addAll(geoCodeByFreemium(constraint)?.allItems ?: emptyList())
                Log.d(LOG_TAG, "After freemium Results: " + results.allItems.size)
            }
            return results
        }

        /**
         * Try to get possible adresses matching user input from the geocoding web service
         * @param constraint the user input
         * @return the results matching user input, or null if none could be fetched
         */
        private fun geoCodeByFreemium(constraint: String): FilteredResults? {
            // The builder percent-encodes the typed text. The language comes from the default
            // locale, e.g. "en_US".
            val url = Uri.parse("https://maps.googleapis.com/maps/api/geocode/json").buildUpon()
                .appendQueryParameter("address", constraint)
                .appendQueryParameter("language", Locale.getDefault().toString())
                .toString()

            val json = HttpTransceiver().get(
                url,
                HttpTransceiver.genericJsonAttributes(),
                null).dataAsJson
            // Stays null for every status except "OK", so the caller adds nothing in that case.
            var results : FilteredResults? = null
            when(json.optString("status")) {
                "OK" ->  json.optJSONArray("results")
                    ?.let { array -> (0 until array.length()).map { array.optJSONObject(it) } }
                    ?.mapNotNull { geoCodeJsonToAddress(it) }
                    ?.also{ addresses -> results =  FilteredResults(addresses)}
                "OVER_QUERY_LIMIT" -> {
                    // quota exceeded : remember when it happened
                    lastQuotaFailureTime = TimeCalc.currMs()
                }
            }
            return results
        }

        /**
         * Convert raw google geocode address string to android street address
         * @param addressLineJsonObject json object representing the address object as returned by
         * geocode webservice. The following example shows such an object
         *
         * {
         *      "address_components" : [
         *          {
         *              "long_name" : "Market Street",
         *              "short_name" : "Market St",
         *              "types" : [ "route" ]
         *          }
         *      ],
         *      "formatted_address" : "Market St",
         *      "geometry" : {
         *          "bounds" : {
         *              "northeast" : {
         *                  "lat" : 40.214354,
         *                  "lng" : -85.381093
         *              }, "southwest" : {
         *                 "lat" : 40.214019,
         *                 "lng" : -85.385401
         *              }
         *          },
         *          "location" : {
         *              "lat" : 40.2142480,
         *              "lng" : -85.3839459
         *          }, "location_type" : "GEOMETRIC_CENTER",
         *          "viewport" : {
         *              "northeast" : {
         *              "lat" : 40.215663,
         *              "lng" : -85.368476
         *          }, "southwest" : {
         *              "lat" : 40.210947,
         *              "lng" : -85.399174
         *          }
         *      }
         *  },
         *  "place_id" : "ChIJhe3_7RWsQIgRqHXs4pc7opY",
         *  "types" : [ "route" ]
         *}
         *
         * @return the android address built from the json object
         */
        private fun geoCodeJsonToAddress(addressLineJsonObject: JSONObject)= Address(Locale.getDefault()).apply {
            val addressComponents : List<JSONObject> =
                addressLineJsonObject.optJSONArray("address_components")
                    ?.let { array -> (0 until array.length()).mapNotNull { array.getJSONObject(it) } } ?: emptyList()

            // Each component's short_name becomes an address line, numbered from 0 in array order.
            addressComponents
                .mapNotNull{it.optString("short_name")}
                .forEachIndexed{index, s -> setAddressLine(index, s)}

            // -1000.0 lies outside any valid latitude or longitude and marks a missing geometry
            // object.
            latitude   = addressLineJsonObject.optJSONObject("geometry")?.optJSONObject("location")?.optDouble("lat") ?: -1000.0
            longitude  = addressLineJsonObject.optJSONObject("geometry")?.optJSONObject("location")?.optDouble("lng") ?: -1000.0
        }
    }

    companion object {
        private const val LOG_TAG = "AssetAddrAdapter"
    }
}
