/*
 * Stand-in for the work of libvoicelayersdk.so, the native audio side of the bundled PTT SDK, which can't be
 * had here (the C stand-in stubs/voicelayer/voicelayersdk.c hands every native method of WellaNorClient on to
 * the method of the same name here). It does what the library does, with a tone in place of the microphone
 * and no speaker:
 * - recording: startRecord takes the message id and the signed upload payload the SDK built
 *   ("channel=<id>\n<query>&auth_signature=<sig>\n<message json>"), reports the recorder and the upload as
 *   started, and posts the message to its media server (POST apps/<appId>/channels/<id>/messages?<query>,
 *   body: the message JSON, a newline, the audio: none yet); stopRecord ends it with its length and posts it
 *   again with a 440 Hz tone of that length (8 kHz 16-bit WAV), reporting the upload finished or failed (the
 *   HTTP status as code);
 * - playback: startPlay downloads the message's audio (GET messages/<id>/audio with the user token; a message
 *   still being recorded is waited for) and "plays" it for its length, reporting download, start, pause,
 *   resume and finish.
 * Events go to WellaNorClient's notifyRecorderEvent / notifyUploadEvent / notifyPlayerEvent, as the library
 * calls them through JNI. QUIC and the optimistic receiver stay off (as the SDK leaves them).
 */
package voicelayer;

import io.wellanor.wellanorSdk.WellaNorClient;
import io.wellanor.wellanorSdk.WellaNorConfiguration;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class VoiceLayer {
    static final int RATE = 8000;

    private static volatile String serverUrl, appId;

    /** The recording under way: its message id, upload payload and start time. */
    private static String recordingId, recordingPayload;
    private static long recordingStart;

    /** Failed uploads kept for a retry: message id -> audio. */
    private static final Map<String, byte[]> failed = new ConcurrentHashMap<>();
    private static final Set<String> uploading = ConcurrentHashMap.newKeySet();
    private static final Set<String> cancelled = ConcurrentHashMap.newKeySet();
    /** Uploads run one after another: a recording's end after its start. */
    private static final ExecutorService uploads = Executors.newSingleThreadExecutor();

    /** The message being played and its state. */
    private static volatile String playing;
    private static volatile boolean paused, stopped;

    private VoiceLayer() {}

    // ------------------------------------------------------------------ set-up

    static void init(String packageName, String cacheDir, String url, String app, String key, String secret) {
        serverUrl = url;
        appId = app;
    }

    static void release() { stopPlay(); resetRecorder(); }

    /** The server URL init was given; off a device init isn't called, so it's the SDK configuration's. */
    private static String server() throws ReflectiveOperationException {
        if (serverUrl != null) return serverUrl;
        Method m = WellaNorConfiguration.class.getDeclaredMethod("getServerUrl");
        m.setAccessible(true);
        return (String) m.invoke(WellaNorClient.getInstance().getConfiguration());
    }

    private static String app() {
        return appId != null ? appId : WellaNorClient.getInstance().getConfiguration().appId;
    }

    // ------------------------------------------------------------------ recorder and upload

    static synchronized void startRecord(String messageId, String payload) {
        recordingId = messageId;
        recordingPayload = payload;
        recordingStart = System.currentTimeMillis();
        uploading.add(messageId);
        notify("notifyRecorderEvent", null, 1);
        notify("notifyUploadEvent", messageId, 1);
        // The upload streams while recording: the server shows the message as being recorded.
        uploads.execute(() -> {
            int code = post(payload, new byte[0]);
            if (code / 100 == 2) notify("notifyUploadEvent", messageId, 2);
        });
    }

    static synchronized float stopRecord() {
        if (recordingId == null) return 0;
        final String id = recordingId, payload = recordingPayload;
        float seconds = (System.currentTimeMillis() - recordingStart) / 1000f;
        recordingId = null;
        final byte[] audio = tone(seconds);
        notify("notifyRecorderEvent", null, 2);
        uploads.execute(() -> upload(id, payload, audio));
        return seconds;
    }

    static synchronized void resetRecorder() {
        if (recordingId != null) uploading.remove(recordingId);
        recordingId = null;
    }

    static void cancelUpload(String messageId) {
        if (uploading.remove(messageId)) cancelled.add(messageId);
    }

    static boolean isUploadingMessage(String messageId) { return uploading.contains(messageId); }

    static void uploadFailedMessage(String messageId, String payload) {
        byte[] audio = failed.remove(messageId);
        if (audio == null) { notify("notifyUploadEvent", messageId, 404); return; }
        uploading.add(messageId);
        notify("notifyUploadEvent", messageId, 1);
        uploads.execute(() -> upload(messageId, payload, audio));
    }

    static void discardFailedMessage(String messageId) { failed.remove(messageId); }

    /** Completes the upload with the audio, reporting it finished or failed (the HTTP status as code). */
    private static void upload(String id, String payload, byte[] audio) {
        int code = post(payload, audio);
        if (cancelled.remove(id)) return;
        uploading.remove(id);
        if (code / 100 == 2) {
            notify("notifyUploadEvent", id, 3);
        } else {
            failed.put(id, audio);
            notify("notifyUploadEvent", id, code);
        }
    }

    /** Posts the payload's message with the audio to the media server named in it; the HTTP status, 600 when unreachable. */
    private static int post(String payload, byte[] audio) {
        try {
            String[] lines = payload.split("\n", 3);
            String channel = lines[0].substring("channel=".length());
            String json = lines[2];
            String media = json.contains("\"media_server\":\"") ? json.replaceAll(".*\"media_server\":\"([^\"]*)\".*", "$1") : server();
            if (!media.endsWith("/")) media += "/";
            HttpURLConnection c = (HttpURLConnection) new URL(media + "apps/" + app() + "/channels/" + channel + "/messages?" + lines[1]).openConnection();
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/octet-stream");
            c.setRequestProperty("Authorization", "Bearer " + userToken());
            try (OutputStream out = c.getOutputStream()) {
                out.write((json + "\n").getBytes(StandardCharsets.UTF_8));
                out.write(audio);
            }
            int code = c.getResponseCode();
            c.disconnect();
            return code;
        } catch (Exception e) {
            return 600;
        }
    }

    /** A 440 Hz tone of the given length: 8 kHz, 16-bit mono WAV. */
    static byte[] tone(float seconds) {
        int samples = Math.max(1, (int) (seconds * RATE));
        byte[] wav = new byte[44 + samples * 2];
        java.nio.ByteBuffer b = java.nio.ByteBuffer.wrap(wav).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + samples * 2).put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII))
                .putInt(16).putShort((short) 1).putShort((short) 1).putInt(RATE).putInt(RATE * 2).putShort((short) 2).putShort((short) 16)
                .put("data".getBytes(StandardCharsets.US_ASCII)).putInt(samples * 2);
        for (int i = 0; i < samples; i++) b.putShort((short) (8000 * Math.sin(2 * Math.PI * 440 * i / RATE)));
        return wav;
    }

    // ------------------------------------------------------------------ player

    static void startPlay(String messageId, String token) {
        playing = messageId;
        paused = false;
        stopped = false;
        notify("notifyPlayerEvent", messageId, 7);
        byte[] audio;
        try {
            notify("notifyPlayerEvent", messageId, 8);
            HttpURLConnection c;
            // A message still being recorded has its audio once the recording ends: wait up to 30 s.
            for (int tries = 0; ; tries++) {
                c = (HttpURLConnection) new URL(server() + "messages/" + messageId + "/audio").openConnection();
                c.setRequestProperty("Authorization", "Bearer " + token);
                if (c.getResponseCode() != 404 || tries == 150 || stopped || !messageId.equals(playing)) break;
                Thread.sleep(200);
            }
            if (c.getResponseCode() != 200) { notify("notifyPlayerEvent", messageId, c.getResponseCode()); return; }
            try (InputStream in = c.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                in.transferTo(out);
                audio = out.toByteArray();
            }
        } catch (Exception e) {
            notify("notifyPlayerEvent", messageId, 600);
            return;
        }
        notify("notifyPlayerEvent", messageId, 9);
        if (!messageId.equals(playing)) return;
        notify("notifyPlayerEvent", messageId, 1);
        long left = Math.max(0, audio.length - 44) * 1000L / (RATE * 2);
        while (left > 0 && !stopped && messageId.equals(playing)) {
            try { Thread.sleep(50); } catch (InterruptedException e) { break; }
            if (!paused) left -= 50;
        }
        if (messageId.equals(playing)) {
            playing = null;
            notify("notifyPlayerEvent", messageId, 2);
        }
    }

    static void stopPlay() { stopped = true; }

    static void pausePlay() {
        String id = playing;
        if (id != null && !paused) { paused = true; notify("notifyPlayerEvent", id, 3); }
    }

    static void resumePlay() {
        String id = playing;
        if (id != null && paused) { paused = false; notify("notifyPlayerEvent", id, 4); }
    }

    static void setAudioPlaybackStream(int stream) {}

    static void setMaximumUploadAttempts(int count) {}

    static void setMaximumDownloadAttempts(int count) {}

    // ------------------------------------------------------------------ QUIC and the optimistic receiver: off

    static void disableNativeQuicSupport() {}

    static void enableNativeQuicSupport(String quicServerUrl) {}

    static void connectNativeOptimisticReceiver() {}

    static void disconnectNativeOptimisticReceiver() {}

    static void startPingingQuicServer() {}

    static void stopPingingQuicServer() {}

    static void sendOptimisticReceiverCommand(String commandJson) {}

    static void didReceiveOptimisticMessageData(String messageId, byte[] audioData, int sequenceNumber) {}

    static void didStartReceivingOptimisticMessageData(String messageId) {}

    static void didFinishReceivingOptimisticMessageData(String messageId) {}

    // ------------------------------------------------------------------ calls back into the SDK, as through JNI

    private static void notify(String callback, String param, int event) {
        try {
            Method m = WellaNorClient.class.getDeclaredMethod(callback, String.class, int.class);
            m.setAccessible(true);
            m.invoke(null, param, event);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String userToken() throws ReflectiveOperationException {
        Method m = WellaNorClient.class.getDeclaredMethod("signJwt");
        m.setAccessible(true);
        return (String) m.invoke(null);
    }
}
