// Stand-in for Cling's Android UPnP configuration: jUPnP with its descriptors under "/upnp", bound to the
// loopback interface only (SSDP and HTTP never leave this machine), HTTP served by the JDK's
// com.sun.net.httpserver and requested with HttpURLConnection (jUPnP's own transports need Jetty).
package org.fourthline.cling.android;

import com.sun.net.httpserver.HttpServer;

import org.jupnp.DefaultUpnpServiceConfiguration;
import org.jupnp.model.Namespace;
import org.jupnp.model.message.Connection;
import org.jupnp.model.message.StreamRequestMessage;
import org.jupnp.model.message.StreamResponseMessage;
import org.jupnp.model.message.UpnpHeaders;
import org.jupnp.model.message.UpnpMessage;
import org.jupnp.model.message.UpnpResponse;
import org.jupnp.transport.Router;
import org.jupnp.transport.impl.HttpExchangeUpnpStream;
import org.jupnp.transport.impl.NetworkAddressFactoryImpl;
import org.jupnp.transport.spi.AbstractStreamClientConfiguration;
import org.jupnp.transport.spi.InitializationException;
import org.jupnp.transport.spi.NetworkAddressFactory;
import org.jupnp.transport.spi.StreamClient;
import org.jupnp.transport.spi.StreamClientConfiguration;
import org.jupnp.transport.spi.StreamServer;
import org.jupnp.transport.spi.StreamServerConfiguration;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AndroidUpnpServiceConfiguration extends DefaultUpnpServiceConfiguration {
    /** port: the HTTP port of the descriptors and control URLs (0 = any free port). */
    public AndroidUpnpServiceConfiguration(int port) {
        super(port, 0, false);
    }

    @Override
    protected Namespace createNamespace() {
        return new Namespace("/upnp");
    }

    @Override
    protected NetworkAddressFactory createNetworkAddressFactory(int streamListenPort, int multicastResponsePort) {
        return new NetworkAddressFactoryImpl(streamListenPort, multicastResponsePort) {
            @Override
            protected boolean isUsableNetworkInterface(NetworkInterface iface) throws Exception {
                return iface.isUp() && iface.isLoopback();
            }

            @Override
            protected boolean isUsableAddress(NetworkInterface iface, InetAddress address) {
                return address instanceof Inet4Address && address.isLoopbackAddress();
            }
        };
    }

    @Override
    public StreamServer createStreamServer(NetworkAddressFactory networkAddressFactory) {
        return new JdkStreamServer(networkAddressFactory.getStreamListenPort());
    }

    @Override
    public StreamClient createStreamClient() {
        return new UrlStreamClient(new AbstractStreamClientConfiguration(getSyncProtocolExecutorService()) {
        });
    }

    /** HTTP side of jUPnP (descriptors, SOAP control) on a com.sun.net.httpserver.HttpServer. */
    static class JdkStreamServer implements StreamServer<StreamServerConfiguration> {
        private final StreamServerConfiguration configuration;
        private HttpServer server;

        JdkStreamServer(int listenPort) {
            configuration = () -> listenPort;
        }

        public synchronized void init(InetAddress bindAddress, Router router) throws InitializationException {
            try {
                server = HttpServer.create(new InetSocketAddress(bindAddress, configuration.getListenPort()), 50);
                server.createContext("/", exchange -> new HttpExchangeUpnpStream(router.getProtocolFactory(), exchange) {
                    @Override
                    protected Connection createConnection() {
                        return new Connection() {
                            public boolean isOpen() {
                                return true;
                            }

                            public InetAddress getRemoteAddress() {
                                return exchange.getRemoteAddress().getAddress();
                            }

                            public InetAddress getLocalAddress() {
                                return exchange.getLocalAddress().getAddress();
                            }
                        };
                    }
                }.run());
                server.setExecutor(router.getConfiguration().getStreamServerExecutorService());
            } catch (Exception e) {
                throw new InitializationException("Could not start HTTP server on " + bindAddress + ": " + e, e);
            }
        }

        public synchronized int getPort() {
            return server.getAddress().getPort();
        }

        public StreamServerConfiguration getConfiguration() {
            return configuration;
        }

        public synchronized void run() {
            server.start();
        }

        public synchronized void stop() {
            if (server != null) {
                server.stop(0);
            }
        }
    }

    /** Client side of jUPnP (descriptor fetches, SOAP actions) over HttpURLConnection. */
    static class UrlStreamClient implements StreamClient<StreamClientConfiguration> {
        private final StreamClientConfiguration configuration;

        UrlStreamClient(StreamClientConfiguration configuration) {
            this.configuration = configuration;
        }

        public StreamResponseMessage sendRequest(StreamRequestMessage request) {
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) request.getUri().toURL().openConnection();
                // HttpURLConnection accepts only the standard HTTP methods, so a GENA SUBSCRIBE,
                // UNSUBSCRIBE or NOTIFY request throws here and comes back as null, whereas
                // Cling's stream client sends those methods.
                connection.setRequestMethod(request.getOperation().getHttpMethodName());
                connection.setConnectTimeout(configuration.getTimeoutSeconds() * 1000);
                connection.setReadTimeout(configuration.getTimeoutSeconds() * 1000);
                for (Map.Entry<String, List<String>> header : request.getHeaders().entrySet()) {
                    for (String value : header.getValue()) {
                        connection.addRequestProperty(header.getKey(), value);
                    }
                }
                if (request.hasBody()) {
                    byte[] body = request.getBodyType() == UpnpMessage.BodyType.STRING
                            ? request.getBodyString().getBytes("UTF-8") : request.getBodyBytes();
                    connection.setDoOutput(true);
                    connection.setFixedLengthStreamingMode(body.length);
                    try (OutputStream out = connection.getOutputStream()) {
                        out.write(body);
                    }
                }
                int code = connection.getResponseCode();
                StreamResponseMessage response = new StreamResponseMessage(new UpnpResponse(code, connection.getResponseMessage()));
                Map<String, List<String>> headers = new HashMap<>(connection.getHeaderFields());
                headers.remove(null);
                response.setHeaders(new UpnpHeaders(headers));
                InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
                if (in != null) {
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    in.transferTo(bytes);
                    in.close();
                    if (bytes.size() > 0) {
                        if (response.isContentTypeMissingOrText()) {
                            response.setBodyCharacters(bytes.toByteArray());
                        } else {
                            response.setBody(UpnpMessage.BodyType.BYTES, bytes.toByteArray());
                        }
                    }
                }
                return response;
            } catch (Exception e) {
                return null;
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }

        public void stop() {
        }

        public StreamClientConfiguration getConfiguration() {
            return configuration;
        }
    }
}
