/*
 * Supplies TLS sockets to Apache HttpClient's scheme API, either fresh or layered over an existing
 * connected socket. Each factory lazily builds one SSLContext with the platform's default key and
 * trust managers. Every socket it returns has first passed browser-compatible hostname
 * verification, and a socket that fails is closed before the error propagates. All instances
 * compare equal, so they are interchangeable as scheme factories.
 */
package app.transfer.tls;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

import org.apache.http.conn.scheme.LayeredSocketFactory;
import org.apache.http.conn.scheme.SocketFactory;
import org.apache.http.conn.ssl.BrowserCompatHostnameVerifier;
import org.apache.http.conn.ssl.X509HostnameVerifier;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * This factory creates TLS sockets.
 * <p/>
 * It checks the hostname against the server certificate.
 */
public class TlsSocketFactory implements SocketFactory, LayeredSocketFactory {
    /**
     * Stateless, so one instance is shared by all factories.
     */
    private static final X509HostnameVerifier hostnameVerifier = new BrowserCompatHostnameVerifier();

    private SSLContext sslContext = null;

    /**
     * Closes the socket on mismatch so that it does not leak, then rethrows the original
     * exception; any close error is discarded.
     */
    private static Socket verifyHost(String host, SSLSocket sslsock) throws IOException {
        try {
            hostnameVerifier.verify(host, sslsock);
        } catch (IOException e) {
            try {
                sslsock.close();
            } catch (IOException ignored) {
            }
            throw e;
        }
        return sslsock;
    }

    /**
     * Provider failures are rewrapped as IOException carrying only the message, the checked type
     * these socket methods declare.
     */
    private static SSLContext createSslContext() throws IOException {
        try {
            SSLContext context = SSLContext.getInstance("TLS");
            // default trust managers of the platform
            context.init(null, null, null);
            return context;
        } catch (Exception e) {
            throw new IOException(e.getMessage());
        }
    }

    /**
     * Builds the context on first use; there is no locking, so concurrent first calls may each
     * build one.
     */
    private SSLContext getSslContext() throws IOException {
        if (sslContext == null)
            sslContext = createSslContext();

        return sslContext;
    }

    /**
     * A socket passed in must already be an SSLSocket. The connect timeout comes from params and
     * the read timeout is applied only after connecting. It binds locally only when an address or
     * a positive port is given, turning a negative port into 0 (any port). Verification runs on
     * the connected socket.
     */
    @Override
    public Socket connectSocket(Socket socket, String host, int port, InetAddress localAddress, int localPort, HttpParams params) throws IOException {

        int connTimeout = HttpConnectionParams.getConnectionTimeout(params);
        int soTimeout = HttpConnectionParams.getSoTimeout(params);

        InetSocketAddress remoteAddress = new InetSocketAddress(host, port);
        SSLSocket sslsock = (SSLSocket) ((socket != null) ? socket : createSocket());

        if ((localAddress != null) || (localPort > 0)) {

            // we need to bind explicitly
            if (localPort < 0)
                localPort = 0; // indicates "any"

            InetSocketAddress isa =
                new InetSocketAddress(localAddress, localPort);
            sslsock.bind(isa);
        }

        sslsock.connect(remoteAddress, connTimeout);
        sslsock.setSoTimeout(soTimeout);

        return verifyHost(host, sslsock);
    }

    @Override
    public Socket createSocket() throws IOException {
        return getSslContext().getSocketFactory().createSocket();
    }

    /**
     * Wraps an already connected socket in TLS; autoClose decides whether closing the TLS layer
     * closes the underlying socket.
     */
    @Override
    public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
        SSLSocket sslsock = (SSLSocket) getSslContext().getSocketFactory()
            .createSocket(socket, host, port, autoClose);
        return verifyHost(host, sslsock);
    }

    /**
     * Any object of exactly this class is equal, and hashCode matches by using the class hash.
     */
    @Override
    public boolean equals(Object obj) {
        return ((obj != null) && obj.getClass().equals(TlsSocketFactory.class));
    }

    @Override
    public int hashCode() {
        return TlsSocketFactory.class.hashCode();
    }

    /**
     * Every socket from this factory is reported as secure.
     */
    @Override
    public boolean isSecure(Socket socket) {
        return true;
    }

}
