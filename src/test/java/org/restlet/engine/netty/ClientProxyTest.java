/*
 * Tests the client's proxy support against raw loopback proxies built on ClientConnectionTest.raw.
 * http acts either as a forward proxy, passing the logged head on to the origin, or as a CONNECT
 * proxy that checks Proxy-Authorization before opening a tunnel; socks runs a SOCKS5 handshake
 * with user and password and logs the credentials and the target. Both end in pipe, which relays
 * bytes both ways. The tests check the absolute target in forwarded requests, the bypass through
 * nonProxyHosts, that a 407 and its challenge reach the caller, and that SOCKS5 carries
 * credentials and the host name.
 */
package org.restlet.engine.netty;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.restlet.Client;
import org.restlet.Request;
import org.restlet.Response;
import org.restlet.Server;
import org.restlet.data.ChallengeResponse;
import org.restlet.data.ChallengeScheme;
import org.restlet.data.Method;
import org.restlet.data.Protocol;

/** HTTP forward proxy, CONNECT tunnel, SOCKS5 and nonProxyHosts (job C6). */
@Timeout(20)
class ClientProxyTest {

    /** Copies both ways between the sockets until the origin ends. */
    private static void pipe(Socket client, Socket origin) throws Exception {
        // Closing origin when the origin-to-client copy ends finishes the exchange; raw closes the
        // client socket once the handler returns.
        try (origin) {
            // The client-to-origin direction runs on its own virtual thread so both directions
            // flow at once; it ends by an exception when either socket closes.
            Thread.startVirtualThread(() -> {
                try {
                    client.getInputStream().transferTo(origin.getOutputStream());
                } catch (Exception ignored) {
                    // a side closed
                }
            });
            origin.getInputStream().transferTo(client.getOutputStream());
        }
    }

    /** A forward and CONNECT proxy logging request heads; CONNECT needs Basic u:p, else a 407 ended by a close. */
    private static ClientConnectionTest.Serve http(List<String> heads) {
        return socket -> {
            String head = ClientConnectionTest.head(socket.getInputStream());
            heads.add(head);
            // line[0] is the method and line[1] the request target: an absolute URI for forwarded
            // requests, host:port for CONNECT.
            String[] line = head.split(" ");
            OutputStream out = socket.getOutputStream();
            boolean connect = line[0].equals("CONNECT");
            // The whole head is lower-cased first, so the header name and scheme match
            // case-insensitively.
            if (connect && !head.toLowerCase().contains("proxy-authorization: basic dtpw")) {
                out.write("HTTP/1.0 407 Denied\r\nProxy-Authenticate: Basic realm=\"p\"\r\n\r\nbody".getBytes());
                return;
            }
            // Prefixing "//" makes URI parse host:port as an authority, so getHost and getPort
            // work for CONNECT targets as they do for absolute URIs.
            URI uri = URI.create(connect ? "//" + line[1] : line[1]);
            Socket origin = new Socket(uri.getHost(), uri.getPort());
            if (connect) {
                out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes());
            } else {
                // Forwarded requests resend the original head unchanged, absolute target included,
                // and the origin answers with the path alone.
                origin.getOutputStream().write(head.getBytes());
            }
            pipe(socket, origin);
        };
    }

    /** A SOCKS5 server that asks for user and password and logs "user:password@host:port". */
    private static ClientConnectionTest.Serve socks(List<String> log) {
        return socket -> {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            OutputStream out = socket.getOutputStream();
            // Reads one byte, then a length-prefixed run of bytes, before writing the first reply.
            in.readByte();
            in.readNBytes(in.readByte());
            out.write(new byte[] {5, 2});
            in.readByte();
            // User and password each come as a length-prefixed string and are joined as
            // "user:password" for the log.
            String user = new String(in.readNBytes(in.readByte())) + ":" + new String(in.readNBytes(in.readByte()));
            out.write(new byte[] {1, 0});
            // Skips three bytes before the address type: type 3 is read as a length-prefixed host
            // name, type 1 as 4 address bytes and any other type as 16.
            in.readNBytes(3);
            int type = in.readByte();
            String host = type == 3 ? new String(in.readNBytes(in.readByte()))
                    : InetAddress.getByAddress(in.readNBytes(type == 1 ? 4 : 16)).getHostAddress();
            // Read as unsigned, so ports above 32767 keep their value.
            int port = in.readUnsignedShort();
            log.add(user + "@" + host + ":" + port);
            out.write(new byte[] {5, 0, 0, 1, 0, 0, 0, 0, 0, 0});
            // The proxy connects to the logged host and port and then relays bytes as pipe does.
            pipe(socket, new Socket(host, port));
        };
    }

    private static String get(Client client, String uri) throws Exception {
        return Loopback.call(client, Method.GET, uri, null).getEntity().getText();
    }

    @Test
    void forwardProxySendsAbsoluteTargetExceptForNonProxyHosts() throws Exception {
        List<String> heads = new CopyOnWriteArrayList<>();
        Server server = Loopback.server(Protocol.HTTP, ExchangeTest.ECHO);
        try (ServerSocket proxy = ClientConnectionTest.raw(new AtomicInteger(), http(heads))) {
            Client client = Loopback.client(Protocol.HTTP, "proxyHost=127.0.0.1",
                    "proxyPort=" + proxy.getLocalPort(), "nonProxyHosts=127.*");
            assertEquals("GET /f ", get(client, Loopback.uri(server, "/f")));
            assertEquals("GET /d ", get(client, "http://127.0.0.1:" + server.getPort() + "/d"));
            assertEquals(1, heads.size(), heads.toString());
            // The forwarded head carries the full absolute URI as its request target.
            assertTrue(heads.get(0).startsWith("GET " + Loopback.uri(server, "/f") + " HTTP/1.1"), heads.get(0));
            client.stop();
        } finally {
            server.stop();
        }
    }

    @Test
    void connectTunnelTakesProxyAuthorizationOrReturns407() throws Exception {
        List<String> heads = new CopyOnWriteArrayList<>();
        // The server replaces the body with "leaked" if a Proxy-Authorization header reached it,
        // so an exact echo proves proxy credentials stay on the CONNECT and do not travel through
        // the tunnel.
        Server server = Loopback.server(Protocol.HTTPS, (request, response) -> {
            ExchangeTest.ECHO.handle(request, response);
            if (request.getProxyChallengeResponse() != null) {
                response.setEntity(Loopback.entity("leaked"));
            }
        });
        try (ServerSocket proxy = ClientConnectionTest.raw(new AtomicInteger(), http(heads))) {
            Client client = Loopback.client(Protocol.HTTPS, "proxyHost=127.0.0.1",
                    "proxyPort=" + proxy.getLocalPort(), "nonProxyHosts=none");
            // Without credentials the proxy refuses, and the 407 with its Basic challenge is
            // handed back to the caller.
            Response denied = Loopback.call(client, Method.GET, Loopback.uri(server, "/t"), null);
            assertEquals(407, denied.getStatus().getCode());
            assertEquals(ChallengeScheme.HTTP_BASIC, denied.getProxyChallengeRequests().get(0).getScheme());
            Request request = new Request(Method.GET, Loopback.uri(server, "/t"));
            request.setProxyChallengeResponse(new ChallengeResponse(ChallengeScheme.HTTP_BASIC, "u",
                    "p".toCharArray()));
            Response response = new Response(request);
            client.handle(request, response);
            assertEquals("GET /t ", response.getEntity().getText());
            // heads.get(1) is the second, authorised CONNECT, whose target is the origin's
            // host:port.
            assertTrue(heads.get(1).startsWith("CONNECT localhost:" + server.getPort()), heads.toString());
            client.stop();
        } finally {
            server.stop();
        }
    }

    @Test
    void socks5WithUserAndPassword() throws Exception {
        List<String> log = new CopyOnWriteArrayList<>();
        Server server = Loopback.server(Protocol.HTTP, ExchangeTest.ECHO);
        try (ServerSocket proxy = ClientConnectionTest.raw(new AtomicInteger(), socks(log))) {
            // nonProxyHosts=none is set so the localhost target goes through the SOCKS proxy.
            Client client = Loopback.client(Protocol.HTTP, "socksProxyHost=127.0.0.1",
                    "socksProxyPort=" + proxy.getLocalPort(), "socksProxyUsername=u", "socksProxyPassword=p",
                    "nonProxyHosts=none");
            assertEquals("GET /s ", get(client, Loopback.uri(server, "/s")));
            // The logged host is localhost rather than an address, so the client passes the host
            // name to the proxy to resolve.
            assertEquals(List.of("u:p@localhost:" + server.getPort()), log);
            client.stop();
        } finally {
            server.stop();
        }
    }
}
