/*
 * Confirms the driver holds a usable session and token, and asks the driver for new ones for the
 * configured user only when that check fails; success on either path counts as success.
 */
package ae.mivovio.staysafe.stayathome.controllers.videocontroller.sequences

import ae.mivovio.staysafe.stayathome.controllers.videocontroller.VideoDriver
import ae.mivovio.staysafe.stayathome.model.configuration.ConfigurationStore
import ae.mivovio.staysafe.stayathome.model.transport.HttpRetcode
import android.content.Context

/**
 * Verifies token and sessionId. If there are no current ones obtain new
 */
internal class VerifyCredentialsSubsequence(context: Context, driver: VideoDriver)
    : VideoSubSequence(context, driver) {

    override fun execute(): Boolean {
        // The || short-circuits, so obtainCredentials is never called while the existing
        // credentials pass the check.
        return driver.checkSessionAndToken()
                || step("Requesting session & token", obtainCredentials().isSuccess)
    }

    private fun obtainCredentials():HttpRetcode
    {
        return driver.preSetupSessionAndToken(ConfigurationStore.instance.userId)
    }
}
