// Stand-in for the OpenTok SDK's Connection (see Session): one client's connection to a session.
package com.opentok.android;

import java.util.UUID;

public class Connection {
    private final String connectionId = UUID.randomUUID().toString();
    private final long creationTime = System.currentTimeMillis();

    public String getConnectionId() {
        return connectionId;
    }

    public long getCreationTime() {
        return creationTime;
    }
}
