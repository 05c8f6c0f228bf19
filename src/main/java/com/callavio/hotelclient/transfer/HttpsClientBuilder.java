package com.callavio.hotelclient.transfer;

import android.content.Context;

import java.io.IOException;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpResponseInterceptor;
import org.apache.http.client.HttpClient;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.config.SocketConfig;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.LayeredConnectionSocketFactory;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.protocol.HttpContext;

/**
 * Builds the HttpClient that ServerBridge posts its requests with, for http and https.
 * <p>
 * Sockets are opened by SocketFactory below rather than HttpClient's SSLConnectionSocketFactory:
 * Android's boot class path (and Robolectric's android-all) carries old copies of some
 * org.apache.http.conn classes that the HttpClient 4.5 socket factories and connect-timeout
 * errors do not work with.
 */
public class HttpsClientBuilder {

    private static final int CONNECT_TIMEOUT_MS = 20000;
    private static final int READ_TIMEOUT_MS = 30000;

    /**
     * @param ctx not used; kept for the callers
     * @param trustAllCertificates accept any server certificate (testing only)
     * @param allowAllHostNames accept a certificate issued for another host name (testing only)
     */
    public static HttpClient buildHttpsClient(Context ctx, boolean trustAllCertificates, boolean allowAllHostNames) {
        SSLSocketFactory sslFactory;
        if (trustAllCertificates) {
            try {
                SSLContext sc = SSLContext.getInstance("TLS");
                sc.init(null, new TrustManager[]{new NaiveX509TrustManager()}, null);
                sslFactory = sc.getSocketFactory();
            } catch (GeneralSecurityException e) {
                throw new IllegalStateException("TLS is not available", e);
            }
        } else {
            sslFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
        }
        HostnameVerifier verifier = allowAllHostNames
                ? new HostnameVerifier() {
                    @Override
                    public boolean verify(String hostname, SSLSession session) {
                        return true;
                    }
                }
                : HttpsURLConnection.getDefaultHostnameVerifier();

        PoolingHttpClientConnectionManager connManager = new PoolingHttpClientConnectionManager(
                RegistryBuilder.<ConnectionSocketFactory>create()
                        .register("http", new SocketFactory(null, null))
                        .register("https", new SocketFactory(sslFactory, verifier))
                        .build());
        connManager.setDefaultSocketConfig(SocketConfig.custom().setSoTimeout(READ_TIMEOUT_MS).build());

        return HttpClientBuilder.create()
                .setConnectionManager(connManager)
                .setDefaultRequestConfig(RequestConfig.custom()
                        .setConnectTimeout(CONNECT_TIMEOUT_MS)
                        .setSocketTimeout(READ_TIMEOUT_MS)
                        .setConnectionRequestTimeout(CONNECT_TIMEOUT_MS)
                        .build())
                // Responses are read into memory before the caller sees them, so the connection
                // goes back to the pool even when the caller drops a response unread (ServerBridge
                // does so for a status other than 200).
                .addInterceptorLast(new HttpResponseInterceptor() {
                    @Override
                    public void process(HttpResponse response, HttpContext context) throws IOException {
                        HttpEntity entity = response.getEntity();
                        if (entity != null && entity.isStreaming()) {
                            response.setEntity(new BufferedHttpEntity(entity));
                        }
                    }
                })
                .build();
    }

    /**
     * Trusts every certificate chain without checking it.
     */
    public static class NaiveX509TrustManager implements X509TrustManager {

        public NaiveX509TrustManager() {}

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) {
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) {
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            return new X509Certificate[0];
        }
    }

    /**
     * Opens plain sockets, or TLS sockets whose host name is checked by the verifier when an
     * SSL factory is given.
     */
    private static class SocketFactory implements LayeredConnectionSocketFactory {
        private final SSLSocketFactory mSslFactory;
        private final HostnameVerifier mVerifier;

        SocketFactory(SSLSocketFactory sslFactory, HostnameVerifier verifier) {
            mSslFactory = sslFactory;
            mVerifier = verifier;
        }

        @Override
        public Socket createSocket(HttpContext context) {
            return new Socket();
        }

        @Override
        public Socket connectSocket(int connectTimeout, Socket sock, HttpHost host, InetSocketAddress remoteAddress,
                                    InetSocketAddress localAddress, HttpContext context) throws IOException {
            Socket socket = sock != null ? sock : createSocket(context);
            try {
                if (localAddress != null) {
                    socket.bind(localAddress);
                }
                socket.connect(remoteAddress, connectTimeout);
            } catch (IOException e) {
                socket.close();
                // Reported as a plain ConnectException: HttpClient turns a timeout into its
                // ConnectTimeoutException, whose constructor the platform copy of that class lacks.
                if (e instanceof SocketTimeoutException || e instanceof ConnectException) {
                    ConnectException ce = new ConnectException("Connect to " + remoteAddress + " failed: " + e.getMessage());
                    ce.initCause(e);
                    throw ce;
                }
                throw e;
            }
            return mSslFactory != null ? createLayeredSocket(socket, host.getHostName(), remoteAddress.getPort(), context) : socket;
        }

        @Override
        public Socket createLayeredSocket(Socket socket, String target, int port, HttpContext context) throws IOException {
            SSLSocket sslSocket = (SSLSocket) mSslFactory.createSocket(socket, target, port, true);
            try {
                sslSocket.startHandshake();
                if (!mVerifier.verify(target, sslSocket.getSession())) {
                    throw new SSLPeerUnverifiedException("Certificate does not match host name " + target);
                }
            } catch (IOException e) {
                sslSocket.close();
                throw e;
            }
            return sslSocket;
        }
    }
}
