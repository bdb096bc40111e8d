package io.wellanor.wellanorSdk;

import android.media.AudioManager;
import android.os.Handler;
import android.util.Log;

import io.wellanor.wellanorSdk.exceptions.WellaNorPlayerException;
import io.wellanor.wellanorSdk.interfaces.WellaNorPlayerEventListener;

/**
 * The WellaNorMessagePlayer class is responsible of playing and managing the playback of
 * recorded voice messages.
 *
 * You can request the playback of received voice messages and listen for incoming playback status
 * notifications through the use of an instance of the WellaNorMessagePlayer class.
 *
 * Once you have a valid instance of that class, you set your player event listener and it is
 * ready to start receiving live notifications of playback progress.
 */
public class WellaNorMessagePlayer {
    
    /**
     * The instance of the WellaNor client that was used to create this current object.
     */
    private WellaNorClient mClient;
    
    /**
     * The WellaNor Message Player event listener that should get live feedback about the
     * playback of messages.
     */
    private WellaNorPlayerEventListener mPlayerEventListener;
    
    /**
     * The instance of the thread that is responsible for playing a message.
     */
    private Thread mPlaybackThread;
    
    /**
     * The object reference to the current message that is being played right now.
     */
    private WellaNorMessage mActiveMessage;
    
    /**
     * The playback timeout, in milliseconds, after which the player is stopped if playback has
     * not started yet since it was requested.
     */
    private long mTimeout;
    
    /**
     * The object's own timeout handler used to listen to playback timeouts.
     */
    private Handler mTimeoutHandler;
    
    /**
     * The current playback timeout timer runnable task.
     */
    private Runnable mTimeoutRunnable;
    
    /**
     * The current internal playback state for tracking purposes.
     */
    private WellaNorPlaybackState mPlaybackState;
    
    // Constructor
    
    /**
     * The constructor for a new WellaNorMessagePlayer instance.
     *
     * @param   client  The WellaNor client instance that is in charge of creating this message
     *                  player instance.
     */
    WellaNorMessagePlayer(WellaNorClient client)
    {
        mClient = client;
        mPlaybackThread = null;
        mActiveMessage = null;
        mTimeout = 0;
        // new Handler() binds to the Looper of the thread that builds this player, so that thread
        // must already have a Looper. The timeout runnable always runs on that thread, not on the
        // caller of playMessage().
        mTimeoutHandler = new Handler();
        mTimeoutRunnable = null;
        mPlaybackState = WellaNorPlaybackState.STOPPED;
    }
    
    // Private methods
    
    /**
     * Cancels the current playback timeout timer if there is one already.
     */
    private void cancelCurrentTimeout()
    {
        // This is safe to call when no timer is pending. Clearing the reference means a later
        // scheduleTimeout() can never leave two timers queued for one request.
        if (mTimeoutRunnable != null) {
            mTimeoutHandler.removeCallbacks(mTimeoutRunnable);
            mTimeoutRunnable = null;
        }
    }
    
    /**
     * Schedules the playback timeout with the set timeout value.
     */
    private void scheduleTimeout()
    {
        // Cancel existing timeout if it's still running.
        cancelCurrentTimeout();
        // Set new timeout.
        if (mTimeout > 0) {
            // The timeout only guards the start of playback. onPlaybackStarted() cancels it, so
            // once audio is running it never fires. With mTimeout = 10000, playback that has not
            // started 10 s after playMessage() is stopped.
            mTimeoutRunnable = new Runnable() {
                @Override
                public void run()
                {
                    Log.d("WellaNor Debug", "Scheduled timeout expired, stopping player.");
                    stop();
                }
            };
            // The delay is measured from the time the request is posted, so any download time
            // counts against it.
            mTimeoutHandler.postDelayed(mTimeoutRunnable, mTimeout);
        }
    }
    
    
    // Playback getters and setters
    
    /**
     * Returns the current message that is being played by the message player.
     *
     * @return  The WellaNorMessage that is currently being played. Returns null if playback
     *          is stopped.
     */
    public WellaNorMessage getActiveMessage()
    {
        return mActiveMessage;
    }
    
    /**
     * Checks if the message player is currently running, but has paused playback.
     *
     * @return  A boolean indicating if the player is currently running but paused. Returns false
     *          if playback has been stopped.
     */
    public boolean isPaused()
    {
        return mPlaybackState == WellaNorPlaybackState.PAUSED;
    }
    
    /**
     * Checks if the message player is currently running and playback is active.
     *
     * @return  A boolean indicating if the player is currently running and playing back. Returns
     *          false if playback has been stopped or paused.
     */
    public boolean isPlaying()
    {
        return mPlaybackState == WellaNorPlaybackState.PLAYING;
    }
    
    // Internal player status notifications events
    
    /**
     * The native player has notified the client thread that it has completed downloading the
     * message it was asked to play.
     *
     * @param   messageId   The ID of the message that just finished downloading.
     */
    void onDownloadFinished(final String messageId)
    {
        // Events for any other message ID are dropped, and IDs are compared case-insensitively.
        // The message is copied into a final local so the posted runnable still reports it if
        // mActiveMessage changes before the main thread runs it.
        if (mActiveMessage != null && mActiveMessage.id.equalsIgnoreCase(messageId)
                && mPlayerEventListener != null) {
            final WellaNorMessage message = mActiveMessage;
            final WellaNorPlayerEventListener listener = mPlayerEventListener;
            WellaNorClient.runOnMainThread(new Runnable() {
                @Override
                public void run()
                {
                    listener.onMessagePlaybackDownloadFinished(message);
                }
            });
        }
    }
    
    /**
     * The native player has notified the client thread that it needs to download the message it
     * was asked to play.
     *
     * @param   messageId   The ID of the message the player wants to download right now.
     */
    void onDownloadRequested(final String messageId)
    {
        // Download events only notify the listener; they never change mPlaybackState.
        if (mActiveMessage != null && mActiveMessage.id.equalsIgnoreCase(messageId)
                && mPlayerEventListener != null) {
            final WellaNorMessage message = mActiveMessage;
            final WellaNorPlayerEventListener listener = mPlayerEventListener;
            WellaNorClient.runOnMainThread(new Runnable() {
                @Override
                public void run()
                {
                    listener.onMessagePlaybackDownloadRequested(message);
                }
            });
        }
    }
    
    /**
     * The native player has notified the client thread that it started downloading the message
     * it was asked to play.
     *
     * @param   messageId   The ID of the message that is being downloaded.
     */
    void onDownloadStarted(final String messageId)
    {
        if (mActiveMessage != null && mActiveMessage.id.equalsIgnoreCase(messageId)
                && mPlayerEventListener != null) {
            final WellaNorMessage message = mActiveMessage;
            final WellaNorPlayerEventListener listener = mPlayerEventListener;
            WellaNorClient.runOnMainThread(new Runnable() {
                @Override
                public void run()
                {
                    listener.onMessagePlaybackDownloadStarted(message);
                }
            });
        }
    }
    
    /**
     * The native player has notified the client thread that it failed to play the requested
     * message.
     *
     * @param   messageId   The ID of the message that the player failed to play.
     * @param   errorCode   The internal error code, indicating the core error that happened.
     */
    void onPlaybackFailed(final String messageId, final int errorCode)
    {
        if (mActiveMessage != null && mActiveMessage.id.equalsIgnoreCase(messageId)) {
            cancelCurrentTimeout();
            final WellaNorMessage message = mActiveMessage;
            // State is cleared before the notification is posted, so getActiveMessage() and
            // isPlaying() already report stopped when the listener runs. State is updated even
            // with no listener registered.
            mActiveMessage = null;
            mPlaybackState = WellaNorPlaybackState.STOPPED;
            final WellaNorPlayerEventListener listener = mPlayerEventListener;
            if (listener != null) {
                WellaNorClient.runOnMainThread(new Runnable() {
                    @Override
                    public void run()
                    {
                        listener.onMessagePlaybackFailed(message,
                                new WellaNorPlayerException(errorCode));
                    }
                });
            }
        }
    }
    
    /**
     * The native player has notified the client thread that it has finished playing the
     * requested message.
     *
     * @param   messageId   The ID of the message that just finished playing.
     */
    void onPlaybackFinished(final String messageId)
    {
        // stop() does not touch mPlaybackState. The player returns to STOPPED only here or in
        // onPlaybackFailed(), when the native side reports the end.
        if (mActiveMessage != null && mActiveMessage.id.equalsIgnoreCase(messageId)) {
            cancelCurrentTimeout();
            final WellaNorMessage message = mActiveMessage;
            // The active message is cleared before the listener is posted. The runnable uses the
            // captured copy.
            mActiveMessage = null;
            mPlaybackState = WellaNorPlaybackState.STOPPED;
            final WellaNorPlayerEventListener listener = mPlayerEventListener;
            if (listener != null) {
                WellaNorClient.runOnMainThread(new Runnable() {
                    @Override
                    public void run()
                    {
                        listener.onMessagePlaybackFinished(message);
                    }
                });
            }
        }
    }
    
    /**
     * The native player has notified the client thread that its playback has been interrupted
     * due to an external event.
     *
     * @param   messageId   The ID of the message that was affected by the interruption.
     */
    void onPlaybackInterrupted(final String messageId)
    {
        // Interruptions leave mPlaybackState unchanged, so isPlaying() stays true while playback
        // is interrupted.
        if (mActiveMessage != null && mActiveMessage.id.equalsIgnoreCase(messageId)
                && mPlayerEventListener != null) {
            final WellaNorMessage message = mActiveMessage;
            final WellaNorPlayerEventListener listener = mPlayerEventListener;
            WellaNorClient.runOnMainThread(new Runnable() {
                @Override
                public void run()
                {
                    listener.onMessagePlaybackInterrupted(message);
                }
            });
        }
    }
    
    /**
     * The native player has notified the client thread that the interruption of its playback
     * due to an external event has ended.
     *
     * @param   messageId   The ID of the message that was interrupted.
     */
    void onPlaybackInterruptionEnded(final String messageId)
    {
        if (mActiveMessage != null && mActiveMessage.id.equalsIgnoreCase(messageId)
                && mPlayerEventListener != null) {
            final WellaNorMessage message = mActiveMessage;
            final WellaNorPlayerEventListener listener = mPlayerEventListener;
            WellaNorClient.runOnMainThread(new Runnable() {
                @Override
                public void run()
                {
                    listener.onMessagePlaybackInterruptionEnded(message);
                }
            });
        }
        
    }
    
    /**
     * The native player has notified the client thread that it has paused playback of the
     * request message.
     *
     * @param   messageId   The ID of the message that was just paused.
     */
    void onPlaybackPaused(final String messageId)
    {
        if (mActiveMessage != null && mActiveMessage.id.equalsIgnoreCase(messageId)) {
            // PAUSED is set only when the native side confirms. pause() itself does not change the
            // state.
            mPlaybackState = WellaNorPlaybackState.PAUSED;
            if (mPlayerEventListener != null) {
                final WellaNorMessage message = mActiveMessage;
                final WellaNorPlayerEventListener listener = mPlayerEventListener;
                WellaNorClient.runOnMainThread(new Runnable() {
                    @Override
                    public void run()
                    {
                        listener.onMessagePlaybackPaused(message);
                    }
                });
            }
        }
    }
    
    /**
     * The native player has notified the client thread that it has resumed playback of the
     * request message after being paused.
     *
     * @param   messageId   The ID of the message that was just resumed.
     */
    void onPlaybackResumed(final String messageId)
    {
        if (mActiveMessage != null && mActiveMessage.id.equalsIgnoreCase(messageId)) {
            // Resuming is likewise confirmed here, not in resume().
            mPlaybackState = WellaNorPlaybackState.PLAYING;
            if (mPlayerEventListener != null) {
                final WellaNorMessage message = mActiveMessage;
                final WellaNorPlayerEventListener listener = mPlayerEventListener;
                WellaNorClient.runOnMainThread(new Runnable() {
                    @Override
                    public void run()
                    {
                        listener.onMessagePlaybackResumed(message);
                    }
                });
            }
        }
    }
    
    /**
     * The native player has notified the client thread that it has started playing the requested
     * message.
     *
     * @param   messageId   The ID of the message that just started playing.
     */
    void onPlaybackStarted(final String messageId)
    {
        if (mActiveMessage != null && mActiveMessage.id.equalsIgnoreCase(messageId)) {
            // Reaching this point means playback began in time, so the start timeout is no longer
            // needed.
            cancelCurrentTimeout();
            mPlaybackState = WellaNorPlaybackState.PLAYING;
            if (mPlayerEventListener != null) {
                final WellaNorMessage message = mActiveMessage;
                final WellaNorPlayerEventListener listener = mPlayerEventListener;
                WellaNorClient.runOnMainThread(new Runnable() {
                    @Override
                    public void run()
                    {
                        listener.onMessagePlaybackStarted(message);
                    }
                });
            }
        }
    }
    
    // Playback control methods.
    
    /**
     * Pauses playback of the current message if there is one and notifies the registered
     * WellaNorPlayerEventListener delegate.
     *
     * @see     WellaNorPlayerEventListener#onMessagePlaybackPaused(WellaNorMessage)
     * @see     WellaNorPlayerEventListener#onMessagePlaybackFailed(WellaNorMessage, WellaNorPlayerException)
     */
    public void pause()
    {
        // This does nothing unless the state is PLAYING. The state flips to PAUSED only when
        // onPlaybackPaused() arrives.
        if (isPlaying()) {
            WellaNorClient.pausePlay();
        }
    }
    
    /**
     * Requests playback of the specified message if the message is valid, downloading it first
     * if the message payload is not already on the local storage as well as notifying the
     * registered WellaNorPlayerEventListener delegate as this happens.
     *
     * @param   message     The WellaNorMessage object representing the voice message you want
     *                      to play back.
     *
     * @see     WellaNorPlayerEventListener#onMessagePlaybackStarted(WellaNorMessage)
     * @see     WellaNorPlayerEventListener#onMessagePlaybackFailed(WellaNorMessage, WellaNorPlayerException)
     */
    public void playMessage(final WellaNorMessage message)
    {
        // Any current message is stopped first. Because stop() leaves the state as it is, the new
        // request below overwrites it straight away.
        if (isPlaying() || isPaused()) {
            Log.d("WellaNor Debug", "Playback requested, stopping "
                    + (isPlaying() ? "playing" : "paused") + " message.");
            stop();
        }
        // A null message only stops what is playing and starts nothing.
        if (message != null) {
            mActiveMessage = message;
            // The state becomes PLAYING before the native side reports a start, so isPlaying() is
            // already true while the message downloads.
            mPlaybackState = WellaNorPlaybackState.PLAYING;
            // startPlay runs on its own thread, so the caller does not wait for it. The access
            // token is read on that thread at the moment it runs.
            mPlaybackThread = new Thread(new Runnable() {
                @Override
                public void run()
                {
                    WellaNorClient.startPlay(message.id, mClient.getRequestManager().createRawUserToken());
                }
            });
            mPlaybackThread.start();
            // The timer is scheduled after the thread starts and uses the mTimeout value at this
            // moment.
            scheduleTimeout();
        }
    }
    
    /**
     * Resumes playback of the current message that had been paused prior to this call, and
     * notifies the registered WellaNorPlayerEventListener delegate about playback status.
     *
     * @see     WellaNorPlayerEventListener#onMessagePlaybackResumed(WellaNorMessage)
     * @see     WellaNorPlayerEventListener#onMessagePlaybackFailed(WellaNorMessage, WellaNorPlayerException)
     */
    public void resume()
    {
        // This does nothing unless the state is PAUSED.
        if (isPaused()) {
            WellaNorClient.resumePlay();
        }
    }
    
    /**
     * Set the maximum number of times the message player should try to download the payload of a
     * message from the WellaNor server before giving up and notifying registered listeners
     * about the failure.
     *
     * @param   count   The maximum number of download attempts the message player should attempt to
     *                  perform before giving up and consider the playback to be a failure.
     */
    public void setMaximumDownloadAttempts(int count)
    {
        WellaNorClient.setMaximumDownloadAttempts(count);
    }
    
    /**
     * Sets the playback audio stream to use for voice message playback. Unsupported stream IDs
     * are ignored.
     *
     * @param   streamId    The playback audio stream ID. The ID values are defined in the Android
     *                      AudioManager class. Currently, only voice call, notification, ring and
     *                      music stream IDs are supported.
     */
    public void setPlaybackStream(int streamId)
    {
        // Any other stream ID is ignored silently, and the stream set earlier stays in effect.
        if (streamId == AudioManager.STREAM_VOICE_CALL
                || streamId == AudioManager.STREAM_NOTIFICATION
                || streamId == AudioManager.STREAM_RING
                || streamId == AudioManager.STREAM_MUSIC) {
            WellaNorClient.setAudioPlaybackStream(streamId);
        }
    }
    
    /**
     * Registers the specified WellaNorPlayerEventListener to be the delegate that is called
     * live when there are any state changes to playback events or playback status.
     *
     * @param   listener    The WellaNorPlayerEventListener to use as a playback
     *                      event delegate.
     */
    public void setPlayerEventListener(WellaNorPlayerEventListener listener)
    {
        mPlayerEventListener = listener;
    }
    
    /**
     * Sets the playback timeout, stopping the player if playback hasn't started within this
     * time after it was requested.
     *
     * @param   milliseconds    The timeout, in milliseconds, to apply to all future playback
     *                          requests. Set to 0 if you don't wish to have any playback timeouts
     *                          at all.
     */
    public void setTimeout(long milliseconds)
    {
        // The value is read only by scheduleTimeout(), so it applies from the next playMessage().
        // Zero or a negative value schedules no timer.
        mTimeout = milliseconds;
    }
    
    /**
     * Stops playback for the current message if any is currently being played.
     *
     * @see     WellaNorPlayerEventListener#onMessagePlaybackFinished(WellaNorMessage)
     */
    public void stop()
    {
        Log.d("WellaNor Debug", "stop() called");
        // This is a no-op when stopped. It does not reset mPlaybackState itself.
        if (isPlaying() || isPaused()) {
            cancelCurrentTimeout();
            WellaNorClient.stopPlay();
        }
    }
}
