/*
 * Suspend action that asks the ad hoc groups API to delete one stream's group. On failure it shows
 * a connection error toast; on success it reruns channel setup and refreshes the list adapter.
 */
package ae.mivovio.staysafe.stayathome.subsystems.pttsubsystem.screens

import ae.mivovio.staysafe.stayathome.R
import ae.mivovio.staysafe.stayathome.model.transport.HttpRetcode
import ae.mivovio.staysafe.stayathome.subsystems.pttsubsystem.model.datastructs.PttStream

import android.content.Context
import android.widget.Toast

class DeleteGroupAction(
        private val fragment: PttChannelsFragment,
        private val pttStream: PttStream,
        private val context: Context
) : suspend () -> Unit
{
    override suspend fun invoke()
    {
        // No coroutine runner means no call and is treated as a failure
        val retcode: HttpRetcode? =
                fragment.coroutine?.withContext { fragment.model.adHocGroupsApi.deleteGroup(pttStream) }

        // A missing runner and a failed return code lead to the same long toast, and no reload
        // happens.
        if (retcode == null || !retcode.isSuccess)
        {
            Toast.makeText(context, fragment.str(R.string.connectionError), Toast.LENGTH_LONG)
                    .show()
        }
        else
        {
            // Reload the adapter
            fragment.setupChannels(true)
            // Runs only if both the holder and its adapter exist, and comes after setup so the
            // adapter redraws the reloaded channels.
            fragment.holder?.adapter?.notifyDataSetChanged()
        }
    }
}
