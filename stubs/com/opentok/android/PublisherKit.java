// Stand-in for the OpenTok SDK's PublisherKit (see Publisher): the side of a publisher that a
// session publishes; it reports its stream's life to its listener on the main thread and runs the
// audio device's capturer while the stream lives.
package com.opentok.android;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class PublisherKit {
    public interface PublisherListener {
        void onStreamCreated(PublisherKit publisher, Stream stream);

        void onStreamDestroyed(PublisherKit publisher, Stream stream);

        void onError(PublisherKit publisher, OpentokError error);
    }

    final Context context;
    final Handler main = new Handler(Looper.getMainLooper());
    private PublisherListener listener;
    private Stream stream;
    private Session session;

    PublisherKit(Context context) {
        this.context = context;
    }

    public void setPublisherListener(PublisherListener listener) {
        this.listener = listener;
    }

    void published(Session session, Stream stream) {
        this.session = session;
        this.stream = stream;
        BaseAudioDevice audio = AudioDeviceManager.getAudioDevice();
        if (audio != null) audio.startCapturer();
        main.post(() -> {
            if (listener != null) listener.onStreamCreated(this, stream);
        });
    }

    void unpublished() {
        final Stream ended = stream;
        if (ended == null) return;
        stream = null;
        session = null;
        BaseAudioDevice audio = AudioDeviceManager.getAudioDevice();
        if (audio != null) audio.stopCapturer();
        main.post(() -> {
            if (listener != null) listener.onStreamDestroyed(this, ended);
        });
    }

    void failed(String message) {
        final OpentokError error = new OpentokError(OpentokError.Domain.PublisherErrorDomain, message);
        main.post(() -> {
            if (listener != null) listener.onError(this, error);
        });
    }

    public void destroy() {
        if (session != null) session.unpublish(this);
    }
}
