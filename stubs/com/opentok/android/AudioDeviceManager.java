// Stand-in for the OpenTok SDK's AudioDeviceManager (see Session): holds the audio device that
// publishers use.
package com.opentok.android;

public final class AudioDeviceManager {
    private static BaseAudioDevice audioDevice;

    private AudioDeviceManager() {
    }

    public static synchronized void setAudioDevice(BaseAudioDevice device) {
        audioDevice = device;
    }

    public static synchronized BaseAudioDevice getAudioDevice() {
        return audioDevice;
    }
}
