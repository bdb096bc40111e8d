/*
 * Dialog item listener that runs the stage action named keys[i]; an unknown name does nothing.
 */
package ae.mivovio.staysafe.stayathome.debugstuff

import android.content.DialogInterface

internal class VideoStageClickListener(private val stages: HashMap<String, () -> Unit>, private val keys: Array<String>) : DialogInterface.OnClickListener {

    override fun onClick(di: DialogInterface, i: Int) {
        stages[keys[i]]?.invoke()
    }
}
