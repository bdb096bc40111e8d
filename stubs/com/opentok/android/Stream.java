// Stand-in for the OpenTok SDK's Stream (see Session): the audio and video one connection
// publishes into a session.
package com.opentok.android;

import java.util.UUID;

public class Stream {
    private final String streamId = UUID.randomUUID().toString();
    private final Connection connection;

    Stream(Connection connection) {
        this.connection = connection;
    }

    public String getStreamId() {
        return streamId;
    }

    public Connection getConnection() {
        return connection;
    }
}
