/*
 * Walks the asset lookup flow through the hub under Robolectric. It searches for an asset and
 * opens its tabs, then calls the form page's JavaScript bridge to read the asset and link it to an
 * incident. Next it files a report whose address comes from the geocoder and checks the asset's
 * log. Finally it adds a person with a camera photo, finds them by search, and compares the served
 * picture with the file written. LoadedUrls and PlatformGeocoderFindsNothing are installed as
 * shadows for the whole class.
 */
package ae.mivovio.staysafe.stayathome.subsystems.searchableassets

import ae.mivovio.staysafe.stayathome.AppRun
import ae.mivovio.staysafe.stayathome.R
import ae.mivovio.staysafe.stayathome.subsystems.searchableassets.model.AssetLookupListItem
import ae.mivovio.staysafe.stayathome.ui.screens.LoadedUrls
import ae.mivovio.staysafe.stayathome.ui.screens.MainActivity
import ae.mivovio.staysafe.stayathome.ui.screens.WebPage
import ae.mivovio.staysafe.stayathome.ui.screens.camera_subapp.CameraFragment
import ae.mivovio.staysafe.stayathome.ui.screens.tap
import ae.mivovio.staysafe.stayathome.ui.screens.navigators.ScreenNames
import android.graphics.Bitmap
import android.hardware.Camera
import android.location.Geocoder
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.AutoCompleteTextView
import android.widget.EditText
import android.widget.ListView
import android.widget.SearchView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowCamera
import java.io.File
import java.io.FileOutputStream
import java.net.URL

/** Asset lookup from the hub: search, details, form, a report with a looked-up address, a link to an incident, a new asset. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [LoadedUrls::class, PlatformGeocoderFindsNothing::class])
class AssetLookupJobTest {
    @get:Rule val app = AppRun()

    /**
     * Finds the screen's fragment by a tag equal to the enum's name; !! and requireView fail the
     * test if that screen is not present.
     */
    private fun MainActivity.top(screen: ScreenNames): View = supportFragmentManager.findFragmentByTag(screen.name)!!.requireView()

    /**
     * Sets the query without submitting it, idles for results, and then reads the list again from
     * the search fragment found at that moment.
     */
    private fun search(hub: MainActivity, text: String): ListView {
        hub.top(ScreenNames.ASSET_LOOKUP_SEARCH).findViewById<SearchView>(R.id.assetLookupDetailsSearchView).setQuery(text, false)
        app.idle(2000)
        return hub.top(ScreenNames.ASSET_LOOKUP_SEARCH).findViewById(R.id.assetLookupSearchList)
    }

    private fun caption(list: ListView, position: Int) =
        list.adapter.getView(position, null, list).findViewById<TextView>(R.id.assetLookupSearchLineCaption).text.toString()

    @Test fun findsReportsLinksAndAddsAssets() {
        val hub = app.signIn()
        // Opens asset lookup from the navigation drawer list by its localized name.
        hub.findViewById<ListView>(R.id.nav_view_list).tap(hub.getString(R.string.assetLookupName))
        app.idle(500)
        val found = search(hub, "harbour")
        assertEquals(1, found.adapter.count)
        assertEquals("Harbour pharmacy", caption(found, 0))

        // The item click goes to the list's click listener with a null view for position 0.
        found.performItemClick(null, 0, 0)
        app.idle(2000)
        val asset = hub.top(ScreenNames.ASSET_LOOKUP_TABS)
        assertEquals("Harbour pharmacy", asset.findViewById<TextView>(R.id.assetLookupContentTextName).text.toString())

        // The form tab's page reads the asset through the bridge and links it to an incident.
        asset.findViewById<View>(R.id.assetLookupTabForms).performClick()
        app.idle(1000)
        val form = WebPage(hub.findViewById<WebView>(R.id.assetLookupFormWebView), app)
        assertTrue(form.urls.page.startsWith("file:///android_asset/www/form/main/html/index.html"))
        // The bridge answers with a JSON object whose message field is itself JSON text, so it is
        // parsed twice to reach ObjectDetails.ObjectID.
        val objectId = JSONObject(form.call("NF", "getObjectFormDetailsAndData").getString("message")).getJSONObject("ObjectDetails").getInt("ObjectID")
        assertEquals(301, objectId)
        // Bridge arguments are passed as JSON array text; 301 is the id read just above.
        assertTrue(form.call("NF", "getAssetDataByAssetId", "[301]").getString("message").contains("+15550130"))
        assertTrue(form.call("NF", "associateNewIncidentWithAsset", "[301, 501]").getBoolean("isSuccess"))

        // A report on the asset, at an address the geocoder finds, shows in its log.
        asset.findViewById<View>(R.id.assetLookupMenuButton).performClick()
        (asset.findViewById<ViewGroup>(R.id.assetLookupMenu).getChildAt(0) as TextView).performClick()
        // The first entry of the asset's menu opens the report screen, which gets a long idle to
        // load.
        app.idle(5000)
        val report = hub.top(ScreenNames.ASSET_LOOKUP_REPORT)
        val where = report.findViewById<AutoCompleteTextView>(R.id.assetLookupReportLocationName)
        where.setText("Dock")
        // Typing starts address suggestions. The shadowed platform geocoder answers with nothing,
        // so the suggestion checked here comes through the app's other lookup. The first row's
        // text up to the first comma is the street.
        app.idle(3000)
        assertEquals("3 Dock Rd", (where.adapter.getView(0, null, null) as TextView).text.toString().substringBefore(','))
        where.onItemClickListener.onItemClick(null, null, 0, 0)
        // The first suggestion is picked by calling the item listener directly with null parent
        // and view.
        report.findViewById<EditText>(R.id.assetLookupReportDescription).setText("Shutter left open")
        report.findViewById<View>(R.id.assetLookupReportSaveButton).performClick()
        app.idle(3000)
        asset.findViewById<View>(R.id.assetLookupTabLog).performClick()
        app.idle(1000)
        val log = hub.findViewById<RecyclerView>(R.id.assetLookupLogList)
        // The log holds exactly one entry, the report just saved.
        assertEquals(1, log.adapter!!.itemCount)

        // A new person, added from the search screen, is found afterwards.
        hub.onBackPressed()
        app.idle(500)
        // The add button opens a chooser dialog, and its first item is clicked to start the add
        // screen.
        hub.top(ScreenNames.ASSET_LOOKUP_SEARCH).findViewById<View>(R.id.assetLookupSearchAddButton).performClick()
        ShadowAlertDialog.getLatestAlertDialog().let { org.robolectric.Shadows.shadowOf(it).clickOnItem(0) }
        app.idle(500)
        val add = hub.top(ScreenNames.ASSET_LOOKUP_ADD)
        val fields = add.findViewById<ViewGroup>(R.id.assetLookupAddAssetComponentContainer)
        // The rows are filled by position: the first three rows take the first name, last name and
        // phone.
        listOf("Maya", "Golan", "+15550150").forEachIndexed { i, text -> fields.getChildAt(i).findViewById<EditText>(R.id.assetLookupAddLineData).setText(text) }
        // Her photo: the image field opens the camera, which writes the picture and reports it, as the device's camera does.
        ShadowCamera.addCameraInfo(0, Camera.CameraInfo())
        // The last row of the add form is the image field, and clicking it opens the camera
        // fragment.
        fields.getChildAt(fields.childCount - 1).performClick()
        app.idle(500)
        val shot = File(hub.cacheDir, "maya.jpg")
        // A 40x50 JPEG at quality 90 goes into the cache directory, and its byte length is
        // reported as the written size.
        FileOutputStream(shot).use { Bitmap.createBitmap(40, 50, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        (hub.supportFragmentManager.findFragmentByTag("CameraFragmentTag") as CameraFragment).doneWritingToFile(shot, shot.length().toInt())
        app.idle(500)
        add.findViewById<View>(R.id.assetLookupAddSaveButton).performClick()
        app.idle(3000)
        val people = search(hub, "golan")
        assertEquals(1, people.adapter.count)
        assertEquals("Maya Golan", caption(people, 0))
        // the stand-in keeps the photo at the new asset's picture address
        val picture = (people.adapter.getItem(0) as AssetLookupListItem).iconUrl
        // The asset's picture address ends in .jpeg, even though the file was written with a .jpg
        // name.
        assertTrue(picture, picture.endsWith("/files/maya.jpeg"))
        // Byte-for-byte equality shows that the picture address serves exactly the uploaded file.
        assertTrue(shot.readBytes().contentEquals(URL(picture).readBytes()))
    }
}

/** Robolectric's Geocoder never answers the platform's own name lookups; here the platform finds nothing, so the app asks the geocoding web service. */
@Implements(Geocoder::class)
class PlatformGeocoderFindsNothing {
    /**
     * Calls the listener at once, on the calling thread, with an empty list, so the listener form
     * of name lookup returns no platform results.
     */
    @Implementation
    protected fun getFromLocationName(name: String, max: Int, lowerLeftLatitude: Double, lowerLeftLongitude: Double,
                                      upperRightLatitude: Double, upperRightLongitude: Double, listener: Geocoder.GeocodeListener) =
        listener.onGeocode(emptyList())
}
