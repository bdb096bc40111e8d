/*
 * Adds or refreshes the CMS button in the dashboard toolbar once configuration is ready and the
 * permission profile allows a CMS. It reuses the view already stored in the map under HubKeys.CMS
 * or inflates a new one. It sets the bundled icon and the title, then tries to swap in a bitmap
 * loaded by Picasso. It wires the click to the fragment and stores the view back in the map so
 * later calls reuse it.
 */
package ae.mivovio.staysafe.stayathome.ui.screens.dashboard

import ae.mivovio.staysafe.stayathome.R
import ae.mivovio.staysafe.stayathome.model.configuration.ConfigurationStore
import ae.mivovio.staysafe.stayathome.model.configuration.permresolvers.PermissionProfileResolver
import ae.mivovio.staysafe.stayathome.ui.screens.HubKeys
import ae.mivovio.staysafe.stayathome.utils.bitmap.isValid
import ae.mivovio.staysafe.stayathome.utils.threading.JMCoroutines
import ae.mivovio.staysafe.stayathome.utils.views.children
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.applanga.android.Applanga
import com.squareup.picasso.Picasso
import java.util.EnumMap

internal suspend fun DashboardV2Fragment.ButtonsBar.addCmsIfNeeded(buttonsMap: EnumMap<HubKeys, View>) {
    // The permission check and cmsData lookup run only after the configuration store's ready
    // promise completes.
    ConfigurationStore.getInstance().readyPromise.await()
    if (!PermissionProfileResolver.shouldHaveCms()) return

    // Returns without changing anything if there is no parent view or it has no toolbar.
    val container: LinearLayout = parent?.findViewById(R.id.dashboardToolbar) ?: return
    val view: View = buttonsMap[HubKeys.CMS] ?: LayoutInflater.from(container.context)
        .inflate(R.layout.dashboard_one_button, container, false)
    val (icon, title) = PermissionProfileResolver.cmsData()

    // The bundled drawable goes in first, so the button still has an icon when the loaded bitmap
    // fails the validity check below.
    view.findViewById<ImageView>(R.id.dashboardButtonImage).setImageResource(R.drawable.ic_icon_tutorial_library)
    Applanga.setText(view.findViewById<TextView>(R.id.dashboardButtonText), title)
    view.tag = HubKeys.CMS
    // Picasso's get() loads synchronously, so the load is wrapped in withBlocking.
    val bitmap = JMCoroutines.withBlocking {
        Picasso.get().load(icon).get()
    }

    if (bitmap.isValid) {
        view.findViewById<ImageView>(R.id.dashboardButtonImage).setImageBitmap(bitmap)
    }
    view.setOnClickListener { fragment.callInteraction(HubKeys.CMS, null) }
    // The view is stored on every call, but the tag check below keeps a reused button from being
    // added to the toolbar twice.
    buttonsMap[HubKeys.CMS] = view
    // Only attach the button if the toolbar doesn't already hold it
    if (container.children.none { it.tag == HubKeys.CMS }) {
        // Zero width with weight 1 gives each toolbar button an equal share of the row, separated
        // by the gap dimension.
        val params = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f)
        params.marginEnd = fragment.resources.getDimension(R.dimen.dashboard_buttonGap).toInt()
        container.addView(view, params)
    }
}
