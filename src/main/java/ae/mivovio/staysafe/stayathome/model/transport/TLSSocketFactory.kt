/*
 * Wraps the platform's default TLS socket factory and passes every socket each createSocket
 * overload makes through enableTls. enableTls adds TLS 1.1 and 1.2 to the enabled protocols
 * wherever the socket supports them. Cipher suites come unchanged from the wrapped factory.
 */
package ae.mivovio.staysafe.stayathome.model.transport

import java.net.InetAddress
import java.net.Socket
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory

/**
 * The default TLS socket factory, with every socket it makes allowed to use TLS 1.1 and 1.2 where
 * the platform supports them but leaves them off (Android before 5.0).
 */
class TLSSocketFactory : SSLSocketFactory() {
    /**
     * Initialising with nulls uses the default key managers, trust managers and random source.
     */
    private val delegate: SSLSocketFactory =
        SSLContext.getInstance("TLS").apply { init(null, null, null) }.socketFactory

    override fun getDefaultCipherSuites(): Array<String> = delegate.defaultCipherSuites

    override fun getSupportedCipherSuites(): Array<String> = delegate.supportedCipherSuites

    override fun createSocket(s: Socket?, host: String?, port: Int, autoClose: Boolean): Socket =
        enableTls(delegate.createSocket(s, host, port, autoClose))

    override fun createSocket(host: String?, port: Int): Socket =
        enableTls(delegate.createSocket(host, port))

    override fun createSocket(host: String?, port: Int, localHost: InetAddress?, localPort: Int): Socket =
        enableTls(delegate.createSocket(host, port, localHost, localPort))

    override fun createSocket(host: InetAddress?, port: Int): Socket =
        enableTls(delegate.createSocket(host, port))

    override fun createSocket(address: InetAddress?, port: Int, localAddress: InetAddress?, localPort: Int): Socket =
        enableTls(delegate.createSocket(address, port, localAddress, localPort))

    private fun enableTls(socket: Socket): Socket {
        // Sockets that are not SSLSockets are returned unchanged.
        if (socket is SSLSocket) {
            // Only supported protocols are added, since enabling an unsupported one throws
            // IllegalArgumentException.
            val wanted = listOf("TLSv1.1", "TLSv1.2").filter { it in socket.supportedProtocols }
            // Protocols already enabled stay, and distinct drops duplicates: enabled [TLSv1,
            // TLSv1.2] plus wanted [TLSv1.1, TLSv1.2] gives [TLSv1, TLSv1.2, TLSv1.1].
            socket.enabledProtocols = (socket.enabledProtocols.toList() + wanted).distinct().toTypedArray()
        }
        return socket
    }
}
