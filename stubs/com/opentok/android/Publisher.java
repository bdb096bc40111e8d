// Stand-in for the OpenTok SDK's Publisher (the SDK is native, not served here, and the camera is
// a device): a publisher with a plain view in place of the camera preview; it cycles through the
// device's cameras (index 0 the back one, 1 the front) and reports each change.
package com.opentok.android;

import android.content.Context;
import android.graphics.Color;
import android.hardware.Camera;
import android.view.View;

public class Publisher extends PublisherKit {
    public interface CameraListener {
        void onCameraChanged(Publisher publisher, int newCameraId);

        void onCameraError(Publisher publisher, OpentokError error);
    }

    public static class Builder {
        private final Context context;

        public Builder(Context context) {
            this.context = context;
        }

        public Publisher build() {
            return new Publisher(context);
        }
    }

    private final BaseVideoRenderer renderer = new BaseVideoRenderer();
    private final View view;
    private CameraListener cameraListener;
    private int cameraIndex;

    private Publisher(Context context) {
        super(context);
        view = new View(context);
        view.setBackgroundColor(Color.BLACK);
    }

    public View getView() {
        return view;
    }

    public BaseVideoRenderer getRenderer() {
        return renderer;
    }

    public void setCameraListener(CameraListener listener) {
        cameraListener = listener;
    }

    public void cycleCamera() {
        int cameras = Camera.getNumberOfCameras();
        if (cameras == 0) {
            final OpentokError error = new OpentokError(OpentokError.Domain.PublisherErrorDomain, "No camera");
            main.post(() -> {
                if (cameraListener != null) cameraListener.onCameraError(this, error);
            });
            return;
        }
        // With one camera there is nothing to cycle to.
        if (cameras < 2) return;
        cameraIndex = (cameraIndex + 1) % cameras;
        final int index = cameraIndex;
        main.post(() -> {
            if (cameraListener != null) cameraListener.onCameraChanged(this, index);
        });
    }
}
