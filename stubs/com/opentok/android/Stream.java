// Stand-in for the OpenTok SDK's Stream (see Session): the audio and video one connection
// publishes into a session.
package com.opentok.android;

public class Stream {
    Stream() {
    }
}
