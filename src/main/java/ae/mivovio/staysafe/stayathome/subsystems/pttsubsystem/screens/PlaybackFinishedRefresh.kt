package ae.mivovio.staysafe.stayathome.subsystems.pttsubsystem.screens

/** Refresh callback run when the player listener reports a finished message playback. */
internal fun PttChannelMessagesFragment.playbackFinishedRefresh(): Runnable = Runnable {
    // Passes true, unlike the send path's argument-less refresh.
    refreshLatestMessages(true)
}
