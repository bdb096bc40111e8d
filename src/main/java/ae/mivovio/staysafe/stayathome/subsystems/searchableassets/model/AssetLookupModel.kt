/*
 * Wraps the server calls for asset lookup: searching, adding, fetching one asset's details,
 * reporting an asset and linking it to an incident. Each call builds a URL with UriComposer, sends
 * it through HttpTransceiver and works on the reply it gets back. Each sub-interface is created
 * lazily from the application context. Shared state is the companion's instanceRef, which points
 * weakly at the newest model. SearchInterface also keeps the latest search, and ItemDataInterface
 * keeps the latest details, announcing each change to its listeners.
 */
package ae.mivovio.staysafe.stayathome.subsystems.searchableassets.model

import ae.mivovio.staysafe.stayathome.model.configuration.permresolvers.PermissionProfileResolver
import ae.mivovio.staysafe.stayathome.model.location.LocationFacade
import ae.mivovio.staysafe.stayathome.model.transport.HttpRetcode
import ae.mivovio.staysafe.stayathome.model.transport.HttpTransceiver
import ae.mivovio.staysafe.stayathome.model.transport.UriComposer
import ae.mivovio.staysafe.stayathome.utils.callbacks.SimpleStrongRegistrar
import ae.mivovio.staysafe.stayathome.utils.json.JsonArrayParser
import ae.mivovio.staysafe.stayathome.utils.json.JsonBuilder
import ae.mivovio.staysafe.stayathome.utils.json.JsonParser
import ae.mivovio.staysafe.stayathome.utils.location.AddressLine
import ae.mivovio.staysafe.stayathome.utils.logcat.Log
import ae.mivovio.staysafe.stayathome.utils.time.TimeCalc
import ae.mivovio.staysafe.stayathome.utils.uri.appendQueryPath

import android.content.Context

import java.lang.ref.WeakReference

import kotlin.properties.Delegates
import kotlin.ranges.IntRange

class AssetLookupModel(context: Context) {

    /**
     * Keeps only the application context, so holding this model does not hold an Activity.
     */
    private val context: Context = context.applicationContext

    /**
     * Created on first access and reused afterwards.
     */
    val search by lazy { SearchInterface(this.context) }

    val add by lazy { AddInterface(this.context) }

    val itemInterface by lazy { ItemDataInterface(this.context) }

    init {
        // Each new model replaces the previous reference, and being weak it does not keep the
        // model alive.
        instanceRef = WeakReference(this)
    }

    class SearchInterface(val context: Context) {

        /**
         * Replaced by every fetchAssetBy and reset to empty results by invalidateCache.
         */
        private var lastSearchResults = SearchResults()

        /**
         * The all-default value, with an empty term, no items and total 0, is also what a failed
         * fetch returns.
         */
        data class SearchResults(val searchTerm: LookupAttributes=LookupAttributes(),
                            val results: List<AssetLookupListItem> = listOf(),
                            val totalResults: Int = 0)

        /**
         * Turns the range into paging parameters. For example, 20..39 sends start=20 and Limit=20,
         * while an empty range sends Limit=0.
         */
        fun fetchAssetBy(searchTerms: LookupAttributes, range: IntRange): SearchResults {

            val policyResolver = PermissionProfileResolver()

            Log.d(LOG_TAG, "Fetching by ${searchTerms.searchTerm} in range $range")

            // The text is lowercased, and SearchPolicy is the mask 3, or 7 when searching only in
            // the user's polygons.
            val url = UriComposer().appendPath("assets/search/json/#org/#org")
                                            .appendQueryParameter("text", searchTerms.searchTerm.toLowerCase())
                                            .appendQueryParameter("SearchPolicy",searchPolicy.resolveMask(policyResolver.isSearchOnlyInUserPolygonsAssets()).toString())
                                            .appendQueryParameter("start",range.first.toString())
                                            .appendQueryParameter("Limit",range.size().toString())
                                            .appendQueryParameter("FilterByTypeConfig","true")
                                            .appendQueryParameter("callSource","android")


            val location = LocationFacade.get(context).bestLocation()
            // Coordinates are sent only when a best location is available; otherwise the request
            // carries no position.
            if(location != null) {
                url.appendQueryParameter("lat", location.latitude.toString())
                .appendQueryParameter("long", location.longitude.toString())
            }

            val reply = HttpTransceiver().get(url.toString(), null, null)

            // On failure the empty default is returned and stored, dropping the search term.
            val results :SearchResults = if (reply.isSuccess) {
                val parser = JsonParser(reply.dataAsJson)
                 SearchResults(searchTerms,
                    parser.jsonArrayParser("Assets")
                            .asJsonableArrayList(AssetLookupListItem::class.java),parser.parseInt("Total",0))
            } else {
                SearchResults()
            }
            lastSearchResults = results
            return results
        }

        fun invalidateCache() {
            lastSearchResults = SearchResults()
        }

        class LookupAttributes(val searchTerm: String = "")

        /**
         * Bit flags are 1 for static fields, 2 for form fields and 4 for limiting to polygons.
         */
        class SearchPolicy {
            private val staticFieldsMask   = 1 shl 0
            private val formFieldsMask     = 1 shl 1
            private val limitToPolygonMask = 1 shl 2

            /**
             * Static and form fields are always set, so the result is 3, or 7 when
             * searchOnlyInPolygon is true.
             */
            internal fun resolveMask(searchOnlyInPolygon: Boolean): Int {
                var mask = staticFieldsMask or formFieldsMask
                if(searchOnlyInPolygon) mask = mask or limitToPolygonMask
                return mask
            }
        }
    }

    class AddInterface(val context: Context) {
        private fun getKinds(): List<AssetLookupTypeData> {
            val url = UriComposer().appendPath("Assets/QueryTypes/json/#org/#org")
            val reply = HttpTransceiver().get(url.toString(), null, null)
            // Parses the reply body as a JSON array of type entries without checking isSuccess.
            return JsonArrayParser(reply.data).asJsonableArrayList(AssetLookupTypeData::class.java)
        }

        /**
         * Fetched on first read, then kept for the life of this AddInterface with no refetch.
         */
        val assetKinds by lazy { getKinds() }

        /** Sends a new asset, [asset] holding its fields under the server's names. */
        fun addAsset(asset: JsonBuilder): HttpRetcode {
            val url = UriComposer().appendPath("Assets/upsert/json/#org/#org")
            // Wraps the caller's fields under "Asset" with UpdatePolicy 1, the same envelope
            // associateWithIncidentId uses.
            val data = JsonBuilder().add("UpdatePolicy", 1).add("Asset", asset)
            return HttpTransceiver().post(url.toString(), data.toString(), null, null)
        }
    }

    class ItemDataInterface (val context: Context) {

        /**
         * Every assignment, even of an equal value, passes the new value to changeListener, and
         * only this class can assign it.
         */
        var assetData by Delegates.observable(null as AssetLookupDetailsItem?) {
            _, _, newValue ->
            changeListener.callWith(newValue)

        }
            private set

        val changeListener = SimpleStrongRegistrar<AssetLookupDetailsItem?>()

        @Throws(IllegalAccessException::class, InstantiationException::class)
        fun getAssetDetailsForAssetId(assetId: Long?): AssetLookupDetailsItem? {

            // A null id returns null with no request and leaves assetData unchanged.
            return when(assetId) {
                null -> null
                else -> {
                    // The query string is appended raw in one piece rather than as separate
                    // parameters.
                    val url = UriComposer()
                            .appendPath("Assets/Query/json/#org/#org")
                            .appendQueryPath("AssetId=${assetId}&CalcAssetActions=true&FilterByTypeConfig=true&callSource=android")

                    val reply = HttpTransceiver().get(url.toString(), null, null)

                    val details = if (reply.isSuccess) {
                        // Only the first entry of the Assets array is used.
                        val parser = JsonParser(reply.dataAsJson)
                                .jsonArrayParser("Assets")
                                .getJsonParser(0)
                        val item = AssetLookupDetailsItem().fromJson(parser)
                        // Assigning here notifies listeners before the item is returned, while a
                        // failed reply returns null and leaves the previous assetData in place.
                        assetData = item
                        item
                    } else {
                        null
                    }
                    return details
                }
            }
        }

        fun reportAsset(assetData: AssetLookupDetailsItem?,
                        assetLogReportDescriptor: AssetDataLogReportItem): HttpRetcode {

            return when(assetData) {
                // A null asset yields a failure code wrapping NullPointerException and sends
                // nothing.
                null ->  HttpRetcode(NullPointerException())
                else -> {
                    val url = UriComposer()
                            .appendPath("IncidentContactPersons/SetAction/json/#org/#org")

                    val data = JsonBuilder()
                            .add("ActionTypeGenericId", 8)
                            .add("AssetId", assetData.assetId.toInt())

                    with(assetLogReportDescriptor) {

                        val long = address?.longitude
                        val lat  = address?.latitude

                        // Position and street are added only when both coordinates exist.
                        if (long != null && lat != null) {
                            data.add("Longtitude", long)
                                    .add("Latitude", lat)
                                    .add("Street", AddressLine(address).asString())
                        }

                        description.let {
                            data.add("Comments", it)
                        }

                        // Sends the seconds elapsed since the report time, and is left out when
                        // the time is null.
                        time?.let {
                            data.add("AgeInSeconds", TimeCalc.secSince(it))
                        }

                    }

                    HttpTransceiver().post(url.toString(), data.toString(), null, null)
                }
            }
        }

        /**
         * Upserts the asset with a single AssetEntities entry of type 13 whose EntityID is the
         * incident.
         */
        fun associateWithIncidentId(incidentId: Int,assetData: AssetLookupDetailsItem): HttpRetcode {

            val url = UriComposer()
                    .appendPath("Assets/upsert/json/#org/#org")

            val jsData = JsonBuilder()
                    .add("UpdatePolicy",1)
                    .add("UpdateEntitiesPolicy",1)
                    .add("Asset",
                        JsonBuilder()
                                .add("AssetId", assetData.assetId.toInt())
                                .addArray("AssetEntities",
                            JsonBuilder()
                                    .add("AssetEntityTypeId",13)
                                    .add("EntityID",incidentId)))
            return HttpTransceiver().post(url.toString(),jsData.toString(), null, null)
        }

    }

    companion object {

        var instanceRef: WeakReference<AssetLookupModel> = WeakReference(null)
            private set

        private const val LOG_TAG = "AssetModelSearch"

        /**
         * One policy object serves every SearchInterface, since it holds only constant masks.
         */
        private val searchPolicy = SearchInterface.SearchPolicy()
    }
}
