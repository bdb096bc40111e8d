/*
 * Turns PanicStateFragment's callbacks into suspend blocks for launchUI and into dialogue or
 * SOS-abort listeners. Each block builds its helper only when the coroutine runs it, from the
 * values captured when the block was made, so a block launched twice makes two helpers.
 */
package ae.mivovio.staysafe.stayathome.ui.screens

import ae.mivovio.staysafe.stayathome.controllers.videocontroller.VideoState
import ae.mivovio.staysafe.stayathome.model.panic.PanicModel

import android.content.Context
import android.content.DialogInterface

import kotlinx.coroutines.CoroutineScope

/**
 * The blocks and listeners PanicStateFragment hands to launchUI and to its dialogues, each one
 * built on the helper class that does the work.
 */
internal fun callCentreRunTask(listener: PanicStateFragment.OnCallCentreListener): suspend CoroutineScope.() -> Unit =
    { OnCallCentreSetup(listener)() }

internal fun onStateChangeTask(listener: PanicStateFragment.OnVideoStateListener, state: VideoState): suspend CoroutineScope.() -> Unit =
    { VideoStateChangeHandler(listener, state)() }

internal fun onIdleTask(change: PanicStateFragment.OnPanicStateChange): suspend CoroutineScope.() -> Unit =
    { IdleStateCheck(change)() }

/**
 * The incident id is fixed when the block is made, not read when it runs.
 */
internal fun sosWithIncidentIdTask(change: PanicStateFragment.OnPanicStateChange, incidentId: Long): suspend CoroutineScope.() -> Unit =
    { SosWithIncidentId(change, incidentId).run() }

internal fun restoreViewFinderTask(fragment: PanicStateFragment): suspend CoroutineScope.() -> Unit =
    { RestoreViewFinder(fragment)() }

internal fun networkConnectivityTask(listener: PanicStateFragment.CommunicationListener): suspend CoroutineScope.() -> Unit =
    { NetworkConnectivityRefresh(listener).run() }

internal fun updateScreenRunTask(task: PanicStateFragment.UpdateScreenTask): suspend CoroutineScope.() -> Unit =
    { UpdateScreenRefresh(task)() }

/**
 * Unlike the blocks, the listeners are built at once, one object per call.
 */
internal fun abortSosListener(fragment: PanicStateFragment): PanicModel.AbortSosListener =
    TryToCancelSosListener(fragment)

/**
 * Built from a Context alone, not from the fragment.
 */
internal fun reactivateListener(context: Context): DialogInterface.OnClickListener =
    StartRemotelyCancelledDialogueListener(context)
