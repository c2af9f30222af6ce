// Host stand-in: points the servers that the app's code names (by host name, as written in the
// code) at replacements running on this machine. A JVM-wide ProxySelector sends the requests for
// those hosts to the local port; every other host goes direct.
package kr.dravevel.papertube;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class LocalHosts extends ProxySelector {
    private static final Map<String, Integer> PORTS = new ConcurrentHashMap<>();
    private static final ProxySelector DIRECT = ProxySelector.getDefault();

    private LocalHosts() {
    }

    /** From now on, requests for host go to the server listening on this machine's loopback address at port. */
    public static synchronized void route(String host, int port) {
        if (!(ProxySelector.getDefault() instanceof LocalHosts)) {
            ProxySelector.setDefault(new LocalHosts());
        }
        PORTS.put(host, port);
    }

    @Override
    public List<Proxy> select(URI uri) {
        Integer port = PORTS.get(uri.getHost());
        if (port == null) {
            return DIRECT != null ? DIRECT.select(uri) : Collections.singletonList(Proxy.NO_PROXY);
        }
        return Collections.singletonList(new Proxy(Proxy.Type.HTTP, new InetSocketAddress(InetAddress.getLoopbackAddress(), port)));
    }

    @Override
    public void connectFailed(URI uri, SocketAddress sa, IOException ioe) {
    }
}
