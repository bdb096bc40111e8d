// Stand-in for the OpenTok SDK's BaseAudioDevice (see Session): the audio input and output a
// session uses, set through AudioDeviceManager. A publisher starts the capturer when its stream
// is created and stops it when the stream ends.
package com.opentok.android;

public abstract class BaseAudioDevice {
    public abstract boolean startCapturer();

    public abstract boolean stopCapturer();
}
