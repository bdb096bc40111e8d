package ae.mivovio.staysafe.stayathome.subsystems.searchableassets

import ae.mivovio.staysafe.stayathome.subsystems.searchableassets.model.AssetLookupDetailsItem
import ae.mivovio.staysafe.stayathome.subsystems.searchableassets.model.AssetLookupListItem
import ae.mivovio.staysafe.stayathome.subsystems.searchableassets.model.AssetLookupModel
import ae.mivovio.staysafe.stayathome.ui.screens.CustomArgsFragment
import ae.mivovio.staysafe.stayathome.utils.image_cache.ImageCache

import android.os.Bundle

/**
 * Base for the fragments shown inside the tabs of the asset lookup screen.
 */
open class AssetLookupOneTabFragment : CustomArgsFragment() {

    var model: AssetLookupModel? = null
    var imageCache: ImageCache? = null
        get() {
            if (field == null)
                // Created on first access and reused afterwards; this throws if the fragment has
                // no activity.
                field = ImageCache(activity!!, 65536)

            return field
        }

    protected var detailsFromAssetList: AssetLookupListItem? = null

    /**
     * Reload the data from the arguments and save it to [detailsFromAssetList].
     */
    protected fun getFromBundle(
        bundle: Bundle = arguments ?: Bundle()
    ) {
        // Null when the bundle has no "AssetSearchItem" entry, including the empty default bundle.
        detailsFromAssetList = bundle.getParcelable("AssetSearchItem")
    }

    protected val assetDetails: AssetLookupDetailsItem?
        get() = model?.itemInterface?.assetData
}
