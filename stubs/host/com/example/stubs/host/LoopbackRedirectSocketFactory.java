/*
 * Only connect is rewritten. The door's address with any other port is refused, and so is a host
 * that did not resolve, since its address is null.
 */
package com.example.stubs.host;

import java.io.IOException;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import javax.net.SocketFactory;

/**
 * Stands in for the Wi-Fi LAN: the raw-socket factory of the Wi-Fi Network. A connect to the
 * door's private address goes to the door stand-in on 127.0.0.1:realPort; loopback passes;
 * every other destination is refused, so nothing leaves the machine. TLS still runs end to end.
 */
public final class LoopbackRedirectSocketFactory extends SocketFactory {
    private final InetAddress doorIp;
    private final int doorPort;
    private final int realPort;

    public LoopbackRedirectSocketFactory(InetAddress doorIp, int doorPort, int realPort) {
        this.doorIp = doorIp;
        this.doorPort = doorPort;
        this.realPort = realPort;
    }

    private SocketAddress map(SocketAddress a) throws IOException {
        InetSocketAddress in = (InetSocketAddress) a;
        if (doorIp.equals(in.getAddress()) && in.getPort() == doorPort) {
            return new InetSocketAddress(InetAddress.getLoopbackAddress(), realPort);
        }
        if (in.getAddress() != null && in.getAddress().isLoopbackAddress()) return in;
        throw new ConnectException("test host: refusing non-loopback destination " + a);
    }

    private final class RedirectingSocket extends Socket {
        @Override public void connect(SocketAddress endpoint, int timeout) throws IOException { super.connect(map(endpoint), timeout); }
        @Override public void connect(SocketAddress endpoint) throws IOException { super.connect(map(endpoint)); }
    }

    @Override public Socket createSocket() { return new RedirectingSocket(); }
    @Override public Socket createSocket(String host, int port) throws IOException { Socket s = createSocket(); s.connect(new InetSocketAddress(host, port)); return s; }
    @Override public Socket createSocket(String host, int port, InetAddress la, int lp) throws IOException { Socket s = createSocket(); s.bind(new InetSocketAddress(la, lp)); s.connect(new InetSocketAddress(host, port)); return s; }
    @Override public Socket createSocket(InetAddress host, int port) throws IOException { Socket s = createSocket(); s.connect(new InetSocketAddress(host, port)); return s; }
    @Override public Socket createSocket(InetAddress host, int port, InetAddress la, int lp) throws IOException { Socket s = createSocket(); s.bind(new InetSocketAddress(la, lp)); s.connect(new InetSocketAddress(host, port)); return s; }
}
