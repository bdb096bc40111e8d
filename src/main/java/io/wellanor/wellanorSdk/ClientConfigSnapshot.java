package io.wellanor.wellanorSdk;

/**
 * A structure that snapshots several client configuration values.
 */
final class ClientConfigSnapshot {
    String sessionToken;
    String appKey;
    String appSecret;
    String serverUrl;

    String path;
    String query;

    boolean secure;

    public ClientConfigSnapshot(final WellaNorClient client,
            final WellaNorConfiguration configuration) {
        this.sessionToken = client.getSessionToken();
        this.appKey = configuration.appKey;
        this.appSecret = configuration.appSecret;
        this.serverUrl = configuration.getServerUrl();
        try {
            // An exception from isSecure marks the snapshot insecure instead of failing
            // construction. path and query are not set here.
            this.secure = configuration.isSecure();
        } catch (Exception e) {
            this.secure = false;
        }
    }
}
