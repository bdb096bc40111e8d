/*
 * Keeps one WebSocket connection to the server and relays its events to a Listener. openSocket
 * opens a socket only when none is held. Its URL carries a freshly signed JWT, with the session
 * token as subject, the app key as issuer and the app secret as the HS256 key. ReconnectManager
 * calls reconnect to trigger openSocket, and resume and disconnect also go through that manager.
 * Every state change passes through updateState, which records it in the ReconnectManager before
 * telling the listener. The webSocket field is touched by both caller threads and OkHttp's
 * callback threads, so it is read and written under this object's lock.
 */
package io.wellanor.wellanorSdk;

import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.SignatureAlgorithm;

import java.util.Date;
import java.util.UUID;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import okio.ByteString;

final class WellaNorSocketManager extends WebSocketListener
    implements ReconnectManager.ReconnectCallback {

  private WellaNorClient client;
  private WellaNorConfiguration configuration;
  private Listener listener;
  private ReconnectManager stateMachine;

  /**
   * Set by callers before a connect. query starts as "", so by default nothing follows the token.
   */
  String path;
  String query;
  WebSocket webSocket;

  public interface Listener {
    void onStateChanged(WellaNorConnectionState state);

    void onError(Throwable linkError);

    void onBinaryMessage(ByteString message);

    void onTextMessage(String message);
  }

  public WellaNorSocketManager(WellaNorClient client,
                                 Listener listener) {
    this(client, client.getConfiguration(), listener);
  }

  public WellaNorSocketManager(WellaNorClient client,
                                 WellaNorConfiguration configuration,
                                 Listener listener) {
    this.client = client;
    this.configuration = configuration;
    this.listener = listener;

    query = "";
    stateMachine = new ReconnectManager(this);
  }

  // MARK: Helpers

  private synchronized void updateState(WellaNorConnectionState connectionState) {
    // The listener runs after the state machine is updated and while this object's lock is still
    // held.
    stateMachine.setState(connectionState);
    listener.onStateChanged(connectionState);
  }

  // MARK: Web Socket

  private synchronized void openSocket() {
    // A held socket makes the call a no-op, so repeated reconnects never open a second connection.
    if (webSocket == null) {
      updateState(WellaNorConnectionState.CONNECTING);

      ClientConfigSnapshot snapshot = new ClientConfigSnapshot(client, configuration);
      // The URL is assembled as scheme + server URL (ending in "/") + path + "/" + JWT + query, so
      // query must carry its own prefix.
      snapshot.path = path;
      snapshot.query = query;

      // Construct a JWT symmetric key signature
      String jwtBuild = Jwts.builder()
          .setId(UUID.randomUUID().toString())
          .setSubject(snapshot.sessionToken)
          .setIssuer(snapshot.appKey)
          .setIssuedAt(new Date(System.currentTimeMillis()))
          .signWith(SignatureAlgorithm.HS256, snapshot.appSecret.getBytes())
          .compact();

      // remove the http/s schema if present
      String serverUrl = snapshot.serverUrl;
      if (serverUrl.startsWith("http://")) {
        serverUrl = serverUrl.replace("http://", "");
      } else if (serverUrl.startsWith("https://")) {
        serverUrl = serverUrl.replace("https://", "");
      }

      // Construct the final url
      String urlString = String.format("%s://%s%s/%s%s",
          snapshot.secure ? "wss" : "ws",
          serverUrl,
          snapshot.path,
          jwtBuild,
          snapshot.query
      );

      // Build the final request
      Request request = new Request.Builder().url(urlString).build();
      // A new OkHttpClient is built for each connection.
      OkHttpClient httpClient = new OkHttpClient.Builder().build();
      WebSocket socket = httpClient.newWebSocket(request, this);
      // shutdown lets tasks already submitted to this client's executor keep running but refuses
      // new ones, so this one-off client takes no further calls.
      httpClient.dispatcher().executorService().shutdown();

      webSocket = socket;
    }
  }

  // MARK: Public Methods

  public final synchronized WellaNorConnectionState getState() {
    // Read under the lock so callers see the state last set by updateState.
    return stateMachine.state;
  }

  // MARK: ReconnectCallback

  @Override
  public final void reconnect() {
    // Called by ReconnectManager when it decides a connection should be opened.
    openSocket();
  }

  public final synchronized void resume() {
    stateMachine.retryIfDisconnected();
  }

  public final synchronized void disconnect() {
    // The state machine is told first. The socket is then closed with 1000, the normal-closure
    // code. The field is cleared at once, so later callbacks from that socket find a different
    // field and leave it alone.
    stateMachine.disconnect();

    if (webSocket != null) {
      webSocket.close(1000, null);
      webSocket = null;
    }
  }

  // MARK: WebSocketListener Overrides

  @Override
  public final void onClosed(WebSocket webSocket, int code, String reason) {
    super.onClosed(webSocket, code, reason);

    synchronized (this) {
      // The identity check keeps a late close from an old socket from clearing a newer one opened
      // since.
      if (this.webSocket == webSocket) {
        this.webSocket = null;
      }
    }

    // DISCONNECTED is reported even when the closed socket was no longer the current one.
    updateState(WellaNorConnectionState.DISCONNECTED);
  }

  @Override
  public final void onClosing(WebSocket webSocket, int code, String reason) {
    super.onClosing(webSocket, code, reason);

    // onFailure reads this state to tell a failure during shutdown from a real error.
    updateState(WellaNorConnectionState.DISCONNECTING);
  }

  @Override
  public final void onFailure(WebSocket webSocket, Throwable t, Response response) {
    super.onFailure(webSocket, t, response);

    synchronized (this) {
      // The failed socket is cancelled and cleared only if it is still the current one, as in
      // onClosed.
      if (this.webSocket != null && this.webSocket == webSocket) {
        this.webSocket.cancel();
        this.webSocket = null;
      }
    }

    // A failure while already disconnecting is not reported as an error, but the state still moves
    // to DISCONNECTED.
    boolean disconnectMode = stateMachine.state == WellaNorConnectionState.DISCONNECTING;
    if (!disconnectMode) {
      listener.onError(t);
    }

    updateState(WellaNorConnectionState.DISCONNECTED);
  }

  @Override
  public final void onMessage(WebSocket webSocket, String text) {
    super.onMessage(webSocket, text);

    // Text and binary frames are passed to the listener unchanged, on OkHttp's callback thread.
    listener.onTextMessage(text);
  }

  @Override
  public final void onMessage(WebSocket webSocket, ByteString bytes) {
    super.onMessage(webSocket, bytes);

    listener.onBinaryMessage(bytes);
  }

  @Override
  public final void onOpen(WebSocket webSocket, Response response) {
    super.onOpen(webSocket, response);

    // CONNECTED is reported only once OkHttp has completed the handshake.
    updateState(WellaNorConnectionState.CONNECTED);
  }
}
