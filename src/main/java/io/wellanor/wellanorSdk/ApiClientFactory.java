/*
 * Builds Retrofit services for the server API whose OkHttp interceptors sign every request with an
 * HS256 JSON Web Token: an app token while userId is null, a user token otherwise. The default
 * service also reads each response's Alt-Svc header and moves the shared ProtocolManager state
 * between TCP, QUIC_PROBE, QUIC_ADVERTISED and QUIC, notifying its listeners when QUIC is reached
 * or left. The alternate service sends the same headers but never touches protocol state, and
 * delivers callbacks on one dedicated thread. userId is read on every request, so changing it
 * affects later calls without rebuilding either service.
 */
package io.wellanor.wellanorSdk;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.squareup.okhttp.Interceptor;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import io.jsonwebtoken.JwtBuilder;
import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.SignatureAlgorithm;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.Date;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import retrofit.GsonConverterFactory;
import retrofit.Retrofit;

final class ApiClientFactory {

    /**
     * Source of the server URL, app key, app secret and subdomain; read when a service is built
     * and again each time a token is minted.
     */
    WellaNorConfiguration configuration;

    WellaNorApi api;

    boolean useAlternateApi;

    /**
     * While null, requests carry an app token; once set, they carry a user token with this value
     * as subject.
     */
    String userId;

    boolean initialized;

    /**
     * Helper method for parsing the quic server url from a response's Alt-Svc.
     * @param response response
     * @param param "quic", "v", etc
     * @return the payload associated with the parameter is specified Alt-Svc header
     */
    static String getAltSvcParam(final Response response, final String param) {
        // Without the header there is nothing to parse, so null is returned.
        final String header = response.header("alt-svc");

        if (header == null) {
            return null;
        }

        // Example: header quic=":443"; ma=100; v="36,35" splits into three parts; for param "v"
        // the part containing v= is trimmed and stripped of the name and quotes, giving 36,35, and
        // for "quic" it gives :443. The first part that contains the name wins.
        final String[] headerParts = header.split(";");

        for (final String headerPart : headerParts) {
            if (headerPart.contains(param + "=")) {
                return headerPart.trim().replace(param + "=", "").replace("\"", "");
            }
        }

        return null;
    }

    /**
     * The default service is built right away, so the configuration must already hold the server
     * URL.
     */
    public ApiClientFactory(final WellaNorConfiguration config) {
        this.configuration = config;
        this.api = buildDefaultApi();
        this.initialized = false;
    }

    final WellaNorApi buildDefaultApi() {
        OkHttpClient okHttpClient = new OkHttpClient();
        okHttpClient.interceptors().add(new Interceptor() {
            @Override
            public final Response intercept(final Chain chain) throws IOException {
                Request request = chain.request();

                Request.Builder builder = request.newBuilder();

                // The token is minted per request, so each request carries a fresh random id and
                // issue time.
                builder.addHeader("Authorization",
                        userId == null ? createAppToken() : createUserToken());

                builder.addHeader("Content-Type", "application/json");

                builder.addHeader("Accept", "application/json");

                // Headers are inspected only after the response arrives; the response itself is
                // returned unchanged.
                Response response = chain.proceed(builder.build());

                // Locking on the ProtocolManager keeps each read and update of protocolState in
                // one step when several responses are handled at once by this interceptor.
                synchronized (WellaNorClient.getInstance().getProtocolManager()) {
                // Parse Alt-Svc and check for quic.
                String quic = getAltSvcParam(response, "quic");
                // An advertised quic URL only matters in TCP or QUIC_PROBE; in any other state it
                // is ignored.
                if (!TextUtils.isEmpty(quic)) {
                    // Handle successful quick probe.

                    ProtocolManager protocolManager = WellaNorClient.getInstance()
                            .getProtocolManager();

                    boolean linkupActive = protocolManager.protocolState == ProtocolState.TCP
                            || protocolManager.protocolState == ProtocolState.QUIC_PROBE;

                    if (linkupActive) {
                        try {
                            // If the URL is rejected with MalformedURLException, the state change
                            // below is skipped.
                            protocolManager.client.getConfiguration().setQuicServerUrl(quic);

                            // TCP plus a URL moves to QUIC_ADVERTISED and waits for a matching
                            // version; QUIC_PROBE plus a URL completes the probe.
                            if (protocolManager.protocolState == ProtocolState.TCP) {
                                // The desired protocol was updated.
                                protocolManager.protocolState = ProtocolState.QUIC_ADVERTISED;
                            } else if (protocolManager.protocolState
                                    == ProtocolState.QUIC_PROBE) {
                                // The probe was successful
                                protocolManager.protocolState = ProtocolState.QUIC;
                                // Native QUIC support is enabled before listeners are told of
                                // QUIC, so a listener such as the connection switcher already sees
                                // it on.
                                protocolManager.client.setNativeQuicSupportEnabled(true);
                                for (ProtocolManager.ProtocolListener listener
                                        : protocolManager.listeners) {
                                    listener.onProtocolStateChanged(
                                            protocolManager.protocolState);
                                }
                            }

                        } catch (final MalformedURLException e) {
                            // Leave the protocol state unchanged.
                        }
                    }
                }

                // Parse the versions and check for v=36.
                boolean supportsProbedVersion = false;
                // The version list, for example 36,35, is split on commas and each entry compared
                // with 36 ignoring case.
                String versions = getAltSvcParam(response, "v");

                if (versions != null) {
                    for (String version : versions.split(",")) {
                        if (version.equalsIgnoreCase("36")) {
                            supportsProbedVersion = true;
                            break;
                        }
                    }
                }

                // URL and version can arrive in either order. Example: in TCP, a response with
                // both quic=":443" and v="36" first moves to QUIC_ADVERTISED in the block above,
                // then to QUIC here, enabling native support and notifying listeners.
                if (supportsProbedVersion) {
                    // The socket version negotiation was successful.
                    ProtocolManager protocolManager =
                            WellaNorClient.getInstance().getProtocolManager();

                    if (protocolManager.protocolState == ProtocolState.TCP) {
                        // We will want to perform the probe because the version has advertised
                        // support for the event link.
                        protocolManager.protocolState = ProtocolState.QUIC_PROBE;
                    } else if (protocolManager.protocolState == ProtocolState.QUIC_ADVERTISED) {
                        // If a URL and a version numbers have already been advertised,
                        // we have a winner!

                        protocolManager.protocolState = ProtocolState.QUIC;
                        protocolManager.client.setNativeQuicSupportEnabled(true);
                        for (ProtocolManager.ProtocolListener listener
                                : protocolManager.listeners) {
                            listener.onProtocolStateChanged(
                                    protocolManager.protocolState);
                        }
                    }
                } else {
                    // Disregard the quic server url and fallback to TCP.
                    ProtocolManager protocolManager =
                            WellaNorClient.getInstance().getProtocolManager();

                    // A response without version 36 drops any non-TCP state, QUIC included, back
                    // to TCP and disables native support; in TCP already it changes nothing and
                    // notifies no one.
                    boolean shouldNotify =
                            protocolManager.protocolState != ProtocolState.TCP;

                    if (shouldNotify) {
                        protocolManager.protocolState = ProtocolState.TCP;
                        protocolManager.client.setNativeQuicSupportEnabled(false);
                        for (ProtocolManager.ProtocolListener listener
                                : protocolManager.listeners) {
                            listener.onProtocolStateChanged(
                                    protocolManager.protocolState);
                        }
                    }
                }
                }

                return response;
            }
        });

        // Channel JSON goes through ChannelDeserializer. Other types use Gson's default mapping.
        final Gson gson = new GsonBuilder().registerTypeAdapter(WellaNorChannel.class,
                new WellaNorChannel.ChannelDeserializer()).create();
        // Retrofit turns WellaNorApi's declared methods into calls over this OkHttp client,
        // converting JSON with the Gson built above.
        return new Retrofit.Builder()
                .baseUrl(this.configuration.getServerUrl())
                .addConverterFactory(GsonConverterFactory.create(gson))
                .client(okHttpClient)
                .build()
                .create(WellaNorApi.class);
    }

    /**
     * Builds an api service whose callbacks run on a dedicated single thread.
     * @return WellaNorApi with a single threaded callback executor.
     */
    final WellaNorApi buildAlternateApi() {
        // Same headers as buildDefaultApi but without Alt-Svc handling, so calls through this
        // service never change the protocol state.
        OkHttpClient okHttpClient = new OkHttpClient();
        okHttpClient.interceptors().add(new Interceptor() {
            @Override
            public final Response intercept(final Chain chain) throws IOException {
                Request request = chain.request();

                Request.Builder builder = request.newBuilder();

                builder.addHeader("Authorization",
                        userId == null ? createAppToken() : createUserToken());

                builder.addHeader("Content-Type", "application/json");

                builder.addHeader("Accept", "application/json");

                return chain.proceed(builder.build());
            }
        });

        final Gson gson = new GsonBuilder().registerTypeAdapter(WellaNorChannel.class,
                new WellaNorChannel.ChannelDeserializer()).create();

        // One thread means callbacks run one after another in the order they were queued.
        ExecutorService executorService = Executors.newSingleThreadExecutor(new ThreadFactory() {
            @Override
            public final Thread newThread(final Runnable r) {
                Thread result = new Thread(r);
                result.setDaemon(false);
                result.setPriority(Thread.MAX_PRIORITY);
                return result;
            }
        });

        return new Retrofit.Builder()
                .baseUrl(this.configuration.getServerUrl())
                .addConverterFactory(GsonConverterFactory.create(gson))
                .callbackExecutor(executorService)
                .client(okHttpClient)
                .build()
                .create(WellaNorApi.class);
    }

    /**
     * Claims are a random id, the app key as issuer and the current time; dom is added only for a
     * non-empty subdomain. The key is appSecret's bytes in the platform default charset, so
     * appSecret must be non-null.
     */
    final String createAppToken() {
        JwtBuilder builder = Jwts.builder()
                .setId(UUID.randomUUID().toString())
                .setIssuer(this.configuration.appKey)
                .setIssuedAt(new Date(System.currentTimeMillis()));

        if (!TextUtils.isEmpty(this.configuration.subdomain)) {
            builder.claim("dom", this.configuration.subdomain);
        }

        return new StringBuilder()
                .append("Bearer ")
                .append(builder.signWith(SignatureAlgorithm.HS256,
                        this.configuration.appSecret.getBytes()).compact())
                .toString();
    }

    /**
     * Same as the app token but with userId as subject and never a dom claim; the interceptors
     * call it only when userId is non-null.
     */
    final String createUserToken() {
        return new StringBuilder()
                .append("Bearer ")
                .append(Jwts.builder()
                        .setId(UUID.randomUUID().toString())
                        .setSubject(userId)
                        .setIssuer(this.configuration.appKey)
                        .setIssuedAt(new Date(System.currentTimeMillis()))
                        .signWith(SignatureAlgorithm.HS256,
                                this.configuration.appSecret.getBytes()).compact())
                .toString();
    }

    /**
     * Returns the raw user JSON Web Token without the "Bearer " prefix.
     * @return user token
     */
    final String createRawUserToken() {
        // Builds the same claims with the same key as createUserToken but returns the bare compact
        // token.
        return Jwts.builder()
                .setId(UUID.randomUUID().toString())
                .setSubject(userId)
                .setIssuer(this.configuration.appKey)
                .setIssuedAt(new Date(System.currentTimeMillis()))
                .signWith(SignatureAlgorithm.HS256,
                        this.configuration.appSecret.getBytes())
                .compact();
    }
}
