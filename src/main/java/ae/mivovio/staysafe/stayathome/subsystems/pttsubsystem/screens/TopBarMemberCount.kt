package ae.mivovio.staysafe.stayathome.subsystems.pttsubsystem.screens

import ae.mivovio.staysafe.stayathome.subsystems.pttsubsystem.model.PttModel
import com.applanga.android.Applanga
import io.wellanor.wellanorSdk.WellaNorChannel

/**
 * Helper for [PttChannelMessagesFragment.refreshTopBar].
 * Computes "<invited>/<total>" in the model's coroutine context and assigns it to the
 * `channelMembersCount` view.
 */

internal suspend fun PttChannelMessagesFragment.refreshTopBarMemberCount(channel: WellaNorChannel?) {
    // Nothing to update when the member-count view is absent.
    val membersCount = holder?.channelMembersCount ?: return
    // When PttModel.coroutine is null, the users query is skipped entirely.
    Applanga.setText(
        membersCount,
        PttModel.coroutine?.withContext {
            val users = channel?.getUsers(1, 2000)?.result

            // A null channel or result counts as "0/0"; e.g. 3 invited of 10 users shows "3/10".
            val invited = users?.count { it.isInvited } ?: 0
            val total = users?.size ?: 0
            "$invited/$total"
        }
    )
}
