/*
 * Holds the single process-wide SDK client. Initialize validates the server URL, sets up native
 * state, hooks Bluetooth SCO audio changes and restores any saved session; Reset undoes these
 * steps in reverse. The current user and token sit behind two separate locks and are mirrored into
 * private SharedPreferences unless the configuration turns persistence off. setSessionToken also
 * stores the token as the factory's userId and rebuilds the factory's api, which getApi returns to
 * every REST call. Each REST operation has a blocking form and an enqueued form that build the
 * same request. The private static notify methods turn numeric event ids and connection callbacks
 * into calls on the recorder, player, protocol manager or current NativeConnection.
 */
package io.wellanor.wellanorSdk;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.URLUtil;

import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.RequestBody;

import io.wellanor.wellanorSdk.WellaNorChannel.WellaNorChannelTrait;
import io.wellanor.wellanorSdk.exceptions.WellaNorApiException;
import io.wellanor.wellanorSdk.exceptions.WellaNorChannelAccessException;
import io.wellanor.wellanorSdk.exceptions.WellaNorChannelException;
import io.wellanor.wellanorSdk.exceptions.WellaNorChannelSubscriptionException;
import io.wellanor.wellanorSdk.exceptions.WellaNorCreateChannelException;
import io.wellanor.wellanorSdk.exceptions.WellaNorCreateDirectChannelException;
import io.wellanor.wellanorSdk.exceptions.WellaNorCreateMessageException;
import io.wellanor.wellanorSdk.exceptions.WellaNorDeleteChannelException;
import io.wellanor.wellanorSdk.exceptions.WellaNorDeleteMessageException;
import io.wellanor.wellanorSdk.exceptions.WellaNorException;
import io.wellanor.wellanorSdk.exceptions.WellaNorJoinChannelException;
import io.wellanor.wellanorSdk.exceptions.WellaNorLoginException;
import io.wellanor.wellanorSdk.exceptions.WellaNorManageChannelAccessException;
import io.wellanor.wellanorSdk.exceptions.WellaNorMessageException;
import io.wellanor.wellanorSdk.exceptions.WellaNorRegistrationException;
import io.wellanor.wellanorSdk.exceptions.WellaNorRemoveChannelUserException;
import io.wellanor.wellanorSdk.exceptions.WellaNorUpdateChannelException;
import io.wellanor.wellanorSdk.exceptions.WellaNorUpdateChannelUserException;
import io.wellanor.wellanorSdk.exceptions.WellaNorUpdateMessageException;
import io.wellanor.wellanorSdk.exceptions.WellaNorUpdateUserException;
import io.wellanor.wellanorSdk.exceptions.WellaNorUserException;
import io.wellanor.wellanorSdk.interfaces.WellaNorChannelEventListener;
import io.wellanor.wellanorSdk.interfaces.WellaNorChannelInvitationCallback;
import io.wellanor.wellanorSdk.interfaces.WellaNorChannelRequestCallback;
import io.wellanor.wellanorSdk.interfaces.WellaNorChannelSubscriptionCallback;
import io.wellanor.wellanorSdk.interfaces.WellaNorChannelUsersEventListener;
import io.wellanor.wellanorSdk.interfaces.WellaNorConnectionListener;
import io.wellanor.wellanorSdk.interfaces.WellaNorCreateCallback;
import io.wellanor.wellanorSdk.interfaces.WellaNorFetchCallback;
import io.wellanor.wellanorSdk.interfaces.WellaNorInvitationCallback;
import io.wellanor.wellanorSdk.interfaces.WellaNorJoinChannelCallback;
import io.wellanor.wellanorSdk.interfaces.WellaNorLoginCallback;
import io.wellanor.wellanorSdk.interfaces.WellaNorLogoutCallback;
import io.wellanor.wellanorSdk.interfaces.WellaNorMessageEventListener;
import io.wellanor.wellanorSdk.interfaces.WellaNorNotificationRegistrationCallback;
import io.wellanor.wellanorSdk.interfaces.WellaNorPasswordResetCallback;
import io.wellanor.wellanorSdk.interfaces.WellaNorRegistrationCallback;
import io.wellanor.wellanorSdk.interfaces.WellaNorRemoveCallback;
import io.wellanor.wellanorSdk.interfaces.WellaNorUpdateCallback;
import io.wellanor.wellanorSdk.interfaces.WellaNorUpdatePermissionsCallback;
import io.wellanor.wellanorSdk.interfaces.WellaNorUserEventListener;
import io.wellanor.wellanorSdk.interfaces.WellaNorVerificationCallback;
import io.wellanor.wellanorSdk.interfaces.WellaNorVerificationRequestCallback;
import io.wellanor.wellanorSdk.interfaces.WellaNorVerifiedRegistrationCallback;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.chromium.base.ContextUtils;

import retrofit.Callback;
import retrofit.Response;
import retrofit.Retrofit;

/**
 * Process-wide entry point. Initialize creates the one instance, getInstance returns it, and Reset
 * tears it down. Each REST operation comes in a blocking form that throws WellaNorException and
 * a callback form whose callback may be null. The instance also owns the event socket, recorder,
 * player, pre-stream switcher and location manager.
 */
public class WellaNorClient {
    /**
     * Both cache keys below are built from this name, so renaming it also renames the keys and
     * leaves sessions saved under the old names unread.
     */
    static final String FILE_PREFERENCES = "WellaNorClient.pref";
    /**
     * Key values are "WellaNorClient.pref.cached_token" and "WellaNorClient.pref.cached_user",
     * stored inside the file named by FILE_PREFERENCES.
     */
    static final String PREFERENCE_CACHED_TOKEN = FILE_PREFERENCES + ".cached_token";
    static final String PREFERENCE_CACHED_USER = FILE_PREFERENCES + ".cached_user";

    /**
     * A second preferences file that holds only the newest message timestamp. clearCachedSession
     * never touches it, so the value survives clearCurrentUser and Reset.
     */
    private static final String PREFS_MESSAGE_CACHE = "io.wellanor.pusher";
    /**
     * Key inside that file; getCachedMessageTimestamp returns 0 while it is absent.
     */
    private static final String PREF_KEY_LAST_MESSAGE = "last_message_received";

    static {
        // The native library may be missing when running under Robolectric
        try {
            // Runs once, when the class is first loaded, so the library is in place before
            // Initialize can call init. On a VM that reports "Dalvik" a missing library rethrows
            // and the class fails to load; elsewhere the error is swallowed, and Initialize and
            // Reset then skip init and release.
            System.loadLibrary("voicelayersdk");
        } catch (UnsatisfiedLinkError e) {
            if (!isRobolectricTest()) {
                throw e;
            }
        }
    }

    /**
     * Null until Initialize succeeds and again after Reset. isInitialized, getInstance and the
     * static notify methods read it without any lock.
     */
    private static WellaNorClient sInstance = null;

    /**
     * Starting value until the first SCO broadcast arrives. Only CONNECTED changes the receiver's
     * behaviour: a disconnect switches the stream back only when it follows a connect.
     */
    private static final int BLUETOOTH_SCO_STATE_INVALID = 1;

    private static final int BLUETOOTH_SCO_STATE_CONNECTED = 2;

    private static final int BLUETOOTH_SCO_STATE_DISCONNECTED = 3;

    /**
     * Always the application context, because the constructor calls getApplicationContext, so
     * holding it for the client's lifetime keeps no Activity alive.
     */
    private Context mContext;

    /**
     * Non-null only while registered. unregisterBluetoothScoStateListener sets it back to null, so
     * a second unregister does nothing.
     */
    private BroadcastReceiver mBluetoothScoStateReceiver;

    /**
     * Written by the receiver as each broadcast arrives, while the stream switch it triggers is
     * posted to the main thread and may run later.
     */
    private int mBluetoothScoState = BLUETOOTH_SCO_STATE_INVALID;

    private WellaNorConfiguration mConfiguration;

    /**
     * Owns the Retrofit api object. Its api field is replaced under mTokenLock by both
     * setSessionToken and setSubDomain.
     */
    private ApiClientFactory mApiRequestManager;

    private ProtocolManager mProtocolManager;

    /**
     * Event socket. Its socketManager serves connect, disconnect and getConnectionState.
     */
    private MediaSocketListener mPusherManager;

    /**
     * On-disk channel cache. getChannels writes to it, and getMessage, updateMessage and the fetch
     * tasks read from it to attach channels to messages.
     */
    private ChannelStorage mCache;

    private SharedPreferences mPreferences;

    private String mSessionToken;

    /**
     * Guards mSessionToken together with the factory's api reference, so a reader never sees a
     * token paired with an api built for a different token or subdomain.
     */
    private final Object mTokenLock = new Object();

    private WellaNorUser mCurrentUser;

    /**
     * Guards mCurrentUser in getCurrentUser and setCurrentUser. isUserSessionActive reads the
     * field directly without it.
     */
    private final Object mUserLock = new Object();

    private WellaNorMessageRecorder mRecorderManager;

    private WellaNorMessagePlayer mPlaybackManager;

    /**
     * Pre-stream connection switcher. The constructor also registers it as a ProtocolManager
     * listener, so protocol changes reach it.
     */
    private ConnectionSwitcher mOptimisticReceiverManager;

    private WellaNorLocationManager mLocationManager;

    /**
     * Only the first call has an effect. While an instance exists, later calls return at once and
     * ignore their configuration, even a different server URL, until Reset clears it.
     */
    public static void Initialize(Context applicationContext, WellaNorConfiguration config) throws MalformedURLException {
        if (sInstance == null) {
            // Checked before any native or Android setup, so an invalid URL throws with sInstance
            // still null and the app can call Initialize again.
            if (!URLUtil.isValidUrl(config.getServerUrl())) {
                throw new MalformedURLException();
            }
            Context appContext = applicationContext.getApplicationContext();

            ContextUtils.a(appContext);
            ContextUtils.b();
            
            // Skipped off Dalvik so that JVM-based tests run without the native library. The
            // package name, cache directory, server URL and app credentials are passed to the
            // native layer once.
            if (!isRobolectricTest()) {
                init(
                        appContext.getPackageName(),
                        applicationContext.getCacheDir().getAbsolutePath(),
                        config.getServerUrl(),
                        config.appId,
                        config.appKey,
                        config.appSecret
                );
            }

            // The instance is assigned before the receiver is registered and the session restored.
            // restoreCachedSession calls connect, and runOnMainThread and the notify methods look
            // the client up through sInstance.
            sInstance = new WellaNorClient(appContext, config);
            sInstance.registerBluetoothScoStateListener();
            sInstance.restoreCachedSession();
        }
    }

    /**
     * Returns true only when a session is active, the push carries both "event" and "data", and
     * parsing yields an event. Before Initialize it returns false without throwing, because
     * isUserSessionActive checks isInitialized first. A false result tells the app the message was
     * not consumed here.
     */
    public static boolean NotifyReceivedRemoteMessage(RemoteMessage message) {
        if (isUserSessionActive() && isWellaNorMessage(message)) {
            WellaNorEvent event = WellaNorEvent.parseWithEventName(message.getData().get("event"), message.getData().get("data"));

            if (event != null) {
                // EventManager is a separate singleton holding the listeners set through
                // setChannelEventListener and its siblings, so those listeners receive
                // push-delivered events as well as socket events.
                EventManager.getInstance().processEvent(event);
                return true;
            }
        }

        return false;
    }

    /**
     * Safe to call with no instance; only release then runs. The cached session is cleared first
     * so the next Initialize does not restore it, and disconnect runs last after the location
     * updates stop.
     */
    public static void Reset() {
        if (sInstance != null) {
            sInstance.clearCachedSession();
            sInstance.unregisterBluetoothScoStateListener();
            sInstance.mLocationManager.stopLocationUpdates();
            sInstance.disconnect();
        }

        // Runs even when no instance existed, as long as the VM reports Dalvik.
        if (!isRobolectricTest()) {
            release();
        }

        // From here getInstance throws until Initialize runs again.
        sInstance = null;
    }

    /**
     * Returns true for any VM whose name is not exactly "Dalvik", including a missing property.
     */
    private static boolean isRobolectricTest() {
        String vmName = System.getProperty("java.vm.name");
        return !"Dalvik".equals(vmName);
    }

    /**
     * Package-private; Initialize is the normal path. Every collaborator receives this instance
     * before sInstance is assigned, so a getInstance call made during construction would throw.
     */
    WellaNorClient(Context applicationContext, WellaNorConfiguration config) {
        mContext = applicationContext.getApplicationContext();
        // MODE_PRIVATE keeps the cached user and token readable only by this app.
        mPreferences = mContext.getSharedPreferences(FILE_PREFERENCES, Context.MODE_PRIVATE);
        mConfiguration = config;
        mCache = new ChannelStorage(mContext);
        mApiRequestManager = new ApiClientFactory(mConfiguration);
        mPusherManager = new MediaSocketListener(this);
        mRecorderManager = new WellaNorMessageRecorder(this);
        mPlaybackManager = new WellaNorMessagePlayer(this);
        mOptimisticReceiverManager = new ConnectionSwitcher(this);
        mLocationManager = new WellaNorLocationManager(this);
        // Created last so the switcher it registers already exists.
        mProtocolManager = new ProtocolManager(this);
        // The contains check keeps the switcher in the list once, so notifyQuicIsAvailable reports
        // each protocol change to it a single time.
        if (!mProtocolManager.listeners.contains(mOptimisticReceiverManager)) {
            mProtocolManager.listeners.add(mOptimisticReceiverManager);
        }
    }

    /**
     * Returns silently, leaving no receiver, on platforms older than Ice Cream Sandwich, on
     * devices without a Bluetooth adapter, or when either the BLUETOOTH or MODIFY_AUDIO_SETTINGS
     * permission is missing. In those cases audio stays on its current stream.
     */
    private void registerBluetoothScoStateListener() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            return;
        }

        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) {
            return;
        }

        // Both permissions must be granted; one missing is enough to skip registration.
        int bluetoothPermissionResult = mContext.checkCallingOrSelfPermission(android.Manifest.permission.BLUETOOTH);
        int modifyAudioSettingsPermissionResult = mContext.checkCallingOrSelfPermission(android.Manifest.permission.MODIFY_AUDIO_SETTINGS);

        if (bluetoothPermissionResult != PackageManager.PERMISSION_GRANTED || modifyAudioSettingsPermissionResult != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        IntentFilter filter = new IntentFilter(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED);

        mBluetoothScoStateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Only the connected and disconnected states are handled; any other value, such as
                // connecting, changes neither the stream nor mBluetoothScoState.
                int scoAudioState = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, 0);

                if (scoAudioState == AudioManager.SCO_AUDIO_STATE_CONNECTED) {
                    // The switch is posted through runOnMainThread, so it is dropped when no user
                    // session is active, while mBluetoothScoState is still updated.
                    WellaNorClient.runOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            // Voice-call stream while SCO is up; the native recorder is reset
                            // right after each switch.
                            WellaNorClient.setAudioPlaybackStream(AudioManager.STREAM_VOICE_CALL);
                            WellaNorClient.resetRecorder();
                        }
                    });
                    mBluetoothScoState = BLUETOOTH_SCO_STATE_CONNECTED;
                } else if (scoAudioState == AudioManager.SCO_AUDIO_STATE_DISCONNECTED) {
                    // Switches back to music only after an earlier connect. When the state is
                    // still INVALID or already DISCONNECTED, a disconnect broadcast only records
                    // the state and leaves the playback stream alone.
                    if (mBluetoothScoState == BLUETOOTH_SCO_STATE_CONNECTED) {
                        WellaNorClient.runOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                WellaNorClient.setAudioPlaybackStream(AudioManager.STREAM_MUSIC);
                                WellaNorClient.resetRecorder();
                            }
                        });
                    }
                    mBluetoothScoState = BLUETOOTH_SCO_STATE_DISCONNECTED;
                }
            }
        };

        mContext.registerReceiver(mBluetoothScoStateReceiver, filter);
    }

    /**
     * Called by Reset. Does nothing when registration was skipped or already undone.
     */
    private void unregisterBluetoothScoStateListener() {
        if (mBluetoothScoStateReceiver != null) {
            mContext.unregisterReceiver(mBluetoothScoStateReceiver);
            mBluetoothScoStateReceiver = null;
        }
    }

    /**
     * Converts the server timestamp string to milliseconds and hands it to the numeric overload.
     */
    void cacheMessageTimestamp(WellaNorMessage message) {
        cacheMessageTimestamp(DateUtil.parseTimestamp(message.createdAt));
    }

    /**
     * Stores the value only if it is newer than the stored one, so the value never moves
     * backwards. For example, with 1000 stored, 900 is ignored and 1200 replaces it. apply writes
     * to disk in the background.
     */
    void cacheMessageTimestamp(long messageTime) {
        if (messageTime > getCachedMessageTimestamp()) {
            mContext.getSharedPreferences(PREFS_MESSAGE_CACHE, Context.MODE_PRIVATE).edit().putLong(PREF_KEY_LAST_MESSAGE, messageTime).apply();
        }
    }

    /**
     * Re-saves the session with the existing token, so a refreshed user survives the next
     * Initialize.
     */
    private void updateCurrentUser(WellaNorUser user) {
        setCurrentUser(user);
        cacheSession(user, getSessionToken());
    }

    /**
     * Counts a network that is still connecting as available. With no active network it returns
     * false.
     */
    static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
    }

    /**
     * Returns 0 when nothing has been cached, which as a getMessagesSince argument asks for
     * everything from the epoch.
     */
    long getCachedMessageTimestamp() {
        return mContext.getSharedPreferences(PREFS_MESSAGE_CACHE, Context.MODE_PRIVATE).getLong(PREF_KEY_LAST_MESSAGE, 0);
    }

    /**
     * Restores only when both the user JSON and the token are present; one without the other
     * restores nothing. The token is not checked with the server here: connect runs straight away.
     * initUserSession is bypassed, so the cache is not rewritten.
     */
    private void restoreCachedSession() {
        if (!mConfiguration.noPersistentSession) {
            String userJson = mPreferences.getString(PREFERENCE_CACHED_USER, null);
            String token = mPreferences.getString(PREFERENCE_CACHED_TOKEN, null);

            if (userJson != null && token != null) {
                // Parsed with the same Gson mapping that cacheSession used to write it.
                setCurrentUser(new Gson().fromJson(userJson, WellaNorUser.class));
                setSessionToken(token);
                connect();
            }
        }
    }

    /**
     * Writes nothing when persistence is off, so the session then lasts only until Reset or
     * process death.
     */
    private void cacheSession(WellaNorUser user, String token) {
        if (!mConfiguration.noPersistentSession) {
            mPreferences.edit()
                    .putString(PREFERENCE_CACHED_USER, new Gson().toJson(user))
                    .putString(PREFERENCE_CACHED_TOKEN, token)
                    .apply();
        }
    }

    /**
     * Runs whatever noPersistentSession says, so it also removes entries saved before persistence
     * was switched off.
     */
    private void clearCachedSession() {
        mPreferences.edit()
                .remove(PREFERENCE_CACHED_USER)
                .remove(PREFERENCE_CACHED_TOKEN)
                .apply();
    }

    /**
     * Returns the factory itself, not its current api, and reads it without mTokenLock.
     */
    ApiClientFactory getRequestManager() {
        return mApiRequestManager;
    }

    /**
     * Called once from Initialize, on Dalvik only, and paired with release in Reset.
     */
    private static native void init(
            String packageName,
            String cacheDirPath,
            String chatServerUrl,
            String appId,
            String appKey,
            String appSecret
    );

    /**
     * Reached through setNativeQuicSupportEnabled, which holds back enableNativeQuicSupport when
     * no QUIC URL is configured.
     */
    static native void disableNativeQuicSupport();

    static native void enableNativeQuicSupport(String quicServerUrl);

    static native void connectNativeOptimisticReceiver();

    static native void disconnectNativeOptimisticReceiver();

    static native void startRecord(String messageId, String authToken);

    static native float stopRecord();

    static native void cancelUpload(String messageId);

    /**
     * Called from the SCO receiver with STREAM_VOICE_CALL while SCO is connected and with
     * STREAM_MUSIC after it disconnects.
     */
    static native void setAudioPlaybackStream(int stream);

    /**
     * Called right after every stream change made by the SCO receiver.
     */
    static native void resetRecorder();

    static native void startPlay(String messageId, String authToken);

    static native void stopPlay();

    static native void pausePlay();

    static native void resumePlay();

    static native void startPingingQuicServer();

    static native void stopPingingQuicServer();

    static native void sendOptimisticReceiverCommand(String commandJson);

    static native void setMaximumUploadAttempts(int count);

    static native void setMaximumDownloadAttempts(int count);

    static native boolean isUploadingMessage(String messageId);

    static native void uploadFailedMessage(String messageId, String authToken);

    static native void discardFailedMessage(String messageId);

    static native void didReceiveOptimisticMessageData(String messageId, byte[] audioData, int sequenceNumber);

    static native void didStartReceivingOptimisticMessageData(String messageId);

    static native void didFinishReceivingOptimisticMessageData(String messageId);

    /**
     * Called from Reset after disconnect, and skipped off Dalvik like init.
     */
    private static native void release();

    @SuppressWarnings("unused")
    private static String signJwt() {
        // Uses getInstance directly, unlike the notify methods that first check isInitialized, so
        // this throws RuntimeException when no client exists.
        return getInstance().getRequestManager().createRawUserToken();
    }

    @SuppressWarnings("unused")
    private static void notifyRecorderEvent(final String param, final int eventId) {
        // Returns when no client exists; the event is then lost.
        if (!isInitialized()) return;

        // runOnMainThread drops the task when no user session is active, so recorder events after
        // logout are discarded.
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                // The client is looked up when the task runs on the main thread, not when it was
                // posted.
                WellaNorClient instance = WellaNorClient.getInstance();

                // Id 1 means started and 2 means finished; every other id is reported as a failure
                // with the id passed on as its code. For example, eventId 5 leads to
                // onRecordingFailed(5). param is not used here.
                switch (eventId) {
                    case 1:
                        instance.getMessageRecorder().onRecordingStarted();
                        break;

                    case 2:
                        instance.getMessageRecorder().onRecordingFinished();
                        break;

                    default:
                        instance.getMessageRecorder().onRecordingFailed(eventId);
                        break;
                }
            }
        });
    }

    @SuppressWarnings("unused")
    private static void notifyUploadEvent(final String param, final int eventId) {
        if (!isInitialized()) return;

        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                WellaNorClient instance = WellaNorClient.getInstance();

                // Id 1 means started, 2 connected and 3 finished; any other id is passed with
                // param to onUploadFailed. For example, eventId 7 leads to onUploadFailed(param,
                // 7).
                switch (eventId) {
                    case 1:
                        instance.getMessageRecorder().onUploadStarted(param);
                        break;

                    case 2:
                        instance.getMessageRecorder().onUploadConnected(param);
                        break;

                    case 3:
                        instance.getMessageRecorder().onUploadFinished(param);
                        break;

                    default:
                        instance.getMessageRecorder().onUploadFailed(param, eventId);
                        break;
                }
            }
        });
    }

    private static void notifyPlayerEvent(String param, int eventId) {
        if (!isInitialized()) return;

        // Copied into final locals because the anonymous Runnable can only capture final variables
        // in older Java, and these parameters are not declared final.
        final int playerEvent = eventId;
        final String playerParam = param;

        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                WellaNorClient instance = getInstance();
                WellaNorMessagePlayer player = instance.getMessagePlayer();

                // Ids 1 through 9 map to the player callbacks in order; anything else, including 0
                // or negatives, goes to onPlaybackFailed with the raw id.
                switch (playerEvent) {
                    case 1:
                        player.onPlaybackStarted(playerParam);
                        break;

                    case 2:
                        player.onPlaybackFinished(playerParam);
                        break;

                    case 3:
                        player.onPlaybackPaused(playerParam);
                        break;

                    case 4:
                        player.onPlaybackResumed(playerParam);
                        break;

                    case 5:
                        player.onPlaybackInterrupted(playerParam);
                        break;

                    case 6:
                        player.onPlaybackInterruptionEnded(playerParam);
                        break;

                    case 7:
                        player.onDownloadRequested(playerParam);
                        break;

                    case 8:
                        player.onDownloadStarted(playerParam);
                        break;

                    case 9:
                        player.onDownloadFinished(playerParam);
                        break;

                    default:
                        player.onPlaybackFailed(playerParam, playerEvent);
                        break;
                }
            }
        });
    }

    private static void notifyPlayerState(String param) {}

    private static void notifyOptimisticReceiverDidBeginConnecting() {
        // None of these connection callbacks checks isInitialized, so they throw RuntimeException
        // through getInstance when no client exists.
        WellaNorClient client = WellaNorClient.getInstance();

        ReceiverConnectionBase connection = client.getOptimisticReceiver().currentConnection;

        // Only a native connection is driven by these callbacks. With no current connection, or
        // one of another type, the call does nothing.
        if (connection == null || !(connection instanceof NativeConnection)) {
            return;
        }

        NativeConnection nativeConnection = (NativeConnection)connection;

        // The state is set before notifyStateChanged so listeners read CONNECTING.
        nativeConnection.stateManager.setState(WellaNorConnectionState.CONNECTING);
        nativeConnection.notifyStateChanged();
        // Counts attempts since the last success; notifyOptimisticReceiverDidConnect sets it back
        // to 0. Two failed attempts followed by a new one give 3, and a successful connect then
        // gives 0.
        nativeConnection.retryCount++;
        nativeConnection.shouldReconnect = false;
    }

    private static void notifyOptimisticReceiverDidBeginDisconnecting() {
        WellaNorClient client = WellaNorClient.getInstance();

        ReceiverConnectionBase connection = client.getOptimisticReceiver().currentConnection;

        if (connection == null || !(connection instanceof NativeConnection)) {
            return;
        }

        NativeConnection nativeConnection = (NativeConnection)connection;

        nativeConnection.stateManager.setState(WellaNorConnectionState.DISCONNECTING);
        nativeConnection.notifyStateChanged();
        // The network monitor is stopped as teardown begins, so its ping task is not left running.
        nativeConnection.networkMonitor.stop();
    }

    private static void notifyOptimisticReceiverDidConnect() {
        WellaNorClient client = WellaNorClient.getInstance();

        ReceiverConnectionBase connection = client.getOptimisticReceiver().currentConnection;

        if (connection == null || !(connection instanceof NativeConnection)) {
            return;
        }

        NativeConnection nativeConnection = (NativeConnection)connection;

        // State first, then listeners, so they observe CONNECTED.
        nativeConnection.stateManager.setState(WellaNorConnectionState.CONNECTED);
        nativeConnection.notifyStateChanged();
        // The first ping is scheduled 9000 ms (9 s) after connecting. A pong clears pingPending
        // in notifyOptimisticReceiverDidReceiveMessage.
        nativeConnection.networkMonitor.handler.postDelayed(nativeConnection.networkMonitor.pingTask, 9000L);
        // Resets the attempt counter that notifyOptimisticReceiverDidBeginConnecting increments.
        nativeConnection.retryCount = 0;
    }

    private static void notifyOptimisticReceiverDidDisconnect(int code) {
        WellaNorClient client = WellaNorClient.getInstance();

        ReceiverConnectionBase connection = client.getOptimisticReceiver().currentConnection;

        if (connection == null || !(connection instanceof NativeConnection)) {
            return;
        }

        NativeConnection nativeConnection = (NativeConnection)connection;
        // The native close code is passed on unchanged; handleClose decides what follows.
        nativeConnection.handleClose(code);
    }

    private static void notifyOptimisticReceiverDidReceiveMessage(String message) {
        WellaNorClient client = WellaNorClient.getInstance();

        ReceiverConnectionBase connection = client.getOptimisticReceiver().currentConnection;

        if (connection == null || !(connection instanceof NativeConnection)) {
            return;
        }

        NativeConnection nativeConnection = (NativeConnection)connection;

        // Pong replies only reset the ping state and are not passed on as events
        WellaNorEvent event = WellaNorEvent.parseOptionalData(message);
        // The event is parsed only to test for a pong, case-insensitively. Any other message,
        // including one that fails to parse, is passed on as the raw string.
        boolean pingMessage = event != null && "pong".equalsIgnoreCase(event.eventName);

        if (pingMessage) {
            nativeConnection.networkMonitor.pingPending = false;
        } else {
            nativeConnection.handleEvent(message);
        }
    }

    private static void notifyOptimisticReceiverDidReceiveData(byte[] data) {
        WellaNorClient client = WellaNorClient.getInstance();

        ReceiverConnectionBase connection = client.getOptimisticReceiver().currentConnection;

        if (connection == null || !(connection instanceof NativeConnection)) {
            return;
        }

        NativeConnection nativeConnection = (NativeConnection)connection;
        // Binary frames carry audio and go straight to the connection without parsing.
        nativeConnection.handleAudioData(data);
    }

    /**
     * Acts only on a change: repeated availability reports while already on QUIC neither enable
     * native support again nor notify listeners.
     */
    private static void notifyQuicIsAvailable() {
        if (!isInitialized()) {
            return;
        }

        WellaNorClient client = WellaNorClient.getInstance();
        ProtocolManager protocolManager = client.getProtocolManager();

        if (protocolManager.protocolState != ProtocolState.QUIC) {
            protocolManager.protocolState = ProtocolState.QUIC;
            // Native support is enabled before listeners run. It stays disabled when no QUIC URL
            // is configured, yet protocolState still becomes QUIC.
            protocolManager.client.setNativeQuicSupportEnabled(true);

            for (ProtocolManager.ProtocolListener listener : protocolManager.listeners) {
                listener.onProtocolStateChanged(protocolManager.protocolState);
            }
        }
    }

    private static void notifyQuicIsUnavailable() {
        if (!isInitialized()) {
            return;
        }

        WellaNorClient client = WellaNorClient.getInstance();
        ProtocolManager protocolManager = client.getProtocolManager();

        // No change check here; fallbackToTcp is called on every report.
        protocolManager.fallbackToTcp();
    }

    public static boolean isInitialized() {
        return sInstance != null;
    }

    /**
     * Throws an unchecked RuntimeException rather than returning null, so callers need no null
     * check but must run after Initialize.
     */
    public static WellaNorClient getInstance() {
        if (sInstance == null) {
            throw new RuntimeException("WellaNorClient must be initialized before use by calling WellaNorClient.Initialize.");
        } else {
            return sInstance;
        }
    }

    /**
     * Reads mCurrentUser without mUserLock. It gates runOnMainThread, runOnMainThreadWithDelay and
     * NotifyReceivedRemoteMessage.
     */
    public static boolean isUserSessionActive() {
        return isInitialized() && sInstance.mCurrentUser != null;
    }

    public WellaNorConfiguration getConfiguration() {
        return mConfiguration;
    }

    /**
     * Checks that the keys exist; their values may still be null, which parseWithEventName then
     * receives.
     */
    public static boolean isWellaNorMessage(RemoteMessage message) {
        Map<String, String> data = message.getData();
        return data != null && data.containsKey("event") && data.containsKey("data");
    }

    /**
     * Drops the action when no session is active. A new Handler is created each call and not
     * returned, so the caller cannot cancel the post later.
     */
    static void runOnMainThreadWithDelay(Runnable action, long delayMs) {
        if (isUserSessionActive()) {
            new Handler(getInstance().mContext.getMainLooper()).postDelayed(action, delayMs);
        }
    }

    MediaSocketListener getMessagePusher() {
        return mPusherManager;
    }

    private ChannelStorage getCache() {
        return mCache;
    }

    /**
     * Reading under mTokenLock pairs with the swap in setSessionToken and setSubDomain. A caller
     * holding the returned api keeps it even after the token changes.
     */
    private WellaNorApi getApi() {
        synchronized (mTokenLock) {
            return mApiRequestManager.api;
        }
    }

    Context getContext() {
        return mContext;
    }

    public WellaNorMessageRecorder getMessageRecorder() {
        return mRecorderManager;
    }

    public WellaNorMessagePlayer getMessagePlayer() {
        return mPlaybackManager;
    }

    ConnectionSwitcher getOptimisticReceiver() {
        return mOptimisticReceiverManager;
    }

    public WellaNorLocationManager getLocationManager() {
        return mLocationManager;
    }

    ProtocolManager getProtocolManager() {
        return mProtocolManager;
    }

    String getQuicMediaServerUrl() {
        return mConfiguration.getQuicServerUrl();
    }

    String getMediaServerUrl() {
        return mConfiguration.getServerUrl();
    }

    /**
     * Disabling always reaches the native layer. Enabling is skipped when the QUIC URL is null or
     * empty, which TextUtils.isEmpty treats alike, leaving the native state as it was.
     */
    void setNativeQuicSupportEnabled(boolean enabled) {
        if (!enabled) {
            disableNativeQuicSupport();
        } else if (!TextUtils.isEmpty(mConfiguration.getQuicServerUrl())) {
            enableNativeQuicSupport(mConfiguration.getQuicServerUrl());
        }
    }

    /**
     * Each setter replaces the single listener stored on EventManager; there is no list, and
     * passing null stores null.
     */
    public void setChannelEventListener(WellaNorChannelEventListener listener) {
        EventManager.getInstance().channelListener = listener;
    }

    public void setChannelUserEventListener(WellaNorChannelUsersEventListener listener) {
        EventManager.getInstance().channelUsersListener = listener;
    }

    public void setMessageEventListener(WellaNorMessageEventListener listener) {
        EventManager.getInstance().messageListener = listener;
    }

    public void setUserEventListener(WellaNorUserEventListener listener) {
        EventManager.getInstance().userListener = listener;
    }

    /**
     * The connection listener lives on the event socket listener, not on EventManager.
     */
    public void setConnectionListener(WellaNorConnectionListener listener) {
        mPusherManager.connectionListener = listener;
    }

    /**
     * Always posts, even from the main thread, so the action runs on a later loop pass, never
     * inline. It is dropped when no session is active.
     */
    static void runOnMainThread(Runnable action) {
        if (isUserSessionActive()) {
            new Handler(getInstance().mContext.getMainLooper()).post(action);
        }
    }

    /**
     * Rebuilds the api with the same alternate-or-default choice as setSessionToken, so the
     * existing token carries over to the new subdomain.
     */
    public void setSubDomain(String subdomain) {
        synchronized (mTokenLock) {
            mApiRequestManager.configuration.subdomain = subdomain;
            mApiRequestManager.api = mApiRequestManager.useAlternateApi ? mApiRequestManager.buildAlternateApi() : mApiRequestManager.buildDefaultApi();
        }
    }

    public String getSessionToken() {
        synchronized (mTokenLock) {
            return mSessionToken;
        }
    }

    /**
     * No-op when the flag already matches. It changes the configuration object passed to
     * Initialize, and takes effect at once by starting or stopping the switcher.
     */
    public void setAudioPreStreamEnabled(boolean enabled) {
        if (mConfiguration.isAudioPreStreamEnabled == enabled) {
            return;
        }

        mConfiguration.isAudioPreStreamEnabled = enabled;

        if (mConfiguration.isAudioPreStreamEnabled) {
            mOptimisticReceiverManager.selectConnection();
        } else {
            mOptimisticReceiverManager.stop();
        }
    }

    /**
     * Does nothing when no pre-stream connection exists, so a filter set before connecting is not
     * kept. Each call replaces the previous channel set and mode.
     */
    public void setAudioPreStreamChannelFilter(WellaNorPreStreamFilter filter, List<WellaNorChannel> channels) {
        ConnectionSwitcher manager = mOptimisticReceiverManager;

        if (manager.currentConnection == null) {
            return;
        }

        ReceiverConnectionBase connection = manager.currentConnection;
        // Always turns filtering on; this method has no way to turn it off.
        connection.filterEnabled = true;
        connection.filterMode = filter;
        connection.filterChannels.clear();

        for (WellaNorChannel channel : channels) {
            connection.filterChannels.add(channel.id);
        }

        // Sent only while CONNECTED; otherwise the filter remains on the connection object only.
        if (connection.getConnectionState() == WellaNorConnectionState.CONNECTED) {
            connection.sendFilter();
        }
    }

    /**
     * Also used with null by clearCurrentUser, which rebuilds the api without a token. The token
     * is copied into the factory's userId as well.
     */
    private void setSessionToken(String token) {
        synchronized (mTokenLock) {
            mSessionToken = token;
            mApiRequestManager.userId = token;
            mApiRequestManager.api = mApiRequestManager.useAlternateApi ? mApiRequestManager.buildAlternateApi() : mApiRequestManager.buildDefaultApi();
        }
    }

    public WellaNorUser getCurrentUser() {
        synchronized (mUserLock) {
            return mCurrentUser;
        }
    }

    private void setCurrentUser(WellaNorUser user) {
        synchronized (mUserLock) {
            mCurrentUser = user;
        }
    }

    /**
     * Reports the event socket only, not the pre-stream connection.
     */
    public WellaNorConnectionState getConnectionState() {
        return mPusherManager.socketManager.getState();
    }

    /**
     * Clears first, which disconnects and wipes the cached session, then applies a non-empty
     * subdomain and starts the new session. A null or empty subdomain keeps the current one.
     */
    public void configureUserSession(WellaNorUser user, String token, String subdomain) {
        clearCurrentUser();

        if (!TextUtils.isEmpty(subdomain)) {
            setSubDomain(subdomain);
        }

        initUserSession(user, token);
    }

    /**
     * Purely local: the server is not told. The order stops location updates, then nulls the user
     * and token, then removes the cache, then disconnects.
     */
    public void clearCurrentUser() {
        mLocationManager.stopLocationUpdates();

        setCurrentUser(null);
        setSessionToken(null);
        clearCachedSession();
        disconnect();
    }

    /**
     * Resumes the event socket every time; the pre-stream switcher is started only when enabled in
     * the configuration.
     */
    public void connect() {
        mPusherManager.socketManager.resume();

        if (mConfiguration.isAudioPreStreamEnabled) {
            mOptimisticReceiverManager.selectConnection();
        }
    }

    /**
     * Stops audio first so no recording or playback outlives the connections, then the pre-stream,
     * then the socket, then the protocol manager's network receiver and QUIC pings.
     */
    public void disconnect() {
        Log.d("WellaNor Debug", "Disconnecting...");

        // Stop our pending audio jobs
        mPlaybackManager.stop();
        mRecorderManager.stopRecording();

        // Disconnect from audio pre stream service
        mOptimisticReceiverManager.stop();


        // Disconnect from the main socket
        mPusherManager.socketManager.disconnect();

        // Unregister the network state receiver
        WellaNorDeviceStateReceiver deviceStateReceiver = mProtocolManager.deviceStateReceiver;
        // Goes through the protocol manager's client to reach the context used to unregister the
        // receiver.
        Context context = mProtocolManager.client.getContext();
        try {
            context.unregisterReceiver(deviceStateReceiver);
        } catch (IllegalArgumentException ignored) {
            // The receiver was not registered
        }

        // Stop sending quic pings
        stopPingingQuicServer();
    }

    static String generateUniqueMessageId() {
        // A random UUID in 36-character lowercase form, generated on the device for outgoing text
        // messages.
        return UUID.randomUUID().toString().toLowerCase();
    }

    /**
     * Builds the outgoing text message with a new local id. createdAt and updatedAt are equal, in
     * the server's UTC timestamp form.
     */
    private static WellaNorMessage prepareTextMessage(WellaNorUser user, WellaNorChannel channel, String text, Map<String, Object> data) {
        WellaNorMessage message = new WellaNorMessage();

        message.id = generateUniqueMessageId();
        message.channelId = channel.id;
        message.type = "text";
        // Text messages carry a duration of 0.
        message.duration = 0;
        message.user = user;
        message.createdAt = DateUtil.formatTimestamp(System.currentTimeMillis());
        message.updatedAt = message.createdAt;

        // Extra data is copied before "text" is written, so a "text" key in it is overwritten. For
        // example, data {text: "a", mood: "x"} with text "b" gives {text: "b", mood: "x"}.
        if (data != null)
            message.data.putAll(data);

        message.data.put("text", text);

        return message;
    }

    /**
     * All callback forms share one rule: the callback may be null. A non-success HTTP status gives
     * a typed exception built from the response, and a transport failure gives WellaNorException
     * wrapping the Throwable. Blocking forms run on the calling thread and must not be called on
     * the main thread.
     */
    public void getChannels(int page, int pageSize, final WellaNorFetchCallback<PaginatedResponse<List<WellaNorChannel>>> callback) {
        // Page and size go to the server unchanged.
        getApi().getChannels(page, pageSize).enqueue(new Callback<List<WellaNorChannel>>() {
            @Override
            public void onResponse(Response<List<WellaNorChannel>> response, Retrofit retrofit) {
                if (response.isSuccess()) {
                    // Successful pages are written to the channel cache by ChannelCacheTask in the
                    // background. The callback fires without waiting, so a cache read made
                    // straight from it may not see these channels yet.
                    new ChannelCacheTask(mCache, response.body()).execute();

                    if (callback != null)
                        callback.onFetchComplete(new PaginatedResponse<>(response), null);
                } else if (callback != null) {
                    callback.onFetchComplete(null, new WellaNorApiException(response));
                }
            }

            @Override
            public void onFailure(Throwable t) {
                if (callback != null)
                    callback.onFetchComplete(null, new WellaNorException(t));
            }
        });
    }

    /**
     * The blocking form writes the cache inline before returning, unlike the callback form.
     */
    public PaginatedResponse<List<WellaNorChannel>> getChannels(int page, int pageSize) throws WellaNorException {
        try {
            Response<List<WellaNorChannel>> response = getApi().getChannels(page, pageSize).execute();

            if (response.isSuccess()) {
                // Here the cache write runs on the calling thread. If it throws IOException, that
                // surfaces as WellaNorException even though the request succeeded.
                mCache.saveChannels(response.body());
                return new PaginatedResponse<>(response);
            } else {
                throw new WellaNorApiException(response);
            }
        } catch (IOException e) {
            throw new WellaNorException(e);
        }
    }

    /**
     * Public channels are not written to the channel cache, unlike getChannels.
     */
    public void getPublicChannels(int page, int pageSize, final WellaNorFetchCallback<PaginatedResponse<List<WellaNorChannel>>> callback) {
        getApi().getPublicChannels(page, pageSize).enqueue(new Callback<List<WellaNorChannel>>() {
            @Override
            public void onResponse(Response<List<WellaNorChannel>> response, Retrofit retrofit) {
                if (response.isSuccess()) {
                    if (callback != null)
                        callback.onFetchComplete(new PaginatedResponse<>(response), null);
                } else if (callback != null) {
                    callback.onFetchComplete(null, new WellaNorApiException(response));
                }
            }

            @Override
            public void onFailure(Throwable t) {
                if (callback != null)
                    callback.onFetchComplete(null, new WellaNorException(t));
            }
        });
    }

    public PaginatedResponse<List<WellaNorChannel>> getPublicChannels(int page, int pageSize) throws WellaNorException {
        try {
            Response<List<WellaNorChannel>> response = getApi().getPublicChannels(page, pageSize).execute();

            if (response.isSuccess()) {
                return new PaginatedResponse<>(response);
            } else {
                throw new WellaNorApiException(response);
            }
        } catch (IOException e) {
            throw new WellaNorException(e);
        }
    }

    /**
     * Needs no parameters; the api object carries whatever app and token context it was built
     * with.
     */
    public void getAppDetails(final WellaNorFetchCallback<WellaNorAppDetails> callback) {
        getApi().getAppDetails().enqueue(new Callback<WellaNorAppDetails>() {
            @Override
            public void onResponse(Response<WellaNorAppDetails> response, Retrofit retrofit) {
                if (response.isSuccess()) {
                    if (callback != null)
                        callback.onFetchComplete(response.body(), null);
                } else if (callback != null) {
                    callback.onFetchComplete(null, new WellaNorApiException(response));
                }
            }

            @Override
            public void onFailure(Throwable t) {
                if (callback != null)
                    callback.onFetchComplete(null, new WellaNorException(t));
            }
        });
    }

    public WellaNorAppDetails getAppDetails() throws WellaNorException {
        try {
            Response<WellaNorAppDetails> response = getApi().getAppDetails().execute();

            if (response.isSuccess()) {
                return response.body();
            } else {
                throw new WellaNorApiException(response);
            }
        } catch (IOException e) {
            throw new WellaNorException(e);
        }
    }

    /**
     * Non-success statuses become WellaNorChannelException here, not WellaNorApiException.
     */
    public void getRequestedChannels(int page, int pageSize, final WellaNorFetchCallback<PaginatedResponse<List<WellaNorChannel>>> callback) {
        getApi().getRequestedChannels(page, pageSize).enqueue(new Callback<List<WellaNorChannel>>() {
            @Override
            public void onResponse(Response<List<WellaNorChannel>> response, Retrofit retrofit) {
                if (response.isSuccess()) {

                    if (callback != null)
                        callback.onFetchComplete(new PaginatedResponse<>(response), null);
                } else if (callback != null) {
                    callback.onFetchComplete(null, new WellaNorChannelException(response));
                }
            }

            @Override
            public void onFailure(Throwable t) {
                if (callback != null)
                    callback.onFetchComplete(null, new WellaNorException(t));
            }
        });
    }

    /**
     * Same error mapping as the callback form: WellaNorChannelException for a non-success status.
     */
    public PaginatedResponse<List<WellaNorChannel>> getRequestedChannels(int page, int pageSize) throws WellaNorException {
        try {
            Response<List<WellaNorChannel>> response = getApi().getRequestedChannels(page, pageSize).execute();

            if (response.isSuccess()) {
                return new PaginatedResponse<>(response);
            } else {
                throw new WellaNorChannelException(response);
            }
        } catch (IOException e) {
            throw new WellaNorException(e);
        }
    }

    /**
     * Also maps non-success statuses to WellaNorChannelException.
     */
    public void getInvitedChannels(int page, int pageSize, final WellaNorFetchCallback<PaginatedResponse<List<WellaNorChannel>>> callback) {
        getApi().getInvitedChannels(page, pageSize).enqueue(new Callback<List<WellaNorChannel>>() {
            @Override
            public void onResponse(Response<List<WellaNorChannel>> response, Retrofit retrofit) {
                if (response.isSuccess()) {
                    if (callback != null)
                        callback.onFetchComplete(new PaginatedResponse<>(response), null);
                } else if (callback != null) {
                    callback.onFetchComplete(null, new WellaNorChannelException(response));
                }
            }

            @Override
            public void onFailure(Throwable t) {
                if (callback != null)
                    callback.onFetchComplete(null, new WellaNorException(t));
            }
        });
    }

    public PaginatedResponse<List<WellaNorChannel>> getInvitedChannels(int page, int pageSize) throws WellaNorException {
        try {
            Response<List<WellaNorChannel>> response = getApi().getInvitedChannels(page, pageSize).execute();

            if (response.isSuccess()) {
                return new PaginatedResponse<>(response);
            } else {
                throw new WellaNorChannelException(response);
            }
        } catch (IOException e) {
            throw new WellaNorException(e);
        }
    }

    /**
     * Builds the request body from the trait set. For example, {PUBLIC, BROADCAST} gives public
     * true, managed false and type "broadcast". An empty set gives false, false and
     * "communication".
     */
    private static Map<String, Object> getCreateChannelParams(String name, EnumSet<WellaNorChannelTrait> traits) {
        Map<String, Object> params = new HashMap<>();
        params.put("name", name);
        params.put("public", traits.contains(WellaNorChannelTrait.PUBLIC));
        params.put("managed", traits.contains(WellaNorChannelTrait.MANAGED));
        params.put("type", traits.contains(WellaNorChannelTrait.BROADCAST) ? "broadcast" : "communication");
        return params;
    }

    /**
     * The created channel is returned but not written to the channel cache.
     */
    public void createChannel(String channelName, EnumSet<WellaNorChannelTrait> traits, final WellaNorCreateCallback<WellaNorChannel> callback) {
        Map<String, Object> params = getCreateChannelParams(channelName, traits);

        getApi().createChannel(params).enqueue(new Callback<WellaNorChannel>() {
            @Override
            public void onResponse(Response<WellaNorChannel> response, Retrofit retrofit) {
                if (response.isSuccess()) {
                    if (callback != null)
                        callback.onCreateComplete(response.body(), null);
                } else if (callback != null) {
                    callback.onCreateComplete(null, new WellaNorCreateChannelException(response));
                }
            }

            @Override
            public void onFailure(Throwable t) {
                if (callback != null)
                    callback.onCreateComplete(null, new WellaNorException(t));
            }
        });
    }

    public WellaNorChannel createChannel(String channelName, EnumSet<WellaNorChannelTrait> traits) throws WellaNorException {
        Map<String, Object> params = getCreateChannelParams(channelName, traits);

        try {
            Response<WellaNorChannel> response = getApi().createChannel(params).execute();
            if (response.isSuccess()) {
                return response.body();
            } else {
                throw new WellaNorCreateChannelException(response);
            }
        } catch (IOException e) {
            throw new WellaNorException(e);
        }
    }

    /**
     * Order: user, then token, which rebuilds the api, then the cache, then connect, so connect
     * runs with the new token and user in place.
     */
    private void initUserSession(WellaNorUser user, String sessionToken) {
        setCurrentUser(user);
        setSessionToken(sessionToken);
        cacheSession(user, sessionToken);
        connect();
    }

    /**
     * The registered token is passed back to the callback in all three outcomes, with a null error
     * only on success.
     */
    public void registerNotificationToken(WellaNorNotificationToken token, final WellaNorNotificationRegistrationCallback callback) {
        getApi().registerNotificationToken(token).enqueue(new Callback<Void>() {
            @Override
            public void onResponse(Response<Void> response, Retrofit retrofit) {
                if (response.isSuccess()) {
                    if (callback != null)
                        callback.onNotificationTokenRegistered(token, null);
                } else if (callback != null) {
                    callback.onNotificationTokenRegistered(token, new WellaNorApiException(response));
                }
            }

            @Override
            public void onFailure(Throwable t) {
                if (callback != null)
                    callback.onNotificationTokenRegistered(token, new WellaNorException(t));
            }
        });
    }

    /**
     * A non-success status throws WellaNorUpdateUserException, while the callback form reports
     * WellaNorApiException.
     */
    public void registerNotificationToken(WellaNorNotificationToken token) throws WellaNorException {
        try {
            Response<Void> response = getApi().registerNotificationToken(token).execute();
            if (!response.isSuccess()) {
                throw new WellaNorUpdateUserException(response);
            }
        } catch (IOException e) {
            throw new WellaNorException(e);
        }
    }

    /**
     * Takes no token argument; the request is made with the current session api.
     */
    public void unregisterNotificationToken(final WellaNorNotificationRegistrationCallback callback) {
        getApi().unregisterNotificationToken().enqueue(new Callback<Void>() {
            @Override
            public void onResponse(Response<Void> response, Retrofit retrofit) {
                if (response.isSuccess()) {
                    if (callback != null)
                        callback.onNotificationTokenUnregistered(null);
                } else if (callback != null) {
                    callback.onNotificationTokenUnregistered(new WellaNorApiException(response));
                }
            }

            @Override
            public void onFailure(Throwable t) {
                if (callback != null)
                    callback.onNotificationTokenUnregistered(new WellaNorException(t));
            }
        });
    }

    /**
     * A non-success status throws WellaNorUpdateUserException, as in the blocking register.
     */
    public void unregisterNotificationToken() throws WellaNorException {
        try {
            Response<Void> response = getApi().unregisterNotificationToken().execute();
            if (!response.isSuccess()) {
                throw new WellaNorUpdateUserException(response);
            }
        } catch (IOException e) {
            throw new WellaNorException(e);
        }

    }

    /**
     * password_confirmation is filled from the same password, so callers supply it once.
     */
    private static Map<String, String> getRegistrationParams(String username, String email, String password) {
        Map<String, String> registrationParams = new HashMap<>();
        registrationParams.put("name", username);
        registrationParams.put("email", email);
        registrationParams.put("password", password);
        registrationParams.put("password_confirmation", password);
        return registrationParams;
    }

    /**
     * Sends a mutation through submitQuery. An HTTP success can still carry errors in the body;
     * those come back through graphResponse.toException.
     */
    public void registerVerifiedUser(String name, String email, String password, String code, final WellaNorVerifiedRegistrationCallback callback) {
        String mutation = MutationBuilder.registerMutation(name, email, password, code);

        getApi().submitQuery(mutation).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Response<JsonObject> response, Retrofit retrofit) {
                if (callback == null) return;

                if (response.isSuccess()) {
                    ApiResponse graphResponse = WellaNorRegistrationResponse.parse(response.body());

                    if (graphResponse.isSuccessful()) {
                        WellaNorRegistrationResponse registrationResponse = (WellaNorRegistrationResponse)graphResponse.body;

                        // A session in the response replaces any current session through
                        // configureUserSession, which signs the new user in and connects. Without
                        // one, registration finishes with nobody signed in.
                        if (registrationResponse.session != null) {
                            configureUserSession(registrationResponse.session.user, registrationResponse.session.token, registrationResponse.session.app.subdomain);
                        }

                        callback.onVerifiedRegistrationCompleted(registrationResponse, null);
                    } else {
                        callback.onVerifiedRegistrationCompleted(null, graphResponse.toException());
                    }
                } else {
                    // Built from the status code alone, unlike the REST methods that pass the
                    // whole response.
                    callback.onVerifiedRegistrationCompleted(null, new WellaNorApiException(response.code()));
                }
            }

            @Override
            public void onFailure(Throwable t) {
                if (callback != null)
                    callback.onVerifiedRegistrationCompleted(null, new WellaNorException(t));
            }
        });
    }

    /**
     * Blocking form; it configures the session the same way before returning.
     */
    public WellaNorRegistrationResponse registerVerifiedUser(String name, String email, String password, String code) throws WellaNorException {
        String mutation = MutationBuilder.registerMutation(name, email, password, code);

        try {
            Response<JsonObject> response = getApi().submitQuery(mutation).execute();

            if (response.isSuccess()) {
                ApiResponse graphResponse = WellaNorRegistrationResponse.parse(response.body());

                if (graphResponse.isSuccessful()) {
                    WellaNorRegistrationResponse registrationResponse = (WellaNorRegistrationResponse)graphResponse.body;

                    if (registrationResponse.session != null) {
                        configureUserSession(
                                registrationResponse.session.user,
                                registrationResponse.session.token,
                                registrationResponse.session.app.subdomain
                        );
                    }

                    return registrationResponse;
                } else {
                    // The parsed exception is thrown as is; the surrounding catch handles only
                    // IOException, so it reaches the caller unchanged.
                    throw graphResponse.toException();
                }
            } else {
                throw new WellaNorApiException(response.code());
            }
        } catch (IOException e) {
            throw new WellaNorException(e);
        }
    }

    /**
     * Plain REST registration starts no session. On success the callback gets back the username
     * and email it was given.
     */
    public void register(String username, String email, String password, final WellaNorRegistrationCallback callback) {
        Map<String, String> registrationParams = getRegistrationParams(username, email, password);

        getApi().register(registrationParams).enqueue(new Callback<Void>() {
            @Override
            public void onResponse(Response<Void> response, Retrofit retrofit) {
                if (response.isSuccess()) {
                    if (callback != null)
                        callback.onRegistrationComplete(username, email, null);
                } else if (callback != null) {
                    callback.onRegistrationComplete(null, null, new WellaNorRegistrationException(response));
                }
            }

            @Override
            public void onFailure(Throwable t) {
                if (callback != null)
                    callback.onRegistrationComplete(null, null, new WellaNorException(t));
            }
        });
    }

    public void register(String username, String email, String password) throws WellaNorException {
        Map<String, String> registrationParams = getRegistrationParams(username, email, password);

        try {
            Response<Void> response = getApi().register(registrationParams).execute();
            if (!response.isSuccess()) {
                throw new WellaNorRegistrationException(response);
            }
        } catch (IOException e) {
            throw new WellaNorException(e);
        }
    }

    /**
     * The token is set before the request so getApi returns an api built for it. On success
     * initUserSession sets it again, saves the session and connects. A non-success status runs
     * clearCurrentUser, which also ends any session that was active before the call.
     */
    public void login(final String token, final WellaNorLoginCallback callback) {
        setSessionToken(token);

        getApi().getAuthenticatedUser().enqueue(new Callback<WellaNorUser>() {
            @Override
            public void onResponse(Response<WellaNorUser> response, Retrofit retrofit) {
                if (response.isSuccess()) {
                    initUserSession(response.body(), token);

                    if (callback != null)
                        callback.onLoginComplete(response.body(), getSessionToken(), null);
                } else {
                    clearCurrentUser();

                    if (callback != null)
                        callback.onLoginComplete(null, null, new WellaNorLoginException(response));
                }
            }

            @Override
            public void onFailure(Throwable t) {
                if (callback != null)
                    callback.onLoginComplete(null, null, new WellaNorException(t));
            }
        });
    }

    /**
     * Blocking form with the same success and failure handling.
     */
    public WellaNorUser login(final String token) throws WellaNorException {
        setSessionToken(token);

        try {
            Response<WellaNorUser> response = getApi().getAuthenticatedUser().execute();

            if (response.isSuccess()) {
                initUserSession(response.body(), token);
                return response.body();
            } else {
                clearCurrentUser();
                throw new WellaNorLoginException(response);
            }
        } catch (IOException e) {
            // Drop the session token if the request could not be made.
            setSessionToken(null);
            throw new WellaNorException(e);
        }
    }

    /**
     * Password sign-in. The session uses the token from the response. A non-success status leaves
     * any existing session untouched, unlike token login.
     */
    public void login(final String username, String password, final WellaNorLoginCallback callback) {
        Map<String, String> params = new HashMap<>();
        params.put("username", username);
        params.put("password", password);

        getApi().login(params).enqueue(new Callback<WellaNorLoginResponse>() {
            @Override
            public void onResponse(Response<WellaNorLoginResponse> response, Retrofit retrofit) {
                if (response.isSuccess()) {
                    initUserSession(response.body().getUser(), response.body().token);

                    if (callback != null)
                        callback.onLoginComplete(response.body().getUser(), response.body().token, null);
                } else if (callback != null) {
                    callback.onLoginComplete(null, null, new WellaNorLoginException(response));
                }
            }

            @Override
            public void onFailure(Throwable t) {
                if (callback != null)
                    callback.onLoginComplete(null, null, new WellaNorException(t));
            }
        });
    }

    /**
     * Returns the whole login response, so callers get the token as well as the user.
     */
    public WellaNorLoginResponse login(String username, String password) throws WellaNorException {
        Map<String, String> params = new HashMap<>();
        params.put("username", username);
        params.put("password", password);

        try {
            Response<WellaNorLoginResponse> response = getApi().login(params).execute();

            if (response.isSuccess()) {
                initUserSession(response.body().getUser(), response.body().token);
                return response.body();
            } else {
                throw new WellaNorLoginException(response);
            }
        } catch (IOException e) {
            throw new WellaNorException(e);
        }
    }

    /**
     * With nobody signed in, the callback fires at once with no error and no request is made. Any
     * HTTP response, success or not, clears the local session; a transport failure leaves it in
     * place.
     */
    public void logout(final WellaNorLogoutCallback callback) {
        if (getCurrentUser() == null) {
            if (callback != null)
                callback.onLogoutComplete(null);
            return;
        }

        getApi().logout().enqueue(new Callback<Void>() {
            @Override
            public void onResponse(Response<Void> response, Retrofit retrofit) {
                clearCurrentUser();

                if (response.isSuccess()) {
                    if (callback != null)
                        callback.onLogoutComplete(null);
                } else if (callback != null) {
                    callback.onLogoutComplete(new WellaNorApiException(response));
                }
            }

            @Override
            public void onFailure(Throwable t) {
                if (callback != null)
                    callback.onLogoutComplete(new WellaNorException(t));
            }
        });
    }

    /**
     * clearCurrentUser runs before the status check, so the local session ends even when the
     * server rejects the logout.
     */
    public void logout() throws WellaNorException {
        if (getCurrentUser() == null) {
            return;
        }

        try {
            Response<Void> response = getApi().logout().execute();
            clearCurrentUser();
            if (!response.isSuccess()) {
                throw new WellaNorApiException(response);
            }
        } catch (IOException e) {
            throw new WellaNorException(e);
        }
    }

    /**
     * Page and size go to the server unchanged.
     */
    public void getUsers(int page, int pageSize, final WellaNorFetchCallback<PaginatedResponse<List<WellaNorUser>>> callback) {
        getApi().getUsers(page, pageSize).enqueue(new Callback<List<WellaNorUser>>() {
            @Override
            public void onResponse(Response<List<WellaNorUser>> response, Retrofit retrofit) {
                if (response.isSuccess()) {
                    if (callback != null)
                        callback.onFetchComplete(new PaginatedResponse<>(response), null);
                } else if (callback != null) {
                    callback.onFetchComplete(null, new WellaNorApiException(response));
                }
            }

            @Override
            public void onFailure(Throwable t) {
                if (callback != null)
                    callback.onFetchComplete(null, new WellaNorException(t));
            }
        });
    }

    public PaginatedResponse<List<WellaNorUser>> getUsers(int page, int pageSize) throws WellaNorException {
        try {
            Response<List<WellaNorUser>> response = getApi().getUsers(page, pageSize).execute();

            if (response.isSuccess()) {
                return new PaginatedResponse<>(response);
            } else {
                throw new WellaNorApiException(response);
            }
        } catch (IOException e) {
            throw new WellaNorException(e);
        }
    }

    public WellaNorUser getUser(String userId) throws WellaNorException {
        try {
            Response<WellaNorUser> response = getApi().getUser(userId).execute();

            if (response.isSuccess()) {
                // Matched using WellaNorUser.equals. When the fetched user is the signed-in one,
                // the stored and saved copy is refreshed as well.
                if (response.body().equals(mCurrentUser)) {
                    updateCurrentUser(response.body());
                }
                return response.body();
            } else {
                throw new WellaNorUserException(response);
            }
        } catch (IOException e) {
            throw new WellaNorException(e);
        }
    }

    /**
     * Callback form; a fetched user equal to the signed-in one is saved in the same way before the
     * callback.
     */
    public void getUser(String userId, final WellaNorFetchCallback<WellaNorUser> callback) {
        getApi().getUser(userId).enqueue(new Callback<WellaNorUser>() {
            @Override
            public void onResponse(Response<WellaNorUser> response, Retrofit retrofit) {
                if (response.isSuccess()) {
                    if (response.body().equals(mCurrentUser)) {
                        updateCurrentUser(response.body());
                    }

                    if (callback != null)
                        callback.onFetchComplete(response.body(), null);
                } else if (callback != null) {
                    callback.onFetchComplete(null, new WellaNorUserException(response));
                }
            }

            @Override
            public void onFailure(Throwable t) {
                if (callback != null)
                    callback.onFetchComplete(null, new WellaNorException(t));
            }
        });
    }

    /**
     * The email is passed as given; the callback only reports whether the request succeeded.
     */
    public void resetPassword(String email, final WellaNorPasswordResetCallback callback) {
        getApi().resetPassword(email).enqueue(new Callback<Void>() {
            @Override
            public void onResponse(Response<Void> response, Retrofit retrofit) {
                if (response.isSuccess()) {
                    if (callback != null)
                        callback.onPasswordResetComplete(null);
                } else if (callback != null) {
                    callback.onPasswordResetComplete(new WellaNorApiException(response));
                }
            }

            @Override
            public void onFailure(Throwable t) {
                if (callback != null)
                    callback.onPasswordResetComplete(new WellaNorException(t));
            }
        });
    }

    public void resetPassword(String email) throws WellaNorException {
        try {
            Response<Void> response = getApi().resetPassword(email).execute();
            if (!response.isSuccess()) {
                throw new WellaNorApiException(response);
            }
        } catch (IOException e) {
            throw new WellaNorException(e);
        }
    }

    /**
     * query, page and size go straight to the api.
     */
    public void searchUsers(String query, int page, int pageSize, final WellaNorFetchCallback<PaginatedResponse<List<WellaNorUser>>> callback) {
        getApi().searchUsers(query, page, pageSize).enqueue(new Callback<List<WellaNorUser>>() {
            @Override
            public void onResponse(Response<List<WellaNorUser>> response, Retrofit retrofit) {
                if (response.isSuccess()) {
                    PaginatedResponse<List<WellaNorUser>> paginatedResponse = new PaginatedResponse<>(response);

                    if (callback != null)
                        callback.onFetchComplete(paginatedResponse, null);
                } else if (callback != null) {
                    callback.onFetchComplete(null, new WellaNorApiException(response));
                }
            }

            @Override
            public void onFailure(Throwable t) {
                if (callback != null)
                    callback.onFetchComplete(null, new WellaNorException(t));
            }
        });
    }

    public PaginatedResponse<List<WellaNorUser>> searchUsers(String query, int page, int pageSize) throws WellaNorException {
        try {
            Response<List<WellaNorUser>> response = getApi().searchUsers(query, page, pageSize).execute();

            if (response.isSuccess()) {
                return new PaginatedResponse<>(response);
            } else {
                throw new WellaNorApiException(response);
            }
        } catch (IOException e) {
            throw new WellaNorException(e);
        }
    }

    /**
     * The returned user replaces the session user only when it equals the current one, so editing
     * another user's record leaves the session alone.
     */
    WellaNorUser updateUser(WellaNorUser user, Map<String, Object> data) throws WellaNorException {
        try {
            Response<WellaNorUser> response = getApi().updateUser(user.id, data).execute();

            if (response.isSuccess()) {
                if (getCurrentUser().equals(response.body())) {
                    updateCurrentUser(response.body());
                }
                return response.body();
            } else {
                throw new WellaNorUpdateUserException(response);
            }
        } catch (IOException e) {
            throw new WellaNorException(e);
        }
    }

    void updateUser(final WellaNorUser user, Map<String, Object> data, final WellaNorUpdateCallback<WellaNorUser> callback) {
        getApi().updateUser(user.id, data).enqueue(new Callback<WellaNorUser>() {
            @Override
            public void onResponse(Response<WellaNorUser> response, Retrofit retrofit) {
                if (response.isSuccess()) {
                    if (getCurrentUser().equals(response.body())) {
                        updateCurrentUser(response.body());
                    }

                    if (callback != null)
                        callback.onUpdateComplete(response.body(), null);
                } else if (callback != null) {
                    callback.onUpdateComplete(null, new WellaNorUpdateUserException(response));
                }
            }

            @Override
            public void onFailure(Throwable t) {
                if (callback != null)
                    callback.onUpdateComplete(null, new WellaNorException(t));
            }
        });
    }

    WellaNorUser updateUserAvatar(final WellaNorUser user, File avatar) throws WellaNorException {
        // The whole File is the request body, typed application/octet-stream whatever its
        // extension.
        RequestBody body = RequestBody.create(MediaType.parse("application/octet-stream"), avatar);
        Map<String, RequestBody> map = new HashMap<>();
        // The quotes in the key turn the part's Content-Disposition into a name plus a filename.
        // For example, a file named me.jpg gives name="file"; filename="me.jpg", so the server
        // sees a real file upload.
        map.put("file\"; filename=\"" + avatar.getName(), body);

        try {
            Response<WellaNorUser> response = getApi().updateUserAvatar(user.id, map).execute();
            if (response.isSuccess()) {
                if (getCurrentUser().equals(response.body())) {
                    updateCurrentUser(response.body());
                }
                return response.body();
            } else {
                throw new WellaNorUpdateUserException(response);
            }
        } catch (IOException e) {
            throw new WellaNorException(e);
        }
    }

    void updateUserAvatar(final WellaNorUser user, File avatar, final WellaNorUpdateCallback<WellaNorUser> callback) {
        RequestBody body = RequestBody.create(MediaType.parse("application/octet-stream"), avatar);
        Map<String, RequestBody> map = new HashMap<>();
        map.put("file\"; filename=\"" + avatar.getName(), body);

        getApi().updateUserAvatar(user.id, map).enqueue(new Callback<WellaNorUser>() {
            @Override
            public void onResponse(Response<WellaNorUser> response, Retrofit retrofit) {
                if (response.isSuccess()) {
                    if (getCurrentUser().equals(response.body())) {
                        updateCurrentUser(response.body());
                    }

                    if (callback != null)
                        callback.onUpdateComplete(response.body(), null);
                } else if (callback != null) {
                    callback.onUpdateComplete(null, new WellaNorUpdateUserException(response));
                }
            }

            @Override
            public void onFailure(Throwable t) {
                if (callback != null)
                    callback.onUpdateComplete(null, new WellaNorException(t));
            }
        });
    }

    /**
     * The server returns no body, so the result is built from new WellaNorUser(user) with the keys
     * removed from its data. Keys that are absent are skipped, null data is left as is, and the
     * session user is not refreshed. For example, data {a:1, b:2} with keys [a] gives {b:2}.
     */
    WellaNorUser removeUserMeta(
            final WellaNorUser user,
            final List<String> metaKeys
    ) throws WellaNorException {
        try {
            Response<Void> response = getApi().removeUserMeta(user.id, metaKeys).execute();

            if (response.isSuccess()) {
                WellaNorUser updatedUser = new WellaNorUser(user);

                if (updatedUser.data != null) {
                    for (String key : metaKeys) {
                        updatedUser.data.remove(key);
                    }
                }

                return updatedUser;
            } else {
                throw new WellaNorUpdateUserException(response);
            }
        } catch (IOException e) {
            throw new WellaNorException(e);
        }
    }

    /**
     * Builds the updated copy only when a callback exists.
     */
    void removeUserMeta(
            final WellaNorUser user,
            final List<String> metaKeys,
            final WellaNorUpdateCallback<WellaNorUser> callback
    ) {
        getApi().removeUserMeta(user.id, metaKeys).enqueue(new Callback<Void>() {
            @Override
            public void onResponse(Response<Void> response, Retrofit retrofit) {
                if (response.isSuccess()) {
                    if (callback != null) {
                        WellaNorUser updatedUser = new WellaNorUser(user);

                        if (updatedUser.data != null) {
                            for (String key : metaKeys) {
                                updatedUser.data.remove(key);
                            }
                        }

                        callback.onUpdateComplete(updatedUser, null);
                    }
                } else if (callback != null) {
                    callback.onUpdateComplete(null, new WellaNorUpdateUserException(response));
                }
            }

            @Override
            public void onFailure(Throwable t) {
                if (callback != null)
                    callback.onUpdateComplete(null, new WellaNorException(t));
            }
        });
    }

    /**
     * Wraps the one key in a list and reuses the list form.
     */
    WellaNorUser removeUserMeta(WellaNorUser user, String metaKey) throws WellaNorException {
        List<String> metaKeys = new ArrayList<>();
        metaKeys.add(metaKey);
        return removeUserMeta(user, metaKeys);
    }

    void removeUserMeta(WellaNorUser user, String metaKey, WellaNorUpdateCallback<WellaNorUser> callback) {
        List<String> metaKeys = new ArrayList<>();
        metaKeys.add(metaKey);
        removeUserMeta(user, metaKeys, callback);
    }

    /**
     * Always goes to the network; it neither reads nor writes the channel cache.
     */
    public WellaNorChannel getChannel(String channelId) throws WellaNorException {
        try {
            Response<WellaNorChannel> response = getApi().getChannel(channelId).execute();
            if (response.isSuccess()) {
                return response.body();
            } else {
                throw new WellaNorApiException(response);
            }
        } catch (IOException e) {
            throw new WellaNorException(e);
        }
    }

    public void getChannel(String channelId, final WellaNorFetchCallback<WellaNorChannel> callback) {
        getApi().getChannel(channelId).enqueue(new Callback<WellaNorChannel>() {
            @Override
            public void onResponse(Response<WellaNorChannel> response, Retrofit retrofit) {
                if (response.isSuccess()) {
                    if (callback != null)
                        callback.onFetchComplete(response.body(), null);
                } else if (callback != null) {
                    callback.onFetchComplete(null, new WellaNorApiException(response));
                }
            }

            @Override
            public void onFailure(Throwable t) {
                if (callback != null)
                    callback.onFetchComplete(null, new WellaNorException(t));
            }
        });
    }

    /**
     * The timestamp in milliseconds is formatted into the server's date form;
     * getCachedMessageTimestamp gives a matching value. On success HistoryFetchTask resolves the
     * channels in the background and calls back from onPostExecute.
     */
    public void getMessagesSince(long lastTimeStamp, int page, int pageSize, final WellaNorFetchCallback<PaginatedResponse<Map<WellaNorChannel, List<WellaNorMessage>>>> callback) {
        String date = DateUtil.formatTimestamp(lastTimeStamp);
        // Reaches the api through getInstance, the singleton current at the time of the call.
        getInstance().getApi().getMissedMessages(date, page, pageSize).enqueue(new Callback<List<WellaNorChannelHistory>>() {
            @Override
            public void onResponse(Response<List<WellaNorChannelHistory>> response, Retrofit retrofit) {
                if (response.isSuccess()) {
                    new HistoryFetchTask(WellaNorClient.getInstance(), response, callback).execute();
                } else if (callback != null) {
                    callback.onFetchComplete(null, new WellaNorMessageException(response));
                }
            }

            @Override
            public void onFailure(Throwable t) {
                if (callback != null)
                    callback.onFetchComplete(null, new WellaNorException(t));
            }
        });
    }

    public WellaNorMessage getMessage(String messageId) throws WellaNorException {
        try {
            Response<WellaNorMessage> response = getApi().getMessage(messageId).execute();
            if (response.isSuccess()) {
                WellaNorMessage message = response.body();
                // Cache first; only a cache miss costs a second request through getChannel, whose
                // failure is thrown from here.
                message.channel = mCache.loadChannel(message.channelId);

                if (message.channel == null) {
                    message.channel = getChannel(message.channelId);
                }

                return message;
            } else {
                throw new WellaNorMessageException(response);
            }
        } catch (IOException e) {
            throw new WellaNorException(e);
        }
    }

    public void getMessage(String messageId, final WellaNorFetchCallback<WellaNorMessage> callback) {
        getInstance().getApi().getMessage(messageId).enqueue(new Callback<WellaNorMessage>() {
            @Override
            public void onResponse(Response<WellaNorMessage> response, Retrofit retrofit) {
                if (response.isSuccess()) {
                    // MessageFetchTask does the same cache-then-network lookup in the background
                    // before the callback.
                    new MessageFetchTask(WellaNorClient.this, response.body(), callback).execute();
                } else if (callback != null) {
                    callback.onFetchComplete(null, new WellaNorMessageException(response));
                }
            }

            @Override
            public void onFailure(Throwable t) {
                if (callback != null)
                    callback.onFetchComplete(null, new WellaNorException(t));
            }
        });
    }

    /**
     * Paging is cursor-based here, not page-numbered. Every returned message gets the caller's
     * channel object, so they share that one instance.
     */
    void getChannelMessages(WellaNorChannel channel, String cursor, int perPage, final WellaNorFetchCallback<PaginatedResponse<List<WellaNorMessage>>> callback) {
        getApi().getChannelMessages(channel.id, cursor, perPage).enqueue(new Callback<List<WellaNorMessage>>() {
            @Override
            public void onResponse(Response<List<WellaNorMessage>> response, Retrofit retrofit) {
                if (response.isSuccess()) {
                    List<WellaNorMessage> messages = response.body();

                    for (WellaNorMessage message : messages) {
                        message.channel = channel;
                    }

                    if (callback != null)
                        callback.onFetchComplete(new PaginatedResponse<>(response, messages), null);
                } else if (callback != null) {
                    callback.onFetchComplete(null, new WellaNorChannelException(response));
                }
            }

            @Override
            public void onFailure(Throwable t) {
                if (callback != null)
                    callback.onFetchComplete(null, new WellaNorException(t));
            }
        });
    }

    PaginatedResponse<List<WellaNorMessage>> getChannelMessages(WellaNorChannel channel, String cursor, int pageSize) throws WellaNorException {
        try {
            Response<List<WellaNorMessage>> response = getApi().getChannelMessages(channel.id, cursor, pageSize).execute();

            if (response.isSuccess()) {
                List<WellaNorMessage> messages = response.body();

                for (WellaNorMessage message : messages) {
                    message.channel = channel;
                }

                return new PaginatedResponse<>(response, messages);
            } else {
                throw new WellaNorChannelException(response);
            }
        } catch (IOException e) {
            throw new WellaNorException(e);
        }
    }

    /**
     * Page-numbered paging; attachments get no channel reference, unlike channel messages.
     */
    PaginatedResponse<List<WellaNorAttachment>> getChannelAttachments(
            int page,
            int pageSize,
            WellaNorChannel channel
    ) throws WellaNorException {
        try {
            Response<List<WellaNorAttachment>> response = getApi().getChannelAttachments(channel.id, page, pageSize).execute();

            if (response.isSuccess()) {
                return new PaginatedResponse<>(response);
            } else {
                throw new WellaNorChannelException(response);
            }
        } catch (IOException e) {
            throw new WellaNorException(e);
        }
    }

    void getChannelAttachments(
            int page,
            int pageSize,
            final WellaNorChannel channel,
            final WellaNorFetchCallback<PaginatedResponse<List<WellaNorAttachment>>> callback
    ) {
        getApi().getChannelAttachments(channel.id, page, pageSize).enqueue(new Callback<List<WellaNorAttachment>>() {
            @Override
            public void onResponse(Response<List<WellaNorAttachment>> response, Retrofit retrofit) {
                if (response.isSuccess()) {
                    if (callback != null)
                        callback.onFetchComplete(new PaginatedResponse<>(response), null);
                } else if (callback != null) {
                    callback.onFetchComplete(null, new WellaNorChannelException(response));
                }
            }

            @Override
            public void onFailure(Throwable t) {
                if (callback != null)
                    callback.onFetchComplete(null, new WellaNorException(t));
            }
        });
    }

    /**
     * Only the user's id is sent.
     */
    public void createDirectChannel(WellaNorUser user, final WellaNorCreateCallback<WellaNorChannel> callback) {
        getApi().createDirectChannel(user.id).enqueue(new Callback<WellaNorChannel>() {
            @Override
            public void onResponse(Response<WellaNorChannel> response, Retrofit retrofit) {
                if (response.isSuccess()) {
                    if (callback != null)
                        callback.onCreateComplete(response.body(), null);
                } else if (callback != null) {
                    callback.onCreateComplete(null, new WellaNorCreateDirectChannelException(response));
                }
            }

            @Override
            public void onFailure(Throwable t) {
                if (callback != null)
                    callback.onCreateComplete(null, new WellaNorException(t));
            }
        });
    }

    public WellaNorChannel createDirectChannel(WellaNorUser user) throws WellaNorException {
        try {
            Response<WellaNorChannel> response = getApi().createDirectChannel(user.id).execute();
            if (response.isSuccess()) {
                return response.body();
            } else {
                throw new WellaNorCreateDirectChannelException(response);
            }
        } catch (IOException e) {
            throw new WellaNorException(e);
        }
    }

    void postMessageToChannel(String message, WellaNorChannel channel, final WellaNorCreateCallback<WellaNorMessage> callback) {
        postMessageToChannel(message, null, channel, callback);
    }

    void postMessageToChannel(
            String text,
            Map<String, Object> metaData,
            final WellaNorChannel channel,
            final WellaNorCreateCallback<WellaNorMessage> callback
    ) {
        // The message is built on the device with a local id and the current user before sending.
        final WellaNorMessage message = prepareTextMessage(getCurrentUser(), channel, text, metaData);
        getApi().createMessageInChannel(channel.id, message).enqueue(new Callback<WellaNorMessage>() {
            @Override
            public void onResponse(Response<WellaNorMessage> response, Retrofit retrofit) {
                if (response.isSuccess()) {
                    if (callback != null) {
                        WellaNorMessage responseMessage = response.body();
                        // The current user and the caller's channel are set on the server's reply,
                        // replacing whatever user it returned. When no callback is set, the reply
                        // is not read.
                        responseMessage.user = getCurrentUser();
                        responseMessage.channel = channel;
                        callback.onCreateComplete(responseMessage, null);
                    }
                } else if (callback != null) {
                    callback.onCreateComplete(null, new WellaNorCreateMessageException(response));
                }
            }

            @Override
            public void onFailure(Throwable t) {
                if (callback != null)
                    callback.onCreateComplete(null, new WellaNorException(t));
            }
        });
    }

    /**
     * Blocking form; the reply gets the current user and the channel in the same way.
     */
    WellaNorMessage postMessageToChannel(
            String text,
            Map<String, Object> metaData,
            WellaNorChannel channel) throws WellaNorException {
        WellaNorMessage outgoingMessage = prepareTextMessage(getCurrentUser(), channel, text, metaData);

        try {
            Response<WellaNorMessage> response = getApi().createMessageInChannel(channel.id, outgoingMessage).execute();

            if (response.isSuccess()) {
                WellaNorMessage message = response.body();
                message.user = getCurrentUser();
                message.channel = channel;
                return message;
            } else {
                throw new WellaNorCreateMessageException(response);
            }
        } catch (IOException e) {
            throw new WellaNorException(e);
        }
    }

    WellaNorMessage postMessageToChannel(
            String text,
            WellaNorChannel channel
    ) throws WellaNorException {
        return postMessageToChannel(text, null, channel);
    }

    /**
     * Uploads the file as a multipart part in the same way as updateUserAvatar. The server builds
     * the message; only the channel is set on it, not the user.
     */
    void postAttachmentToChannel(
            File attachment,
            final WellaNorChannel channel,
            final WellaNorCreateCallback<WellaNorMessage> callback
    ) {
        RequestBody body = RequestBody.create(MediaType.parse("application/octet-stream"), attachment);
        Map<String, RequestBody> map = new HashMap<>();
        map.put("file\"; filename=\"" + attachment.getName(), body);

        getApi().createChannelAttachment(channel.id, map).enqueue(new Callback<WellaNorMessage>() {
            @Override
            public void onResponse(Response<WellaNorMessage> response, Retrofit retrofit) {
                if (response.isSuccess()) {
                    WellaNorMessage message = response.body();
                    message.channel = channel;

                    if (callback != null)
                        callback.onCreateComplete(message, null);
                } else if (callback != null) {
                    // Failures map to WellaNorApiException, not to WellaNorCreateMessageException
                    // as for text posts.
                    callback.onCreateComplete(null, new WellaNorApiException(response));
                }
            }

            @Override
            public void onFailure(Throwable t) {
                if (callback != null)
                    callback.onCreateComplete(null, new WellaNorException(t));
            }
        });
    }

    WellaNorMessage postAttachmentToChannel(
            File attachment,
            WellaNorChannel channel
    ) throws WellaNorException {
        RequestBody body = RequestBody.create(MediaType.parse("application/octet-stream"), attachment);
        Map<String, RequestBody> map = new HashMap<>();
        map.put("file\"; filename=\"" + attachment.getName(), body);

        try {
            Response<WellaNorMessage> response = getApi().createChannelAttachment(channel.id, map).execute();
            if (response.isSuccess()) {
                WellaNorMessage message = response.body();
                message.channel = channel;
                return message;
            } else {
                throw new WellaNorApiException(response);
            }
        } catch (IOException e) {
            throw new WellaNorException(e);
        }
    }

    void getChannelInvitations(
            WellaNorChannel channel,
            int page,
            int pageSize,
            final WellaNorFetchCallback<PaginatedResponse<List<WellaNorChannelUser>>> callback
    ) {
        // Non-success statuses become WellaNorChannelAccessException.
        getApi().getChannelInvitations(channel.id, page, pageSize).enqueue(new Callback<List<WellaNorChannelUser>>() {
            @Override
            public void onResponse(Response<List<WellaNorChannelUser>> response, Retrofit retrofit) {
                if (response.isSuccess()) {
                    if (callback != null)
                        callback.onFetchComplete(new PaginatedResponse<>(response), null);
                } else if (callback != null) {
                    callback.onFetchComplete(null, new WellaNorChannelAccessException(response));
                }
            }

            @Override
            public void onFailure(Throwable t) {
                if (callback != null)
                    callback.onFetchComplete(null, new WellaNorException(t));
            }
        });
    }

    PaginatedResponse<List<WellaNorChannelUser>> getChannelInvitations(
            WellaNorChannel channel,
            int page,
            int pageSize
    ) throws WellaNorException {
        try {
            Response<List<WellaNorChannelUser>> response = getApi().getChannelInvitations(channel.id, page, pageSize).execute();
            if (response.isSuccess()) {
                return new PaginatedResponse<>(response);
            } else {
                throw new WellaNorChannelAccessException(response);
            }
        } catch (IOException e) {
            throw new WellaNorException(e);
        }
    }

    /**
     * Wraps a single user so the list form does the work.
     */
    void inviteUserToChannel(
            WellaNorUser user,
            WellaNorChannel channel,
            final WellaNorChannelInvitationCallback callback
    ) {
        List<WellaNorUser> users = new ArrayList<>();
        users.add(user);
        inviteUsersToChannel(users, channel, callback);
    }

    WellaNorChannelUser inviteUserToChannel(WellaNorUser user, WellaNorChannel channel) throws WellaNorException {
        List<WellaNorUser> users = new ArrayList<>();
        users.add(user);
        List<WellaNorChannelUser> channelUsers = inviteUsersToChannel(users, channel);
        // Returns the first invited channel user, or null when the server returns an empty list.
        if (channelUsers.size() > 0) {
            return channelUsers.get(0);
        } else {
            return null;
        }
    }

    /**
     * Sends the invitation list as one mutation; errors inside an HTTP success come from
     * graphResponse.toException.
     */
    public void inviteUsers(
            final List<WellaNorInvitation> invitations,
            final WellaNorInvitationCallback callback
    ) {
        String query = MutationBuilder.inviteMutation(invitations);

        getApi().submitQuery(query).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Response<JsonObject> response, Retrofit retrofit) {
                if (callback == null) return;

                if (response.isSuccess()) {
                    ApiResponse graphResponse = WellaNorInvitationResponse.parse(response.body());
                    if (graphResponse.isSuccessful()) {
                        callback.onInvitationsRequestCompleted((WellaNorInvitationResponse) graphResponse.body, null);
                    } else {
                        callback.onInvitationsRequestCompleted(null, graphResponse.toException());
                    }
                } else {
                    callback.onInvitationsRequestCompleted(null, new WellaNorApiException(response.code()));
                }
            }

            @Override
            public void onFailure(Throwable t) {
                if (callback != null)
                    callback.onInvitationsRequestCompleted(null, new WellaNorException(t));
            }
        });
    }

    public WellaNorInvitationResponse inviteUsers(final List<WellaNorInvitation> invitations) throws WellaNorException {
        String query = MutationBuilder.inviteMutation(invitations);

        try {
            Response<JsonObject> response = getApi().submitQuery(query).execute();
            if (response.isSuccess()) {
                ApiResponse graphResponse = WellaNorInvitationResponse.parse(response.body());
                if (graphResponse.isSuccessful()) {
                    return (WellaNorInvitationResponse) graphResponse.body;
                } else {
                    throw graphResponse.toException();
                }
            } else {
                throw new WellaNorApiException(response.code());
            }
        } catch (IOException e) {
            throw new WellaNorException(e);
        }
    }

    List<WellaNorChannelUser> inviteUsersToChannel(
            List<WellaNorUser> users,
            WellaNorChannel channel
    ) throws WellaNorException {
        // Builds the body shape the endpoint takes. For users with ids "u1" and "u2" the body is
        // {"users": [{"id": "u1"}, {"id": "u2"}]}.
        List<Map<String, String>> userIds = new ArrayList<>();
        for (WellaNorUser user : users) {
            Map<String, String> userId = new HashMap<>();
            userId.put("id", user.id);
            userIds.add(userId);
        }

        Map<String, Object> params = new HashMap<>();
        params.put("users", userIds);

        try {
            Response<List<WellaNorChannelUser>> response = getApi().inviteUsersToChannel(channel.id, params).execute();
            if (response.isSuccess()) {
                return response.body();
            } else {
                throw new WellaNorManageChannelAccessException(response);
            }
        } catch (IOException e) {
            throw new WellaNorException(e);
        }
    }

    void inviteUsersToChannel(
            List<WellaNorUser> users,
            WellaNorChannel channel,
            final WellaNorChannelInvitationCallback callback
    ) {
        List<Map<String, String>> userIds = new ArrayList<>();
        for (WellaNorUser user : users) {
            Map<String, String> userId = new HashMap<>();
            userId.put("id", user.id);
            userIds.add(userId);
        }

        Map<String, Object> params = new HashMap<>();
        params.put("users", userIds);

        // Non-success statuses become WellaNorManageChannelAccessException in both forms.
        getApi().inviteUsersToChannel(channel.id, params).enqueue(new Callback<List<WellaNorChannelUser>>() {
            @Override
            public void onResponse(Response<List<WellaNorChannelUser>> response, Retrofit retrofit) {
                if (response.isSuccess()) {
                    if (callback != null)
                        callback.onChannelInvitationCompleted(response.body(), null);
                } else if (callback != null) {
                    callback.onChannelInvitationCompleted(null, new WellaNorManageChannelAccessException(response));
                }
            }

            @Override
            public void onFailure(Throwable t) {
                if (callback != null)
                    callback.onChannelInvitationCompleted(null, new WellaNorException(t));
            }
        });
    }

    void acceptUserRequestForChannel(
            WellaNorChannel channel,
            WellaNorUser user,
            final WellaNorChannelRequestCallback callback
    ) {
        // Accepts another user's pending request to join; both ids come from the given objects.
        getApi().acceptChannelRequest(channel.id, user.id).enqueue(new Callback<WellaNorChannelUser>() {
            @Override
            public void onResponse(Response<WellaNorChannelUser> response, Retrofit retrofit) {
                if (response.isSuccess()) {
                    if (callback != null)
                        callback.onChannelRequestCompleted(response.body(), null);
                } else if (callback != null) {
                    callback.onChannelRequestCompleted(null, new WellaNorManageChannelAccessException(response));
                }
            }

            @Override
            public void onFailure(Throwable t) {
                if (callback != null)
                    callback.onChannelRequestCompleted(null, new WellaNorException(t));
            }
        });
    }

    WellaNorChannelUser acceptUserRequestForChannel(
            WellaNorChannel channel,
            WellaNorUser user
    ) throws WellaNorException {
        try {
            Response<WellaNorChannelUser> response = getApi().acceptChannelRequest(channel.id, user.id).execute();
            if (response.isSuccess()) {
                return response.body();
            } else {
                throw new WellaNorManageChannelAccessException(response);
            }
        } catch (IOException e) {
            throw new WellaNorException(e);
        }
    }

    /**
     * Declining is done by removing the current user from the channel; on success the callback
     * receives the current user.
     */
    void declineChannelInvitation(
            WellaNorChannel channel,
            final WellaNorRemoveCallback<WellaNorUser> callback
    ) {
        removeUserFromChannel(getCurrentUser(), channel, callback);
    }

    void declineChannelInvitation(final WellaNorChannel channel) throws WellaNorException {
        removeUserFromChannel(getCurrentUser(), channel);
    }

    /**
     * The result is the channel user record for the pending request.
     */
    void requestToJoinChannel(WellaNorChannel channel, final WellaNorChannelRequestCallback callback) {
        getApi().requestToJoinChannel(channel.id).enqueue(new Callback<WellaNorChannelUser>() {
            @Override
            public void onResponse(Response<WellaNorChannelUser> response, Retrofit retrofit) {
                if (response.isSuccess()) {
                    if (callback != null)
                        callback.onChannelRequestCompleted(response.body(), null);
                } else if (callback != null) {
                    callback.onChannelRequestCompleted(null, new WellaNorChannelException(response));
                }
            }

            @Override
            public void onFailure(Throwable t) {
                if (callback != null)
                    callback.onChannelRequestCompleted(null, new WellaNorException(t));
            }
        });
    }

    WellaNorChannelUser requestToJoinChannel(WellaNorChannel channel) throws WellaNorException {
        try {
            Response<WellaNorChannelUser> response = getApi().requestToJoinChannel(channel.id).execute();
            if (response.isSuccess()) {
                return response.body();
            } else {
                throw new WellaNorChannelException(response);
            }
        } catch (IOException e) {
            throw new WellaNorException(e);
        }
    }

    /**
     * Uses the accept-invitation endpoint. The callback form drops the returned channel, while the
     * blocking form returns it.
     */
    void joinChannel(WellaNorChannel channel, final WellaNorJoinChannelCallback callback) {
        getApi().acceptChannelInvitation(channel.id).enqueue(new Callback<WellaNorChannel>() {
            @Override
            public void onResponse(Response<WellaNorChannel> response, Retrofit retrofit) {
                if (response.isSuccess()) {
                    if (callback != null)
                        callback.onJoinChannelComplete(null);
                } else if (callback != null) {
                    callback.onJoinChannelComplete(new WellaNorJoinChannelException(response));
                }
            }

            @Override
            public void onFailure(Throwable t) {
                if (callback != null)
                    callback.onJoinChannelComplete(new WellaNorException(t));
            }
        });
    }

    WellaNorChannel joinChannel(WellaNorChannel channel) throws WellaNorException {
        try {
            Response<WellaNorChannel> response = getApi().acceptChannelInvitation(channel.id).execute();
            if (response.isSuccess()) {
                return response.body();
            } else {
                throw new WellaNorJoinChannelException(response);
            }
        } catch (IOException e) {
            throw new WellaNorException(e);
        }
    }

    /**
     * The phone number becomes a mutation sent through submitQuery; body errors come from
     * toException.
     */
    public void requestVerificationCode(
            WellaNorPhoneNumber phone,
            final WellaNorVerificationRequestCallback callback
    ) {
        String query = MutationBuilder.startVerificationMutation(phone);

        getApi().submitQuery(query).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Response<JsonObject> response, Retrofit retrofit) {
                if (callback == null) return;

                if (response.isSuccess()) {
                    ApiResponse graphResponse = WellaNorVerificationRequestResponse.parse(response.body());

                    if (graphResponse.isSuccessful()) {
                        callback.onVerificationRequested((WellaNorVerificationRequestResponse) graphResponse.body, null);
                    } else {
                        callback.onVerificationRequested(null, graphResponse.toException());
                    }
                } else {
                    callback.onVerificationRequested(null, new WellaNorApiException(response.code()));
                }
            }

            @Override
            public void onFailure(Throwable t) {
                if (callback != null)
                    callback.onVerificationRequested(null, new WellaNorException(t));
            }
        });
    }

    public WellaNorVerificationRequestResponse requestVerificationCode(WellaNorPhoneNumber phone) throws WellaNorException {
        String query = MutationBuilder.startVerificationMutation(phone);

        try {
            Response<JsonObject> response = getApi().submitQuery(query).execute();

            if (response.isSuccess()) {
                ApiResponse graphResponse = WellaNorVerificationRequestResponse.parse(response.body());

                if (graphResponse.isSuccessful()) {
                    return (WellaNorVerificationRequestResponse) graphResponse.body;
                } else {
                    throw graphResponse.toException();
                }
            } else {
                throw new WellaNorApiException(response.code());
            }
        } catch (IOException e) {
            throw new WellaNorException(e);
        }
    }

    /**
     * Pairs with requestVerificationCode: it sends the same phone number with the code the user
     * entered.
     */
    public void submitVerificationCode(
            WellaNorPhoneNumber phone,
            String code,
            final WellaNorVerificationCallback callback
    ) {
        String query = MutationBuilder.verifyCodeMutation(phone, code);

        getApi().submitQuery(query).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Response<JsonObject> response, Retrofit retrofit) {
                if (callback == null) return;

                if (response.isSuccess()) {
                    ApiResponse graphResponse = WellaNorVerificationResponse.parse(response.body());

                    if (graphResponse.isSuccessful()) {
                        callback.onVerificationCompleted((WellaNorVerificationResponse) graphResponse.body, null);
                    } else {
                        callback.onVerificationCompleted(null, graphResponse.toException());
                    }
                } else {
                    callback.onVerificationCompleted(null, new WellaNorApiException(response.code()));
                }
            }

            @Override
            public void onFailure(Throwable t) {
                if (callback != null)
                    callback.onVerificationCompleted(null, new WellaNorException(t));
            }
        });
    }

    public WellaNorVerificationResponse submitVerificationCode(
            WellaNorPhoneNumber phone,
            String code
    ) throws WellaNorException {
        String query = MutationBuilder.verifyCodeMutation(phone, code);

        try {
            Response<JsonObject> response = getApi().submitQuery(query).execute();

            if (response.isSuccess()) {
                ApiResponse graphResponse = WellaNorVerificationResponse.parse(response.body());

                if (graphResponse.isSuccessful()) {
                    return (WellaNorVerificationResponse) graphResponse.body;
                } else {
                    throw graphResponse.toException();
                }
            } else {
                throw new WellaNorApiException(response.code());
            }
        } catch (IOException e) {
            throw new WellaNorException(e);
        }
    }

    /**
     * Non-success statuses become WellaNorChannelException.
     */
    void getChannelUsers(
            WellaNorChannel channel,
            int page,
            int pageSize,
            final WellaNorFetchCallback<PaginatedResponse<List<WellaNorChannelUser>>> callback
    ) {
        getApi().getChannelUsers(channel.id, page, pageSize).enqueue(new Callback<List<WellaNorChannelUser>>() {
            @Override
            public void onResponse(Response<List<WellaNorChannelUser>> response, Retrofit retrofit) {
                if (response.isSuccess()) {
                    if (callback != null)
                        callback.onFetchComplete(new PaginatedResponse<>(response), null);
                } else if (callback != null) {
                    callback.onFetchComplete(null, new WellaNorChannelException(response));
                }
            }

            @Override
            public void onFailure(Throwable t) {
                if (callback != null)
                    callback.onFetchComplete(null, new WellaNorException(t));
            }
        });
    }

    PaginatedResponse<List<WellaNorChannelUser>> getChannelUsers(
            WellaNorChannel channel,
            int page,
            int pageSize
    ) throws WellaNorException {
        try {
            Response<List<WellaNorChannelUser>> response = getApi().getChannelUsers(channel.id, page, pageSize).execute();
            if (response.isSuccess()) {
                return new PaginatedResponse<>(response);
            } else {
                throw new WellaNorChannelException(response);
            }
        } catch (IOException e) {
            throw new WellaNorException(e);
        }
    }

    /**
     * Non-success statuses become WellaNorChannelAccessException, as for invitations.
     */
    void getChannelRequests(
            WellaNorChannel channel,
            int page, int pageSize,
            final WellaNorFetchCallback<PaginatedResponse<List<WellaNorChannelUser>>> callback
    ) {
        getApi().getChannelRequests(channel.id, page, pageSize).enqueue(new Callback<List<WellaNorChannelUser>>() {
            @Override
            public void onResponse(Response<List<WellaNorChannelUser>> response, Retrofit retrofit) {
                if (response.isSuccess()) {
                    if (callback != null)
                        callback.onFetchComplete(new PaginatedResponse<>(response), null);
                } else if (callback != null) {
                    callback.onFetchComplete(null, new WellaNorChannelAccessException(response));
                }
            }

            @Override
            public void onFailure(Throwable t) {
                if (callback != null)
                    callback.onFetchComplete(null, new WellaNorException(t));
            }
        });
    }

    PaginatedResponse<List<WellaNorChannelUser>> getChannelRequests(
            WellaNorChannel channel,
            int page,
            int pageSize
    ) throws WellaNorException {
        try {
            Response<List<WellaNorChannelUser>> response = getApi().getChannelRequests(channel.id, page, pageSize).execute();
            if (response.isSuccess()) {
                return new PaginatedResponse<>(response);
            } else {
                throw new WellaNorChannelAccessException(response);
            }
        } catch (IOException e) {
            throw new WellaNorException(e);
        }
    }

    /**
     * The server returns the channel, which is passed to the callback.
     */
    void subscribeToChannelEvents(
            WellaNorChannel channel,
            final WellaNorChannelSubscriptionCallback callback
    ) {
        getApi().subscribeToChannelEvents(channel.id).enqueue(new Callback<WellaNorChannel>() {
            @Override
            public void onResponse(Response<WellaNorChannel> response, Retrofit retrofit) {
                if (response.isSuccess()) {
                    if (callback != null)
                        callback.onSubscribedToChannelEvents(response.body(), null);
                } else if (callback != null) {
                    callback.onSubscribedToChannelEvents(null, new WellaNorChannelSubscriptionException(response));
                }
            }

            @Override
            public void onFailure(Throwable t) {
                if (callback != null)
                    callback.onSubscribedToChannelEvents(null, new WellaNorException(t));
            }
        });
    }

    WellaNorChannel subscribeToChannelEvents(
            WellaNorChannel channel
    ) throws WellaNorException {
        try {
            Response<WellaNorChannel> response = getApi().subscribeToChannelEvents(channel.id).execute();
            if (response.isSuccess()) {
                return response.body();
            } else {
                throw new WellaNorChannelSubscriptionException(response);
            }
        } catch (IOException e) {
            throw new WellaNorException(e);
        }
    }

    /**
     * Errors map to the same subscription exception as subscribing.
     */
    void unsubscribeFromChannelEvents(
            WellaNorChannel channel,
            final WellaNorChannelSubscriptionCallback callback
    ) {
        getApi().unsubscribeFromChannelEvents(channel.id).enqueue(new Callback<WellaNorChannel>() {
            @Override
            public void onResponse(Response<WellaNorChannel> response, Retrofit retrofit) {
                if (response.isSuccess()) {
                    if (callback != null)
                        callback.onUnsubscribeFromChannelEvents(response.body(), null);
                } else if (callback != null) {
                    callback.onUnsubscribeFromChannelEvents(null, new WellaNorChannelSubscriptionException(response));
                }
            }

            @Override
            public void onFailure(Throwable t) {
                if (callback != null)
                    callback.onUnsubscribeFromChannelEvents(null, new WellaNorException(t));
            }
        });
    }

    WellaNorChannel unsubscribeFromChannelEvents(
            WellaNorChannel channel
    ) throws WellaNorException {
        try {
            Response<WellaNorChannel> response = getApi().unsubscribeFromChannelEvents(channel.id).execute();
            if (response.isSuccess()) {
                return response.body();
            } else {
                throw new WellaNorChannelSubscriptionException(response);
            }
        } catch (IOException e) {
            throw new WellaNorException(e);
        }
    }

    /**
     * The data map is sent as the body; the returned channel is not written to the channel cache.
     */
    WellaNorChannel updateChannel(
            WellaNorChannel channel,
            Map<String, Object> data
    ) throws WellaNorException {
        try {
            Response<WellaNorChannel> response = getApi().updateChannel(channel.id, data).execute();
            if (response.isSuccess()) {
                return response.body();
            } else {
                throw new WellaNorUpdateChannelException(response);
            }
        } catch (IOException e) {
            throw new WellaNorException(e);
        }
    }

    void updateChannel(
            WellaNorChannel channel,
            Map<String, Object> data,
            final WellaNorUpdateCallback<WellaNorChannel> callback
    ) {
        getApi().updateChannel(channel.id, data).enqueue(new Callback<WellaNorChannel>() {
            @Override
            public void onResponse(Response<WellaNorChannel> response, Retrofit retrofit) {
                if (response.isSuccess()) {
                    if (callback != null)
                        callback.onUpdateComplete(response.body(), null);
                } else if (callback != null) {
                    callback.onUpdateComplete(null, new WellaNorUpdateChannelException(response));
                }
            }

            @Override
            public void onFailure(Throwable t) {
                if (callback != null)
                    callback.onUpdateComplete(null, new WellaNorException(t));
            }
        });
    }

    /**
     * Sends the image with the same multipart key form as the avatar upload; failures map to
     * WellaNorApiException.
     */
    WellaNorChannel updateChannelImage(
            WellaNorChannel channel,
            File file
    ) throws WellaNorException {
        RequestBody body = RequestBody.create(MediaType.parse("application/octet-stream"), file);
        Map<String, RequestBody> map = new HashMap<>();
        map.put("file\"; filename=\"" + file.getName(), body);

        try {
            Response<WellaNorChannel> response = getApi().updateChannelImage(channel.id, map).execute();

            if (response.isSuccess()) {
                return response.body();
            } else {
                throw new WellaNorApiException(response);
            }
        } catch (IOException e) {
            throw new WellaNorException(e);
        }
    }

    void updateChannelImage(
            WellaNorChannel channel,
            File file,
            final WellaNorUpdateCallback<WellaNorChannel> callback
    ) {
        RequestBody body = RequestBody.create(MediaType.parse("application/octet-stream"), file);
        Map<String, RequestBody> map = new HashMap<>();
        map.put("file\"; filename=\"" + file.getName(), body);

        getApi().updateChannelImage(channel.id, map).enqueue(new Callback<WellaNorChannel>() {
            @Override
            public void onResponse(Response<WellaNorChannel> response, Retrofit retrofit) {
                if (response.isSuccess()) {
                    if (callback != null)
                        callback.onUpdateComplete(response.body(), null);
                } else if (callback != null) {
                    callback.onUpdateComplete(null, new WellaNorApiException(response));
                }
            }

            @Override
            public void onFailure(Throwable t) {
                if (callback != null)
                    callback.onUpdateComplete(null, new WellaNorException(t));
            }
        });
    }

    /**
     * Keeps the caller's channel when one is set; otherwise it tries the cache alone, with no
     * network fallback, so the channel can come back null.
     */
    WellaNorMessage updateMessage(
            WellaNorMessage message,
            Map<String, Object> data
    ) throws WellaNorException {
        try {
            Response<WellaNorMessage> response = getApi().updateMessage(message.id, data).execute();

            if (response.isSuccess()) {
                if (message.channel != null) {
                    WellaNorMessage updatedMessage = response.body();
                    updatedMessage.channel = message.channel;
                    return updatedMessage;
                } else {
                    WellaNorMessage updatedMessage = response.body();
                    updatedMessage.channel = mCache.loadChannel(updatedMessage.channelId);
                    return updatedMessage;
                }
            } else {
                throw new WellaNorUpdateMessageException(response);
            }
        } catch (IOException e) {
            throw new WellaNorException(e);
        }
    }

    /**
     * The callback form always copies the caller's channel, even when it is null, and never
     * consults the cache.
     */
    void updateMessage(
            final WellaNorMessage message,
            Map<String, Object> data,
            final WellaNorUpdateCallback<WellaNorMessage> callback
    ) {
        getApi().updateMessage(message.id, data).enqueue(new Callback<WellaNorMessage>() {
            @Override
            public void onResponse(Response<WellaNorMessage> response, Retrofit retrofit) {
                if (response.isSuccess()) {
                    if (callback != null) {
                        WellaNorMessage updatedMessage = response.body();
                        updatedMessage.channel = message.channel;
                        callback.onUpdateComplete(updatedMessage, null);
                    }
                } else if (callback != null) {
                    callback.onUpdateComplete(null, new WellaNorUpdateMessageException(response));
                }
            }

            @Override
            public void onFailure(Throwable t) {
                if (callback != null)
                    callback.onUpdateComplete(null, new WellaNorException(t));
            }
        });
    }

    /**
     * Same approach as removeUserMeta: the server returns nothing, so the result is built from new
     * WellaNorMessage(message) with the keys removed.
     */
    WellaNorMessage removeMessageMeta(
            final WellaNorMessage message,
            final List<String> metaKeys
    ) throws WellaNorException {
        try {
            Response<Void> response = getApi().removeMessageMeta(message.id, metaKeys).execute();

            if (response.isSuccess()) {
                WellaNorMessage updatedMessage = new WellaNorMessage(message);

                if (updatedMessage.data != null) {
                    for (String key : metaKeys) {
                        updatedMessage.data.remove(key);
                    }
                }

                return updatedMessage;
            } else {
                throw new WellaNorUpdateMessageException(response);
            }
        } catch (IOException e) {
            throw new WellaNorException(e);
        }
    }

    void removeMessageMeta(
            final WellaNorMessage message,
            final List<String> metaKeys,
            final WellaNorUpdateCallback<WellaNorMessage> callback
    ) {
        getApi().removeMessageMeta(message.id, metaKeys).enqueue(new Callback<Void>() {
            @Override
            public void onResponse(Response<Void> response, Retrofit retrofit) {
                if (response.isSuccess()) {
                    if (callback != null) {
                        WellaNorMessage updatedMessage = new WellaNorMessage(message);

                        if (updatedMessage.data != null) {
                            for (String key : metaKeys) {
                                updatedMessage.data.remove(key);
                            }
                        }

                        callback.onUpdateComplete(updatedMessage, null);
                    }
                } else if (callback != null) {
                    callback.onUpdateComplete(null, new WellaNorUpdateMessageException(response));
                }
            }

            @Override
            public void onFailure(Throwable t) {
                if (callback != null)
                    callback.onUpdateComplete(null, new WellaNorException(t));
            }
        });
    }

    /**
     * On success the callback receives the message object that was passed in, since the server
     * returns no body.
     */
    void removeMessage(
            final WellaNorMessage message,
            final WellaNorRemoveCallback<WellaNorMessage> callback
    ) {
        getApi().deleteMessage(message.id).enqueue(new Callback<Void>() {
            @Override
            public void onResponse(Response<Void> response, Retrofit retrofit) {
                if (response.isSuccess()) {
                    if (callback != null)
                        callback.onRemoveCompleted(message, null);
                } else if (callback != null) {
                    callback.onRemoveCompleted(null, new WellaNorDeleteMessageException(response));
                }
            }

            @Override
            public void onFailure(Throwable t) {
                if (callback != null)
                    callback.onRemoveCompleted(null, new WellaNorException(t));
            }
        });
    }

    void removeMessage(final WellaNorMessage message) throws WellaNorException {
        try {
            Response<Void> response = getApi().deleteMessage(message.id).execute();
            if (!response.isSuccess()) {
                throw new WellaNorDeleteMessageException(response);
            }
        } catch (IOException e) {
            throw new WellaNorException(e);
        }
    }

    /**
     * The channel cache is not updated when a channel is deleted.
     */
    void removeChannel(final WellaNorChannel channel, final WellaNorRemoveCallback<WellaNorChannel> callback) {
        getApi().deleteChannel(channel.id).enqueue(new Callback<Void>() {
            @Override
            public void onResponse(Response<Void> response, Retrofit retrofit) {
                if (response.isSuccess()) {
                    if (callback != null)
                        callback.onRemoveCompleted(channel, null);
                } else if (callback != null) {
                    callback.onRemoveCompleted(null, new WellaNorDeleteChannelException(response));
                }
            }

            @Override
            public void onFailure(Throwable t) {
                if (callback != null)
                    callback.onRemoveCompleted(null, new WellaNorException(t));
            }
        });
    }

    void removeChannel(final WellaNorChannel channel) throws WellaNorException {
        try {
            Response<Void> response = getApi().deleteChannel(channel.id).execute();
            if (!response.isSuccess()) {
                throw new WellaNorDeleteChannelException(response);
            }
        } catch (IOException e) {
            throw new WellaNorException(e);
        }
    }

    /**
     * On success the callback receives the user that was passed in.
     */
    void removeUserFromChannel(
            final WellaNorUser user,
            final WellaNorChannel channel,
            final WellaNorRemoveCallback<WellaNorUser> callback
    ) {
        getApi().removeChannelUser(channel.id, user.id).enqueue(new Callback<Void>() {
            @Override
            public void onResponse(Response<Void> response, Retrofit retrofit) {
                if (response.isSuccess()) {
                    if (callback != null)
                        callback.onRemoveCompleted(user, null);
                } else if (callback != null) {
                    callback.onRemoveCompleted(null, new WellaNorRemoveChannelUserException(response));
                }
            }

            @Override
            public void onFailure(Throwable t) {
                if (callback != null)
                    callback.onRemoveCompleted(null, new WellaNorException(t));
            }
        });
    }

    void removeUserFromChannel(
            WellaNorUser user,
            WellaNorChannel channel
    ) throws WellaNorException {
        try {
            Response<Void> response = getApi().removeChannelUser(channel.id, user.id).execute();
            if (!response.isSuccess()) {
                throw new WellaNorRemoveChannelUserException(response);
            }
        } catch (IOException e) {
            throw new WellaNorException(e);
        }
    }

    /**
     * The permission flags are sent as given; the callback receives only an error, or null on
     * success.
     */
    void updatePermissions(
            final WellaNorUser user,
            final WellaNorChannel channel,
            Map<String, Boolean> data,
            final WellaNorUpdatePermissionsCallback callback
    ) {
        getApi().modifyChannelUserPermissions(channel.id, user.id, data).enqueue(new Callback<Void>() {
            @Override
            public void onResponse(Response<Void> response, Retrofit retrofit) {
                if (response.isSuccess()) {
                    if (callback != null)
                        callback.onPermissionsUpdated(null);
                } else if (callback != null) {
                    callback.onPermissionsUpdated(new WellaNorUpdateChannelUserException(response));
                }
            }

            @Override
            public void onFailure(Throwable t) {
                if (callback != null)
                    callback.onPermissionsUpdated(new WellaNorException(t));
            }
        });
    }

    void updatePermissions(
            WellaNorUser user,
            WellaNorChannel channel,
            Map<String, Boolean> data
    ) throws WellaNorException {
        try {
            Response<Void> response = getApi().modifyChannelUserPermissions(channel.id, user.id, data).execute();

            if (!response.isSuccess()) {
                throw new WellaNorUpdateChannelUserException(response);
            }
        } catch (IOException e) {
            throw new WellaNorException(e);
        }
    }

    /**
     * Asks PackageManager about this app's package, unlike registerBluetoothScoStateListener,
     * which uses checkCallingOrSelfPermission.
     */
    boolean isPermissionGranted(String permission) {
        return mContext.getPackageManager().checkPermission(permission, mContext.getPackageName()) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Writes a page of channels in the background. IOException is swallowed, so a failed cache
     * write is never reported to anyone.
     */
    static final class ChannelCacheTask extends AsyncTask<Void, Void, Void> {
        private List<WellaNorChannel> channels;
        private ChannelStorage cache;

        public ChannelCacheTask(ChannelStorage cache, List<WellaNorChannel> channels) {
            this.channels = channels;
            this.cache = cache;
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                cache.saveChannels(channels);
            } catch (IOException ignored) {

            }

            return null;
        }
    }

    /**
     * Attaches a channel to a fetched message off the main thread. AsyncTask makes error, written
     * in doInBackground, visible in onPostExecute.
     */
    static final class MessageFetchTask extends AsyncTask<Void, Void, WellaNorChannel> {
        private WellaNorClient client;

        private WellaNorFetchCallback<WellaNorMessage> callback;

        private WellaNorMessage message;

        private WellaNorException error;

        public MessageFetchTask(WellaNorClient client, WellaNorMessage message, WellaNorFetchCallback<WellaNorMessage> callback) {
            this.client = client;
            this.message = message;
            this.callback = callback;
        }

        @Override
        protected WellaNorChannel doInBackground(Void... params) {
            WellaNorChannel channel = client.getCache().loadChannel(message.channelId);

            if (channel == null) {
                try {
                    // A failure to fetch the channel is kept for the callback and leaves channel null.
                    channel = client.getChannel(message.channelId);
                } catch (Exception e) {
                    // Any failure, checked or not, is kept as a WellaNorException for the
                    // callback.
                    error = e instanceof WellaNorException ? (WellaNorException) e : new WellaNorException(e);
                }
            }

            return channel;
        }

        @Override
        protected void onPostExecute(WellaNorChannel channel) {
            super.onPostExecute(channel);

            // A found channel gives the message with its channel attached. No channel with a
            // recorded error gives that error.
            if (channel != null && callback != null) {
                message.channel = channel;
                callback.onFetchComplete(message, null);
            } else if (callback != null && error != null) {
                callback.onFetchComplete(null, error);
            }
        }
    }

    /**
     * The pagination is read from the response in the constructor, while the response is still on
     * hand.
     */
    static final class HistoryFetchTask extends AsyncTask<Void, Void, Map<WellaNorChannel, List<WellaNorMessage>>> {
        private WellaNorClient client;

        private List<WellaNorChannelHistory> histories;

        private WellaNorFetchCallback<PaginatedResponse<Map<WellaNorChannel, List<WellaNorMessage>>>> callback;

        private Pagination pagination;

        public HistoryFetchTask(WellaNorClient client, Response<List<WellaNorChannelHistory>> response, WellaNorFetchCallback<PaginatedResponse<Map<WellaNorChannel, List<WellaNorMessage>>>> callback) {
            this.client = client;
            this.histories = response.body();
            this.pagination = new Pagination(response);
            this.callback = callback;
        }

        /**
         * For each history it tries the cache, then the network. A history whose channel cannot be
         * resolved is dropped, and fetch errors are swallowed. For example, c1 cached and c2
         * failing gives a map with only c1.
         */
        private Map<WellaNorChannel, List<WellaNorMessage>> buildChannelMap() {
            Map<WellaNorChannel, List<WellaNorMessage>> channelMap = new HashMap<>();
            for (WellaNorChannelHistory history : histories) {
                WellaNorChannel channel = client.getCache().loadChannel(history.id);

                if (channel == null) {
                    try {
                        channel = client.getChannel(history.id);
                    } catch (Exception ignored) {

                    }
                }

                if (channel != null) {
                    // Keyed by WellaNorChannel equality. If two histories resolve to equal
                    // channels, the later one's list replaces the earlier one.
                    channelMap.put(channel, new ArrayList<WellaNorMessage>());

                    for (WellaNorMessage m : history.messages) {
                        // Each message gets the resolved channel instance, which is also its map
                        // key.
                        m.channel = channel;
                        channelMap.get(channel).add(m);
                    }
                }
            }
            return channelMap;
        }

        @Override
        protected Map<WellaNorChannel, List<WellaNorMessage>> doInBackground(Void... params) {
            return buildChannelMap();
        }

        @Override
        protected void onPostExecute(Map<WellaNorChannel, List<WellaNorMessage>> channelMap) {
            super.onPostExecute(channelMap);

            // Always reports success with a null error, even when channels were dropped or the map
            // is empty.
            if (callback != null) {
                callback.onFetchComplete(new PaginatedResponse<>(channelMap, pagination), null);
            }
        }
    }
}
