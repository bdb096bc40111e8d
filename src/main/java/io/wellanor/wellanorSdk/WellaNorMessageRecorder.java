package io.wellanor.wellanorSdk;

import android.Manifest;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import io.wellanor.wellanorSdk.exceptions.WellaNorRecorderException;
import io.wellanor.wellanorSdk.interfaces.WellaNorRecorderEventListener;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;

/**
 * The WellaNorMessageRecorder class provides the developer with access to the voice message
 * recording functionality of WellaNor.
 *
 * You can record, send and manage the upload of messages through an instance of the
 * WellaNorMessageRecorder class.
 *
 * Once you have a valid instance of that class, you set your recorder event listener, and
 * it is ready to start receiving live notifications for its recording events and record.
 */
public class WellaNorMessageRecorder implements MessageTimeoutWheel.TimeoutListener {
    
    /**
     * The instance of the WellaNor client that was used to create this current object.
     */
    private WellaNorClient mClient;
    
    /**
     * The event listener registered to receive events notifications for this object.
     */
    private WellaNorRecorderEventListener mRecorderEventListener;
    
    /**
     * The instance of the thread that is responsible for recording the audio stream and sending
     * it.
     */
    private Thread mRecorderThread;
    
    /**
     * A reference to the current message object that we're recording.
     */
    private WellaNorMessage mCurrentMessage;
    
    /**
     * A Map to all the recorded messages to fetch them on upload status events and forward
     * those statuses to the registered delegate object.
     */
    private Map<String, WellaNorMessage> mWellaNorMessages;
    
    /**
     * A boolean indicating if the recorder is currently in its recording state, or if its on
     * idle state.
     */
    private boolean mIsRecording;
    
    /**
     * The minimum upload timeout value. Any non-zero upload timeout below this value is raised
     * to it.
     */
    private static final long MIN_ACTIVE_TIMEOUT = 5000;
    
    /**
     * The timeout tracker tracking the timeout for all uploading messages.
     */
    private MessageTimeoutWheel mTimeoutWheel;
    
    /**
     * The queue of pending upload attempts that have been started and are yet to be finished.
     */
    private Queue<WellaNorMessage> outboundMessageQueue;
    
    /**
     * The queue of messages that have failed to upload for the Message Recorder to resend
     * later on.
     */
    private Queue<WellaNorMessage> failedOutboundMessageQueue;
    
    // Constructor
    
    /**
     * Creates a new recorder object that is ready to record and store as well as upload messages.
     *
     * @param   client  The WellaNor client instance that is in charge of creating this recorder.
     */
    WellaNorMessageRecorder(WellaNorClient client)
    {
        mClient = client;
        mIsRecording = false;
        mRecorderThread = null;
        mCurrentMessage = null;
        mRecorderEventListener = null;
        mWellaNorMessages = new HashMap<>();
        // This recorder is the tracker's listener, so expired uploads come back through
        // messageTimeoutDidExpire().
        mTimeoutWheel = new MessageTimeoutWheel(this);
        outboundMessageQueue = new LinkedList<>();
        failedOutboundMessageQueue = new LinkedList<>();
    }
    
    // Private functions
    
    /**
     * Generates the authentication signature for the specified path and query string.
     *
     * @param   path    The HTTP path to generate the authentication signature for.
     * @param   query   The HTTP query to generate the authentication signature for.
     *
     * @return          A string containing the authentication signature for the specified
     *                  method, path and query string.
     */
    private String getAuthenticationSignature(String path, String query)
    {
        // The signed text is "POST\n" + path + "\n" + query, for example
        // "POST\n/apps/A/channels/C/messages\nauth_key=...". Changing the path or query after
        // signing invalidates the signature.
        String stringToSign = String.format("POST\n%s\n%s", path, query);
        return Hashing.hmacSha256Hex(mClient.getConfiguration().appSecret,    // secret
                stringToSign);                                      // string
    }
    
    /**
     * Returns a flat json string containing the specified message data to send over the HTTP
     * channel.
     *
     * @param   type        The type of message to send.
     * @param   messageId   The unique ID of the message to send
     * @param   data        Any data associated with the message.
     * @param   mediaServer The media server to attach to the message, if any.
     *
     * @return              A flat JSON string containing the message that should be sent.
     */
    private String getMessageData(String type,
            String messageId,
            Map<String, Object> data,
            String mediaServer)
    {
        JsonObject message = new JsonObject();
        message.addProperty("type", type);
        message.addProperty("message_id", messageId);
        Gson gson = new Gson();
        // The map is round-tripped through Gson to become a JsonObject nested under "data".
        // startRecording() always passes a non-null map.
        message.add("data", gson.fromJson(gson.toJson(data), JsonObject.class));
        // The key is left out entirely when the media server is null or empty.
        if (!TextUtils.isEmpty(mediaServer)) {
            message.addProperty("media_server", mediaServer);
        }
        // This exact string is both hashed into body_md5 and sent as the body. Build it only once
        // per payload.
        return message.toString();
    }
    
    /**
     * Returns the HTTP query required for the HMAC authentication signature for the
     * specified call and message.
     *
     * @param   name        The call name.
     * @param   message     The message to send, containing the flat JSON string that
     *                      should be used for the query string checksum.
     * @param   socketId    The socket ID parameter to use when building the query string.
     *
     * @return              A string containing the HTTP query required for the HMAC authentication
     *                      signature.
     */
    private String getMessageQuery(String name, String message, String socketId)
    {
        StringBuilder query = new StringBuilder();
        // The keys are appended in alphabetical order: auth_key, auth_timestamp, body_md5, name,
        // socket_id, version. The signature covers this exact string, so reordering or adding keys
        // changes it.
        query.append("auth_key=");
        query.append(mClient.getConfiguration().appKey);
        query.append("&auth_timestamp=");
        // The timestamp is in whole seconds. For example, 1700000000123 ms becomes 1700000000.
        query.append(System.currentTimeMillis() / 1000);
        query.append("&body_md5=");
        query.append(Hashing.md5Hex(message));
        query.append("&name=");
        query.append(name);
        // socket_id is skipped when empty. getVoiceMessageData() always passes "unknown".
        if (!TextUtils.isEmpty(socketId)) {
            query.append("&socket_id=");
            query.append(socketId);
        }
        query.append("&version=2.0.0");
        return query.toString();
    }
    
    /**
     * Generates the data to publish using the HTTP POST REST API for the specified voice message
     * parameters.
     *
     * @param   messageId   The unique ID of the message you want to publish.
     * @param   channelId   The unique ID of the channel to publish the message on.
     * @param   data        The user-defined data to attach to the message.
     * @param   mediaServer The media server to attach to the message, if any.
     *
     * @return              A POST data string containing all data required to share a message
     *                      to the WellaNor API, including authentication signature.
     */
    private String getVoiceMessageData(String messageId,
            String channelId,
            Map<String, Object> data,
            String mediaServer)
    {
        WellaNorClient client = WellaNorClient.getInstance();
        // Generate message data.
        String message = getMessageData("voice", messageId, data, mediaServer);
        // Build query path.
        String path = String.format("/apps/%s/channels/%s/messages",
                client.getConfiguration().appId, channelId);
        // Build query string.
        String query = getMessageQuery("vl-msg-post", message,
                "unknown");
        // Generate authentication string.
        String signature = getAuthenticationSignature(path, query);
        // Build POST data string.
        return String.format("channel=%s\n%s&auth_signature=%s\n%s",
                channelId, query, signature, message);
    }
    
    // Message upload control methods and properties
    
    /**
     * Cancels the upload associated with the specified message if the message failed to
     * upload.
     *
     * This deletes the message from the failed upload queue and discards it.
     *
     * @param   message The message whose upload you wish to discard.
     */
    public void discardFailedMessage(WellaNorMessage message)
    {
        // The native discard runs only if the message was actually in the failed queue.
        // Queue.remove matches by equals().
        boolean messageDiscarded = failedOutboundMessageQueue.remove(message);
        if (messageDiscarded) {
            WellaNorClient.discardFailedMessage(message.id);
        }
    }
    
    /**
     * Returns the current message being recorded right now.
     *
     * @return  The currently active message if the recorder is currently recording audio.
     *          Returns null if no message is being recorded.
     */
    public WellaNorMessage getActiveMessage()
    {
        return mCurrentMessage;
    }
    
    /**
     * Returns the failed upload messages queue.
     *
     * @return  The queue of failed upload messages.
     */
    public Queue<WellaNorMessage> getFailedUploadMessagesQueue()
    {
        return failedOutboundMessageQueue;
    }
    
    /**
     * Returns the pending messages queue for you to know when upload for a given message will
     * happen.
     *
     * @return  The queue of pending upload messages.
     */
    public Queue<WellaNorMessage> getPendingUploadMessagesQueue()
    {
        return outboundMessageQueue;
    }
    
    /**
     * Checks whether the recorder is currently recording or not.
     *
     * @return      The boolean state indicating if the recorder is currently on recording state.
     */
    public boolean isRecording()
    {
        return mIsRecording;
    }
    
    /**
     * @see         MessageTimeoutWheel.TimeoutListener#messageTimeoutDidExpire(WellaNorMessage)
     */
    @Override public void messageTimeoutDidExpire(WellaNorMessage message)
    {
        // The uploading state is read before cancelUpload so that it reflects the state prior to
        // cancellation. The cancel is issued in both cases.
        boolean uploading = WellaNorClient.isUploadingMessage(message.id);
        WellaNorClient.cancelUpload(message.id);
        // If message has not started uploading yet, fire the failed upload notif now.
        if (!uploading) {
            onUploadFailed(message.id, WellaNorRecorderException.UPLOAD_TIMEOUT);
        }
    }
    
    // Internal upload status notifications feedback methods.
    
    /**
     * The native recorder has notified the client thread that it has just failed to record a
     * message and that the operation was canceled.
     *
     * @param   errorCode   The error associated with the recording failure.
     */
    void onRecordingFailed(final int errorCode)
    {
        mIsRecording = false;
        if (mRecorderEventListener != null) {
            // The message is captured before mCurrentMessage is cleared below, so the posted
            // callback still receives it.
            final WellaNorMessage message = mCurrentMessage;
            final WellaNorRecorderEventListener listener = mRecorderEventListener;
            WellaNorClient.runOnMainThread(new Runnable() {
                @Override
                public void run()
                {
                    listener.onRecordingFailed(
                            new WellaNorRecorderException(errorCode),
                            message);
                }
            });
        }
        mCurrentMessage = null;
    }
    
    /**
     * The native recorder has notified the client thread that it has just stopped recording
     * audio and that the recording is available for the upload process to begin.
     */
    void onRecordingFinished()
    {
        mIsRecording = false;
        if (mRecorderEventListener != null) {
            final WellaNorMessage message = mCurrentMessage;
            final WellaNorRecorderEventListener listener = mRecorderEventListener;
            WellaNorClient.runOnMainThread(new Runnable() {
                @Override
                public void run()
                {
                    listener.onRecorderEvent(WellaNorRecorderEvent.FINISH,
                            message);
                }
            });
        }
        mCurrentMessage = null;
    }
    
    /**
     * The native recorder has notified the client thread that it has just started recording
     * audio and that it should force this state upon us if it's not already the case.
     */
    void onRecordingStarted()
    {
        mIsRecording = true;
        // Add the message to the queue here to make sure it gets added.
        outboundMessageQueue.add(mCurrentMessage);
        if (mRecorderEventListener != null) {
            final WellaNorMessage message = mCurrentMessage;
            final WellaNorRecorderEventListener listener = mRecorderEventListener;
            WellaNorClient.runOnMainThread(new Runnable() {
                @Override
                public void run()
                {
                    listener.onRecorderEvent(WellaNorRecorderEvent.START, message);
                }
            });
        }
    }
    
    /**
     * The upload of the specified message has been connected, so the message no longer needs
     * its timeout to be tracked.
     *
     * @param   messageId   The ID of the message whose upload was just connected.
     */
    void onUploadConnected(String messageId)
    {
        WellaNorMessage message = mWellaNorMessages.get(messageId);
        if (message != null) {
            // Once connected, the upload can no longer time out through the tracker.
            mTimeoutWheel.removeMessage(message);
        }
    }
    
    /**
     * The server has reported that the file upload failed for the specified message.
     *
     * If the upload doesn't progress before the upload timeout expires, the message
     * is considered to be a "failed upload" message and notified to the registered delegate
     * as a failed upload.
     *
     * @param   messageId   The ID of the message that just failed to upload.
     * @param   errorCode   The error code associated with the message upload failure.
     */
    void onUploadFailed(String messageId, final int errorCode)
    {
        // The message is dropped from the map, tracker and pending queue and moved to the failed
        // queue. From there, uploadFailedMessage() or discardFailedMessage() can take it.
        final WellaNorMessage message = mWellaNorMessages.remove(messageId);
        mTimeoutWheel.removeMessage(message);
        outboundMessageQueue.remove(message);
        if (message != null) {
            failedOutboundMessageQueue.add(message);
        }
        // Only notify about this if we have the object reference for it.
        if (mRecorderEventListener != null && message != null) {
            final WellaNorRecorderEventListener listener = mRecorderEventListener;
            WellaNorClient.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    listener.onUploadFailed(
                            new WellaNorRecorderException(errorCode),
                            message
                    );
                }
            });
        }
    }
    
    /**
     * The server has reported that the file has finished uploading successfully for the
     * specified message ID.
     *
     * @param   messageId   The ID of the message that just finished uploading.
     */
    void onUploadFinished(String messageId)
    {
        // A finished upload leaves every tracking structure. It is not added to the failed queue.
        final WellaNorMessage message = mWellaNorMessages.remove(messageId);
        mTimeoutWheel.removeMessage(message);
        outboundMessageQueue.remove(message);
        // Only notify about this if we have the object reference for it.
        if (mRecorderEventListener != null && message != null) {
            final WellaNorRecorderEventListener listener = mRecorderEventListener;
            WellaNorClient.runOnMainThread(new Runnable() {
                @Override public void run()
                {
                    listener.onRecorderEvent(
                            WellaNorRecorderEvent.UPLOAD_FINISH,
                            message);
                }
            });
        }
    }
    
    /**
     * The server has reported that the file upload started for the specified message ID.
     *
     * @param   messageId   The ID of the message that just started to being uploaded.
     */
    void onUploadStarted(String messageId)
    {
        // Only notify about this if we have the object reference for it.
        if (mRecorderEventListener != null) {
            // get() rather than remove() keeps the message tracked until a finish or failure
            // arrives.
            final WellaNorMessage message = mWellaNorMessages.get(messageId);
            if (message != null) {
                final WellaNorRecorderEventListener listener = mRecorderEventListener;
                WellaNorClient.runOnMainThread(new Runnable() {
                    @Override
                    public void run()
                    {
                        listener.onRecorderEvent(
                                WellaNorRecorderEvent.UPLOAD_START,
                                message
                        );
                    }
                });
            }
        }
    }
    
    // Event listener and other general methods
    
    /**
     * Re-initializes the recorder process by destroying the core recording objects, so that it
     * can be prepared for a new record session.
     *
     * This doesn't create a new instance of the WellaNorMessageRecorder class, so you
     * shouldn't need to re-initialize or reset your event listeners or references.
     */
    public void resetRecorder()
    {
        WellaNorClient.resetRecorder();
    }
    
    /**
     * Set the maximum number of times the recorder should try to upload a failed message to
     * the WellaNor servers before giving up and notifying registered listeners about the
     * failure.
     *
     * @param   count   The maximum number of upload attempts the recorder should attempt to
     *                  perform before giving up and consider the upload to be a failure.
     */
    public void setMaximumUploadAttempts(int count)
    {
        WellaNorClient.setMaximumUploadAttempts(count);
    }
    
    /**
     * Registers the specified WellaNorRecorderEventListener to be the delegate that is called live
     * when there are any state changes to uploads or recording events.
     *
     * @param   listener    The WellaNorRecorderEventListener to use as an upload event
     *                      delegate.
     */
    public void setRecorderEventListener(WellaNorRecorderEventListener listener)
    {
        mRecorderEventListener = listener;
    }
    
    /**
     * Sets the upload timeout to apply to all messages you upload, requesting the
     * SDK to consider an upload a failure should it take longer than the timeout value to upload
     * at the time the upload is requested.
     *
     * @param   timeOut The timeout, in milliseconds, to apply to all future message uploads.
     *                  Negative values count as 0, which disables the timeout.
     */
    public void setUploadTimeout(long timeOut)
    {
        // Negative values become 0, which disables the timeout. Non-zero values are raised to at
        // least 5000: 2000 becomes 5000, and 8000 stays 8000.
        long activeTimeOut = Math.max(timeOut, 0);
        if (activeTimeOut > 0 && activeTimeOut < MIN_ACTIVE_TIMEOUT) {
            activeTimeOut = MIN_ACTIVE_TIMEOUT;
        }
        // An unchanged value returns without touching the timer or the tracked messages.
        if (mTimeoutWheel.timeoutMillis != Math.max(0, activeTimeOut)) {
            mTimeoutWheel.timeoutMillis = Math.max(0, activeTimeOut);
            long newTimeout = mTimeoutWheel.timeoutMillis;
            mTimeoutWheel.cancelTimeoutCheck();
            if (newTimeout > 0) {
                // Expire the messages that have already exceeded the new timeout.
                for (MessageTimeoutWheel.PendingMessage pending : mTimeoutWheel.collectExpiredMessages()) {
                    mTimeoutWheel.listener.messageTimeoutDidExpire(pending.message);
                }
                mTimeoutWheel.scheduleTimeoutCheck();
                return;
            }
            // Timeout disabled, stop tracking all messages.
            mTimeoutWheel.pendingMessages.clear();
        }
    }
    
    // Recording control methods
    
    /**
     * Starts the actual recording process, requesting the WellaNor API to start the microphone
     * and generate a recording file for a new message.
     *
     * @param   channel     The destination channel to which you'd like the message relayed once its
     *                      fully uploaded and stored on the WellaNor servers.
     *
     * @return              The message being recorded, or null if the recording could not be
     *                      started.
     */
    public WellaNorMessage startRecording(WellaNorChannel channel)
    {
        return startRecording(channel, new HashMap<String, Object>());
    }
    
    /**
     * Starts the actual recording process, requesting the WellaNor API to start the microphone
     * and generate a recording file for a new message.
     *
     * @param   channel     The destination channel to which you'd like the message relayed once its
     *                      fully uploaded and stored on the WellaNor servers.
     * @param   data        The user-defined data to attach to the message.
     *
     * @return              The message being recorded, or null if already recording or if the
     *                      audio recording permission is not granted.
     */
    public WellaNorMessage startRecording(WellaNorChannel channel, Map<String, Object> data)
    {
        // This returns null if already recording or if RECORD_AUDIO is not granted. mIsRecording
        // is set before the native start, so a second call in the meantime is refused.
        if (!mIsRecording && mClient.isPermissionGranted(Manifest.permission.RECORD_AUDIO)) {
            mIsRecording = true;
            if (data == null) {
                data = new HashMap<>();
            }
            // Generate the message ID for our message.
            final String messageId = WellaNorClient.generateUniqueMessageId();
            String mediaServer = mClient.getMediaServerUrl();
            // Encode the POST data string for our message.
            final String messageData = getVoiceMessageData(messageId, channel.id, data, mediaServer);
            // Create the allocated future message object.
            mCurrentMessage = new WellaNorMessage();
            mCurrentMessage.id = messageId;
            mCurrentMessage.channel = channel;
            mCurrentMessage.channelId = channel.id;
            mCurrentMessage.type = "voice";
            mCurrentMessage.user = WellaNorClient.getInstance().getCurrentUser();
            mCurrentMessage.data.putAll(data);
            mCurrentMessage.createdAt = DateUtil.formatTimestamp(System.currentTimeMillis());
            mCurrentMessage.updatedAt = mCurrentMessage.createdAt;
            // Create a new thread to handle the recorder and start the recording.
            mWellaNorMessages.put(messageId, mCurrentMessage);
            mRecorderThread = new Thread(new Runnable() {
                @Override
                public void run()
                {
                    WellaNorClient.startRecord(messageId, messageData);
                }
            });
            mRecorderThread.start();
            // Also, attach the message to the timeout
            if (mTimeoutWheel.timeoutMillis > 0) {
                mTimeoutWheel.pendingMessages.add(mTimeoutWheel.new PendingMessage(mCurrentMessage));
                mTimeoutWheel.scheduleTimeoutCheck();
            }
            return mCurrentMessage;
        }
        return null;
    }
    
    /**
     * Stops the actual recording process, requesting the WellaNor API to stop capturing audio
     * from the microphone and proceed uploading the captured audio to the WellaNor servers.
     *
     * @return  A float representing the duration of the recorded message, or 0 if not recording.
     */
    public float stopRecording()
    {
        if (mIsRecording) {
            // The flag is cleared before the native stop. The duration is written onto the same
            // object startRecording() returned.
            mIsRecording = false;
            // Request the recording to stop, or at least try it.
            float duration = WellaNorClient.stopRecord();
            mCurrentMessage.duration = duration;
            return duration;
        }
        return 0;
    }
    
    /**
     * Attempts to re-upload a failed upload message from the failed messages queue to the
     * WellaNor servers.
     *
     * @param   message  The WellaNorMessage object representing the message you'd like to
     *                  try and retrigger an upload for.
     *
     * @return          A boolean indicating if the WellaNor SDK was able to queue the specified
     *                  message for re-upload. The method returns true if and only if the message
     *                  was in the failed upload messages queue.
     */
    public boolean uploadFailedMessage(final WellaNorMessage message)
    {
        // Only messages in the failed queue can be retried. They are removed from it here.
        boolean messageAvailable = failedOutboundMessageQueue.remove(message);
        if (messageAvailable) {
            String mediaServer = mClient.getMediaServerUrl();
            // The payload is rebuilt, so the retry carries a fresh auth_timestamp, signature and
            // media server.
            final String data = getVoiceMessageData(message.id,
                    message.channel.id, message.data, mediaServer);
            // The message is re-registered and queued before the thread starts, so upload
            // callbacks can find it.
            mWellaNorMessages.put(message.id, message);
            // Before sending data over, add message to queue.
            outboundMessageQueue.add(message);
            mRecorderThread = new Thread(new Runnable() {
                @Override
                public void run()
                {
                    WellaNorClient.uploadFailedMessage(message.id, data);
                }
            });
            mRecorderThread.start();
        }
        return messageAvailable;
    }
}
