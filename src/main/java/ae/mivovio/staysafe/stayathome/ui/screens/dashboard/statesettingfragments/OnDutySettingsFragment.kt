package ae.mivovio.staysafe.stayathome.ui.screens.dashboard.statesettingfragments

import ae.mivovio.staysafe.stayathome.model.mobile_user_state.MusScreensModel
import ae.mivovio.staysafe.stayathome.model.mobile_user_state.MusScreensModel.DutyType

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.applanga.android.Applanga

/**
 * The page of the on-duty tab. On duty has nothing to choose (mobility, unit and return time
 * belong to the on-call and offline pages), so the page names the state only.
 */
class OnDutySettingsFragment : MusSubFragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val activity = activity ?: return null
        val caption = MusCaptionsAndIcons(MusScreensModel.getInstance(activity)).getDutyStateCaption(DutyType.ON_DUTY)
        return TextView(activity).apply { Applanga.setText(this, str(caption)) }
    }
}
