// Stand-in for the OpenTok SDK's Connection (see Session): one client's connection to a session.
package com.opentok.android;

public class Connection {
    Connection() {
    }
}
