/*
 * Base for sequences built with context and driver up front, so execute() can be called directly.
 */
package ae.mivovio.staysafe.stayathome.controllers.videocontroller.sequences

import ae.mivovio.staysafe.stayathome.controllers.videocontroller.VideoDriver

import android.content.Context

abstract class VideoSubSequence(context: Context, driver: VideoDriver) : VideoSequence() {

    init {
        setup(context, driver)
    }
}
