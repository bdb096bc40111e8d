/*
 * Loads the generic status types for the current user from the server and can warm an image cache
 * with each status icon. Both methods return the fetcher itself so calls can be chained.
 * fetchDynamicStatuses makes its HTTP call on the calling thread. preFetchImages hands its work to
 * JobManager and returns at once. That background job reads whatever statuses ConfigurationStore
 * holds when it runs, so it sees fresh data only after a successful fetchDynamicStatuses.
 */
package ae.mivovio.staysafe.stayathome.model.configuration.fetchers

import ae.mivovio.staysafe.stayathome.model.configuration.ConfigurationStore
import ae.mivovio.staysafe.stayathome.model.configuration.datastructs.DynamicStatuses
import ae.mivovio.staysafe.stayathome.model.transport.HttpRetcode
import ae.mivovio.staysafe.stayathome.model.transport.HttpTransceiver
import ae.mivovio.staysafe.stayathome.model.transport.UriComposer
import ae.mivovio.staysafe.stayathome.utils.image_cache.ImageCache
import ae.mivovio.staysafe.stayathome.utils.json.JsonParser
import ae.mivovio.staysafe.stayathome.utils.logcat.Log
import ae.mivovio.staysafe.stayathome.utils.threading.JobManager

import android.content.Context
import android.graphics.Bitmap

class DynamicStatusesFetcher(private val context: Context) {

    fun fetchDynamicStatuses(): DynamicStatusesFetcher {
        Log.v("DynamicStatusesFetcher", "Fetching Dynamic Statuses from the server")

        // The user id is read from the store on each call and sent as a string query parameter
        // next to IsGeneric.
        val userId = ConfigurationStore.getInstance().userId
        val uri = UriComposer()
                .appendPath("User/GetStatusesTypes/json/#org/#org")
                .appendQueryParameter("IsGeneric", "true")
                .appendQueryParameter("userid", userId.toString())

        val httpRetcode: HttpRetcode = HttpTransceiver()
                .get(uri.build().toString(), null, null)

        // On failure nothing is written, and any statuses stored earlier remain in the store.
        if (httpRetcode.isSuccess) {
            val dynamicStatuses = DynamicStatuses().fromJson(
                    JsonParser(httpRetcode.dataAsJson)
            )
            ConfigurationStore.getInstance().setDynamicStatusesData(context, dynamicStatuses, true)
        }
        return this
    }

    fun preFetchImages(): DynamicStatusesFetcher {
        // A new cache object is created on each call, and the job below captures it.
        val imageCache = ImageCache(context, 1024)
        val runnable = Runnable {
            val conf = ConfigurationStore.getInstance()
            // If no statuses have been stored yet, the job finishes without loading anything.
            conf.dynamicStatusesData?.let {
                it.statuses.forEach { status ->
                    imageCache.add(status.iconUrl, object : ImageCache.OnBitmapReady {
                        // The callback ignores the bitmap, so each add only serves to load the
                        // icon into the cache.
                        override fun onBitmapReady(uri: String, bitmap: Bitmap?) {
                        }
                    })

                }
            }
        }
        // The method returns before any icon is loaded, and callers get no signal when the job
        // completes.
        JobManager.submit(runnable)
        return this
    }
}
