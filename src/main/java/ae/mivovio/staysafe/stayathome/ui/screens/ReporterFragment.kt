/*
 * Hosts the reporter web page in a WebView and answers native requests from it. onCreateWebView
 * builds the page URL, installs a URL filter that swaps a Maps API key pattern for the configured
 * key, starts the page and routes NF plugin commands to onNfPluginCommand. While the fragment is
 * resumed, video state changes are pushed to the page. Barcode scans and map coordinate picks run
 * in UI coroutines and reply through the CallbackContext, and onActivityResult passes each
 * activity result to the shared barcodeScanner.
 */
package ae.mivovio.staysafe.stayathome.ui.screens

import ae.mivovio.staysafe.stayathome.R
import ae.mivovio.staysafe.stayathome.controllers.videocontroller.VideoState
import ae.mivovio.staysafe.stayathome.controllers.videocontroller.VideoStateMachine
import ae.mivovio.staysafe.stayathome.jsbridge.CallbackContext
import ae.mivovio.staysafe.stayathome.jsbridge.plugins.NFPlugin
import ae.mivovio.staysafe.stayathome.jsbridge.plugins.dataclasses.NFPluginParser
import ae.mivovio.staysafe.stayathome.model.configuration.ConfigurationStore
import ae.mivovio.staysafe.stayathome.ui.buildingblocks.barcode.BarcodeScanner
import ae.mivovio.staysafe.stayathome.ui.buildingblocks.mappicker.MapPicker
import ae.mivovio.staysafe.stayathome.utils.coroutines.launchUI
import ae.mivovio.staysafe.stayathome.utils.json.JsonBuilder
import ae.mivovio.staysafe.stayathome.utils.legacy.VideoJsState

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View

import androidx.fragment.app.FragmentManager

import com.google.android.gms.maps.model.LatLng
import com.google.gson.Gson

class ReporterFragment : WebViewFragment() {
  companion object {
    const val ASSET_ID_EXTRA = "AssetId"
  }

  private val onVideoStateChange = OnVideoStateChange()
  private val pageUrl = pathFromRoot("reporter/index.html")
  /**
   * One lazy instance is shared by scan in onNfPluginCommand and parse in onActivityResult.
   */
  private val barcodeScanner by lazy { BarcodeScanner() }

  override fun onCreateWebView(fragmentView: View) {
    val uriBuilder = Uri.Builder().apply { encodedPath(pageUrl) }

    // Get associated asset id from extra
    val assetId = arguments?.getInt(ASSET_ID_EXTRA, -1)
    // Missing arguments or the -1 default leave the parameter off, while 0 is kept; an id of 7
    // gives "?associateAssetId=7".
    if (assetId != null && assetId >= 0) {
      uriBuilder.appendQueryParameter("associateAssetId", assetId.toString())
    }

    // Replace the hard-coded Maps API key in loaded URLs with the configured one
    val apiKey = ConfigurationStore.getInstance()
      .generalCfg
      .get("GmapMobileKey")

    // A null or empty key leaves urlFilter unset, so URLs load unchanged.
    if (!apiKey.isNullOrEmpty()) {
      val urlFilter: (String?) -> String? = { input ->
        input?.replace("AIza[\\w:]+_y8I".toRegex(), apiKey)
      }

      // Set URL filter
      webViewWrapper?.urlFilter = urlFilter
    }

    // This local shadows the field and includes any query parameter added above.
    val pageUrl = uriBuilder.build().toString()
    startWebView(pageUrl)

    (jsBridge?.pluginNamed("NF") as? NFPlugin)?.directListener = this::onNfPluginCommand
  }

  override fun onPause() {
    super.onPause()
    // Paired with register in onResume, so the page only gets video updates while the fragment is
    // resumed.
    VideoStateMachine.unregister(onVideoStateChange)
  }

  override fun onResume() {
    super.onResume()
    VideoStateMachine.register(onVideoStateChange)
  }

  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    super.onActivityResult(requestCode, resultCode, data)
    barcodeScanner.parse(requestCode, resultCode, data)
  }

  private inner class OnVideoStateChange : VideoStateMachine.VideoStateListener {
    override fun onStateChange(state: VideoState) {
      val jsParams = JsonBuilder()
        .add("videoStreamingState", VideoJsState.jsOrdinalState(state))
        .get()
      // The state is sent as the ordinal VideoJsState maps it to.
      invokeJSMethod("adjustVideoButtonStatus", jsParams)
    }
  }

  private fun onNfPluginCommand(
    action: NFPlugin.NfActions,
    params: NFPluginParser.Data?,
    cbContext: CallbackContext
  ) {
    when (action) {
      NFPlugin.NfActions.requestCoordinatesAround -> {
        // Missing or wrongly typed params become null, which requestMapCoords answers with an
        // invalid result without opening the picker.
        val location = params as? NFPluginParser.LatLong
        requestMapCoords(location, cbContext)
      }
      NFPlugin.NfActions.scanBarcode -> {
        launchUI {
          val formats = params as? NFPluginParser.BarcodeFormats
          val result = barcodeScanner.scan(this@ReporterFragment, formats)
          // A null scan result is still reported as success, with an empty string.
          cbContext.success(result ?: "")
        }
      }
      else -> {
        cbContext.error("Cannot handle $action")
      }
    }
  }

  private fun requestMapCoords(
    aboutLocation: NFPluginParser.LatLong?,
    cbContext: CallbackContext
  ) {
    launchUI {
      val gson = Gson()
      val place = aboutLocation?.let {
        val initialLatLng = LatLng(aboutLocation.lat, aboutLocation.long)
        // Suspends until the picker returns; the lambda shows the picker over the WebView under a
        // named back stack entry.
        val latLng = MapPicker.requestCoordinate({ mapPicker ->
          childFragmentManager
            .beginTransaction()
            .add(
              R.id.webViewFragmentOverlay,
              mapPicker, "MapPicker"
            )
            .addToBackStack("MapPicker")
            .commit()
        }, initialLatLng)

        // Pops the picker and any entries above it, whether or not a coordinate was picked.
        childFragmentManager.popBackStack(
          "MapPicker",
          FragmentManager.POP_BACK_STACK_INCLUSIVE
        )

        return@let latLng
      }

      when (place) {
        null -> {
          // Both a missing start location and a pick that returns null reply with valid = false.
          val result = gson.toJson(NFPluginParser.LatLong(valid = false))
          cbContext.success(result)
        }
        else -> {
          val result = NFPluginParser.LatLong(
            place.latitude,
            place.longitude,
            valid = true
          )
          cbContext.success(gson.toJson(result))
        }
      }
    }
  }
}
