/*
 * Wraps another SSLSocketFactory so that every SSL socket it creates has its SNI server-name list
 * emptied. Cipher-suite queries go straight to the delegate. A companion helper builds a
 * HostnameVerifier for connections made to a bare IP address, so the certificate can be checked
 * against a separate TLS name instead.
 */
package com.example.air_purifier.mqtt

import java.net.InetAddress
import java.net.Socket
import javax.net.ssl.HostnameVerifier
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory

/**
 * 包装 [SSLSocketFactory]：创建的 [SSLSocket] 不向对端发送 TLS SNI。
 */
class NoSniSslSocketFactory(
    private val delegate: SSLSocketFactory,
) : SSLSocketFactory() {
    override fun getDefaultCipherSuites(): Array<String> = delegate.defaultCipherSuites
    override fun getSupportedCipherSuites(): Array<String> = delegate.supportedCipherSuites

    override fun createSocket(): Socket = disableSni(delegate.createSocket())

    override fun createSocket(host: String, port: Int): Socket =
        disableSni(delegate.createSocket(host, port))

    override fun createSocket(
        host: String,
        port: Int,
        localHost: InetAddress,
        localPort: Int,
    ): Socket = disableSni(delegate.createSocket(host, port, localHost, localPort))

    override fun createSocket(host: InetAddress, port: Int): Socket =
        disableSni(delegate.createSocket(host, port))

    override fun createSocket(
        address: InetAddress,
        port: Int,
        localAddress: InetAddress,
        localPort: Int,
    ): Socket = disableSni(delegate.createSocket(address, port, localAddress, localPort))

    override fun createSocket(s: Socket, host: String, port: Int, autoClose: Boolean): Socket =
        disableSni(delegate.createSocket(s, host, port, autoClose))

    private fun disableSni(socket: Socket): Socket {
        // Only an SSLSocket carries SSLParameters, so any other socket is returned unchanged.
        val ssl = socket as? SSLSocket ?: return socket
        // getSSLParameters returns a copy, so the emptied serverNames list only takes effect once
        // the parameters are set back on the socket.
        val params = ssl.sslParameters
        params.serverNames = emptyList()
        ssl.sslParameters = params
        return ssl
    }

    companion object {
        /** 主机名等于 [ip] 时，证书须与 [tlsName] 相符；否则须与实际主机名相符（默认校验器）。 */
        fun hostnameVerifier(ip: String, tlsName: String): HostnameVerifier {
            val default = HttpsURLConnection.getDefaultHostnameVerifier()
            return HostnameVerifier { hostname, session ->
                (hostname == ip && default.verify(tlsName, session)) ||
                    default.verify(hostname, session)
            }
        }
    }
}
