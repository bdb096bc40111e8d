// Stand-in for the OpenTok SDK's OpentokError (the SDK is native, not served here, and is a hosted
// video service): what failed, and where.
package com.opentok.android;

public class OpentokError {
    public enum Domain { SessionErrorDomain, PublisherErrorDomain }

    private final Domain domain;
    private final String message;

    OpentokError(Domain domain, String message) {
        this.domain = domain;
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return domain + ": " + message;
    }
}
