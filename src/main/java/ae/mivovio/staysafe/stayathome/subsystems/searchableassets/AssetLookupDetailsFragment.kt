/*
 * Shows one asset's details as captioned rows, a clickable avatar and links for addresses, web
 * pages, phone numbers and email addresses. onCreateView uses the asset details already at hand,
 * or loads them on a JobManager worker and builds the screen from the main-looper callback.
 * setupScreen hands each field to the inflateLine overloads, which all end in the LinkifiedLine
 * version. That version keeps one row per caption in the lines map, so a caption shown twice
 * reuses its row instead of adding another.
 */
package ae.mivovio.staysafe.stayathome.subsystems.searchableassets

import ae.mivovio.staysafe.stayathome.R
import ae.mivovio.staysafe.stayathome.subsystems.searchableassets.model.AssetLookupDetailsItem
import ae.mivovio.staysafe.stayathome.subsystems.searchableassets.model.AssetLookupModel
import ae.mivovio.staysafe.stayathome.ui.utils.KeyboardUtils
import ae.mivovio.staysafe.stayathome.utils.exceptions.CaughtException
import ae.mivovio.staysafe.stayathome.utils.locale.getStr
import ae.mivovio.staysafe.stayathome.utils.location.LocationResolver
import ae.mivovio.staysafe.stayathome.utils.threading.JobManager
import android.app.AlertDialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.location.Location
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.text.util.Linkify
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.applanga.android.Applanga
import java.util.regex.Pattern

      /**
       * Details tab of the asset lookup screens; model, assetDetails, detailsFromAssetList and
       * imageCache come from AssetLookupOneTabFragment.
       */
      class AssetLookupDetailsFragment : AssetLookupOneTabFragment() {

      /**
       * Chooses how inflateLine turns a row's text into links; NONE leaves the text plain.
       */
      private enum class LinkifyKind { NONE, PHYSICAL_ADDRESS, WEB_ADDRESS, EMAIL_ADDRESS, PHONE_NUMBER }
      /**
       * value is the text shown; projection is the text put into a map search link, which lets an
       * address show as words but link to its coordinates.
       */
      private data class LinkifiedLine(val value: String?, val projection: String?)

      /**
       * Row views keyed by caption string resource id; each caption gets at most one row.
       */
      private val lines = HashMap<Int, ViewGroup>()

      override fun onCreateView(
          inflater: LayoutInflater, container: ViewGroup?,
          savedInstanceState: Bundle?
      ): View? {
         val currentActivity = activity
         if(currentActivity != null) {
            KeyboardUtils.hideKeyboard(currentActivity)
            // A new view hierarchy is inflated on each call, so rows kept from an earlier view
            // must not be reused.
            lines.clear()
            getFromBundle()
            val view = inflater.inflate(R.layout.asset_lookup_details_fragment, container, false)!!
            // Instantiate model
            if(model == null)
               model = AssetLookupModel(currentActivity)
            // Accquire details
            val data = assetDetails
            if (data != null) {
               setupScreen(view, data)
            } else {
               // The worker throws when nothing is selected, which ends the job before any lookup
               // is made.
               JobManager.submit({
                  val selectedAsset = detailsFromAssetList
                  if(selectedAsset == null)
                     throw CaughtException("No selection")
                  model?.itemInterface?.getAssetDetailsForAssetId(detailsFromAssetList?.assetId)
               }, "Populate asset details ",
                  { throwable: Throwable? ->
                     if (throwable == null) {
                        // The callback shows assetDetails again rather than the job's return
                        // value, and builds the screen only when the job reported no throwable.
                        setupScreen(view, assetDetails)
                     }
                  }, Looper.getMainLooper())
            }
            return view
         }
         return null
      }

      private fun setupScreen(masterView: View? = view, data: AssetLookupDetailsItem? = assetDetails) {
         val currentActivity = activity
         if(currentActivity != null) {
            if(data != null && masterView != null) {
               val section1Container = masterView.findViewById<LinearLayout>(R.id.assetLookupDetailsSection1Container)
               val section2Container = masterView.findViewById<LinearLayout>(R.id.assetLookupDetailsSection2Container)
               inflateLine(section1Container, R.string.assetLookupFormCaptionAlias, data.assetAlias)
               // Workout location if possible
               var location: Location? = null;
               // A location is built only when the flag is set and both coordinates are present.
               if (data.hasLocation && data.longitude != null && data.latitude != null) {
                  location = Location("AssetLocation");
                  location.longitude = data.longitude!!;
                  location.latitude = data.latitude!!;
               }
               // For latitude 25.2 and longitude 55.3 this gives "25.2,55.3".
               val locationStr = if (location != null) "${location.latitude},${location.longitude}" else null;
               // Display location
               var linkifiedLine: LinkifiedLine? = when {
                  // A street address is shown as written, but its link uses the coordinates when
                  // they exist.
                  data.street.isNotBlank() -> LinkifiedLine(data.street, locationStr ?: data.street);
                  (location != null && locationStr != null) -> {
                     val locationResolver = LocationResolver(currentActivity);
                     // Reverse geocoding finishes later, so the location row is added from its
                     // callback on the main thread, not in this pass.
                     locationResolver.resolve(location,
                        { decodedAddress ->
                           JobManager.runMain(Runnable {
                              inflateLine(section1Container, R.string.assetLookupFormCaptionLocation,
                                 if (decodedAddress != null && decodedAddress.maxAddressLineIndex >= 0) {
                                    val displayAddress = LocationResolver.displayAddress(decodedAddress, fallback = locationStr);
                                    LinkifiedLine(displayAddress, locationStr);
                                 } else
                                    LinkifiedLine(locationStr, locationStr),
                                 LinkifyKind.PHYSICAL_ADDRESS
                              )
                           })
                        })
                     // null makes the check below skip the row; the callback above adds it
                     // instead.
                     null;
                  }
                  else -> null
               }
               if (linkifiedLine != null) {
                  inflateLine(section1Container, R.string.assetLookupFormCaptionLocation, linkifiedLine, LinkifyKind.PHYSICAL_ADDRESS)
               }
               inflateLine(section2Container, R.string.assetLookupFormCaptionComments, data.comment)
               inflateLine(section2Container, R.string.assetLookupFormCaptionUrl, data.s3Url, LinkifyKind.WEB_ADDRESS)
               inflateLine(section2Container, R.string.assetLookupFormCaptionVodUrl, data.vodUrl, LinkifyKind.WEB_ADDRESS)
               inflateLine(section2Container, R.string.assetLookupFormCaptionLiveUrl, data.liveUrl, LinkifyKind.WEB_ADDRESS)
               inflateLine(section2Container, R.string.assetLookupFormCaptionPhone, data.assetPhones, LinkifyKind.PHONE_NUMBER)
               // Blank addresses are dropped. An empty list joins to "", which inflateLine skips.
               inflateLine(section2Container, R.string.assetLookupFormCaptionEmail, data.emails.map { email -> email.email }.filter { it.isNotBlank() }.toTypedArray(), LinkifyKind.EMAIL_ADDRESS)
               // Swallowed exceptions leave the avatar unset. The avatar is looked up in the
               // fragment's current view, not in masterView. If that view is null, nothing is
               // shown.
               imageCache?.add(data.pictureUrl) { _, bitmap ->
                  if (bitmap != null)
                  try {
                     val avatarView = view?.findViewById<ImageView>(R.id.assetLookupDetailsAvatar)
                     if (avatarView != null) {
                        avatarView.setImageBitmap(bitmap)
                        // Tapping the avatar opens a dialog with the full picture, fitted to the
                        // window, on a transparent background.
                        avatarView.setOnClickListener {
                           val alertDialog = AlertDialog.Builder(currentActivity)
                           val bitmapView = ImageView(currentActivity)
                           bitmapView.layoutParams = ViewGroup.LayoutParams(
                              ViewGroup.LayoutParams.MATCH_PARENT,
                              ViewGroup.LayoutParams.MATCH_PARENT
                           )
                           bitmapView.scaleType = ImageView.ScaleType.FIT_CENTER
                           bitmapView.setBackgroundColor(Color.TRANSPARENT)
                           bitmapView.setImageBitmap(bitmap)
                           val builder = alertDialog.setView(bitmapView).show()
                           builder.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                        }
                     }
                  } catch (_: Exception) {
                  }
               }

            }
         }
      }

      private fun inflateLine(container: LinearLayout, captionId: Int, data: Array<String>, linkifyKind: LinkifyKind) {
         // Each entry goes on its own line, so each one can be linked separately.
         inflateLine(container, captionId, data.joinToString("\n"), linkifyKind);
      }

      private fun inflateLine(container: LinearLayout, captionId: Int, data: String?, linkifyKind: LinkifyKind = LinkifyKind.NONE) {
         // Plain values use their own text as the map search projection.
         inflateLine(container, captionId, LinkifiedLine(data, data), linkifyKind)
      }

      private fun inflateLine(container: LinearLayout, captionId: Int, data: LinkifiedLine, linkifyKind: LinkifyKind = LinkifyKind.NONE) {
         // Null or blank values produce no row, so empty fields stay hidden.
         if (data.value == null || data.value.isBlank())
            return;
         // Read before the map is updated, because it decides below whether the row still needs
         // adding to the container.
         var insert: Boolean = lines[captionId] == null;
         // If line exists, add to existing line inflater
         val line: ViewGroup =
            lines[captionId] ?: View.inflate(container.context, R.layout.asset_lookup_details_line, null) as ViewGroup?
            ?: return;
         if (insert)
            lines[captionId] = line;
         Applanga.setText(line.findViewById<View?>(R.id.assetLookupDetailsLineCaption) as TextView, getStr(captionId))
         val dataView = line.findViewById<TextView>(R.id.assetLookupDetailsLineData);
         // On a reused row this replaces the earlier text; it does not append to it.
         Applanga.setText(dataView, data.value);
         // Builds a map search link; for "25.2,55.3" the comma is encoded, giving
         // .../search/?api=1&query=25.2%2C55.3.
         val urlify = {str: String ->
            val builder = Uri.parse("https://www.google.com/maps/search/?api=1")
               .buildUpon()
               .appendQueryParameter("query", str)
            builder.toString()
         };
         when (linkifyKind) {
            // ".*" cannot match a newline, so each line of the text becomes its own match. The
            // empty scheme leaves the transform result as the whole link, pointing at the
            // projection or, if it is null, at the matched text.
            LinkifyKind.PHYSICAL_ADDRESS -> Linkify.addLinks(dataView,
               Pattern.compile(".*"),"",
               Linkify.MatchFilter { s: CharSequence?, start: Int, end: Int -> true },
               Linkify.TransformFilter { match: java.util.regex.Matcher?, url: String? -> urlify(data.projection ?: url!!) })
            LinkifyKind.WEB_ADDRESS -> Linkify.addLinks(dataView, Linkify.WEB_URLS)
            LinkifyKind.EMAIL_ADDRESS -> Linkify.addLinks(dataView, Linkify.EMAIL_ADDRESSES);
            LinkifyKind.PHONE_NUMBER -> Linkify.addLinks(dataView, Linkify.PHONE_NUMBERS);
            else -> {}
         }
         // If line does not exist, add to screen
         if (insert)
            // Only new rows are added; adding a view that already has a parent throws
            // IllegalStateException.
            container.addView(line)
      }

   }
