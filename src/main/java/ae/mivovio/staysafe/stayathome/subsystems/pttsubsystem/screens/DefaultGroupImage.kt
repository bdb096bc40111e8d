/*
 * Sets the grey people drawable on a given image view, or does nothing and returns null for null.
 */
package ae.mivovio.staysafe.stayathome.subsystems.pttsubsystem.screens

import ae.mivovio.staysafe.stayathome.R
import android.widget.ImageView

internal object DefaultGroupImage : (ImageView?) -> Unit? {
    override fun invoke(imageView: ImageView?): Unit? {
        return imageView?.setImageResource(R.drawable.ic_people_grey_24dp)

    }
}
