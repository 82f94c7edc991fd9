/*
 * Tests whole HTTP/1.1 exchanges. Server tests write raw requests through ServerLimitsTest helpers
 * and check the raw text of the answers, while client tests call a Restlet server or a raw socket
 * server and check the Response. ECHO is the handler these tests share with the client tests,
 * answering with method, path and body, so a test can tell which request produced an answer and
 * whether its body arrived.
 */
package org.restlet.engine.netty;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.GZIPOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.restlet.Client;
import org.restlet.Response;
import org.restlet.Server;
import org.restlet.Uniform;
import org.restlet.data.MediaType;
import org.restlet.data.Method;
import org.restlet.data.Protocol;
import org.restlet.data.Status;
import org.restlet.representation.InputRepresentation;

/** HTTP/1.1 exchanges through Server and Client as a user starts them (jobs S1 and C1). */
@Timeout(30)
class ExchangeTest {

    /** Answers "METHOD path body", or 404 under /missing. */
    static final Uniform ECHO = (request, response) -> {
        // Under /missing the answer is a 404 with no entity, so HEAD and GET both get a bodiless
        // error.
        if (request.getResourceRef().getPath().startsWith("/missing")) {
            response.setStatus(Status.CLIENT_ERROR_NOT_FOUND);
            return;
        }
        try {
            // A missing entity counts as empty, so GET /a answers "GET /a " with a trailing space.
            String body = request.isEntityAvailable() ? request.getEntity().getText() : "";
            response.setEntity(Loopback.entity(request.getMethod() + " " + request.getResourceRef().getPath()
                    + " " + body));
        } catch (Exception e) {
            // A failure while reading the request body becomes a 500.
            response.setStatus(Status.SERVER_ERROR_INTERNAL, e);
        }
    };

    @Test
    void serverAnswersPipelinedKeepAliveRequests() throws Exception {
        Server server = Loopback.server(Protocol.HTTP, ECHO);
        // Four pipelined requests in one write: a plain GET, a chunked POST, a HEAD and a PUT that
        // asks to close; their answers must come back in order.
        try (Socket socket = ServerLimitsTest.send(server, "GET /a HTTP/1.1\r\nHost: x\r\n\r\n"
                + "POST /b HTTP/1.1\r\nHost: x\r\nTransfer-Encoding: chunked\r\n\r\n3\r\nabc\r\n0\r\n\r\n"
                + "HEAD /c HTTP/1.1\r\nHost: x\r\n\r\n"
                + "PUT /d HTTP/1.1\r\nHost: x\r\nContent-Length: 2\r\nConnection: close\r\n\r\nxy")) {
            // A null marker reads until the server closes, which the closing PUT makes happen.
            String all = ServerLimitsTest.until(socket, null);
            int a = all.indexOf("GET /a ");
            int b = all.indexOf("POST /b abc");
            // The first status line after the POST's answer belongs to the HEAD response.
            int c = all.indexOf("HTTP/1.1 200", b);
            int d = all.indexOf("PUT /d xy");
            assertTrue(a > 0 && b > a && c > b && d > c, all);
            // Splitting on the status line gives one more piece than there are matches, so 4 means
            // four 200 answers.
            assertEquals(4, all.split("HTTP/1.1 200 OK").length - 1, all);
            // The HEAD answer advertises the length the GET would have, "HEAD /c " being 8
            // characters, yet the PUT answer follows it with no body in between.
            assertTrue(all.substring(c, d).contains("Content-Length: 8"), all);
        } finally {
            server.stop();
        }
    }

    @Test
    void bodilessHeadAnd304AnswersKeepThePipelinedConnection() throws Exception {
        Server server = Loopback.server(Protocol.HTTP, (request, response) -> {
            if (request.getResourceRef().getPath().equals("/304")) {
                response.setStatus(Status.REDIRECTION_NOT_MODIFIED);
            } else {
                ECHO.handle(request, response);
            }
        });
        // A bodiless 404 for HEAD and a 304 must leave the framing intact, so the POST after them
        // is still read and answered.
        try (Socket socket = ServerLimitsTest.send(server, "HEAD /missing HTTP/1.1\r\nHost: x\r\n\r\n"
                + "GET /304 HTTP/1.1\r\nHost: x\r\nIf-None-Match: \"a\"\r\n\r\n"
                + "POST /hello HTTP/1.1\r\nHost: x\r\nContent-Length: 3\r\n\r\nabc")) {
            // Reads until the POST's echo appears instead of waiting for a close.
            String all = ServerLimitsTest.until(socket, "POST /hello abc");
            assertTrue(all.startsWith("HTTP/1.1 404") && all.contains("HTTP/1.1 304")
                    && all.endsWith("POST /hello abc"), all);
        } finally {
            server.stop();
        }
    }

    @Test
    void bodyOfUnknownSizeGoesUnframedToHttp10() throws Exception {
        // An InputRepresentation over a stream has no known size.
        Server server = Loopback.server(Protocol.HTTP, (request, response) -> response.setEntity(new InputRepresentation(
                new ByteArrayInputStream("abc".getBytes(StandardCharsets.UTF_8)), MediaType.TEXT_PLAIN)));
        try {
            // HTTP/1.0 has no chunked coding, so the body must go out raw and be ended by the
            // server closing the connection.
            String all = ServerLimitsTest.exchange(server, "GET /x HTTP/1.0\r\n\r\n", null).toLowerCase();
            assertTrue(!all.contains("transfer-encoding") && all.contains("connection: close")
                    && all.endsWith("\r\n\r\nabc"), all);
        } finally {
            server.stop();
        }
    }

    @Test
    void clientExchangesWithServer() throws Exception {
        Server server = Loopback.server(Protocol.HTTP, ECHO);
        Client client = Loopback.client(Protocol.HTTP);
        try {
            // The string "hello" is sent as the POST body and comes back inside the echo.
            Response response = Loopback.call(client, Method.POST, Loopback.uri(server, "/x"), "hello");
            assertEquals(Status.SUCCESS_OK, response.getStatus());
            assertEquals("text/plain", response.getEntity().getMediaType().getName());
            assertEquals("POST /x hello", response.getEntity().getText());
            response = Loopback.call(client, Method.GET, Loopback.uri(server, "/missing"), null);
            assertEquals(Status.CLIENT_ERROR_NOT_FOUND, response.getStatus());
        } finally {
            client.stop();
            server.stop();
        }
    }

    @Test
    void clientDecompressesChunkedGzipBodies() throws Exception {
        ByteArrayOutputStream gzip = new ByteArrayOutputStream();
        // Closing the gzip stream writes its trailer before the bytes are used; the chunk size is
        // then written as their count in hex.
        try (OutputStream out = new GZIPOutputStream(gzip)) {
            out.write("zipped text".getBytes(StandardCharsets.UTF_8));
        }
        Client client = Loopback.client(Protocol.HTTP);
        try (ServerSocket listener = ClientConnectionTest.raw(new AtomicInteger(), socket -> {
            ClientConnectionTest.head(socket.getInputStream());
            OutputStream out = socket.getOutputStream();
            out.write(("HTTP/1.1 200 OK\r\nContent-Type: text/plain\r\nContent-Encoding: gzip\r\n"
                    + "Transfer-Encoding: chunked\r\n\r\n" + Integer.toHexString(gzip.size()) + "\r\n")
                    .getBytes(StandardCharsets.US_ASCII));
            out.write(gzip.toByteArray());
            out.write("\r\n0\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            // After the last chunk the handler blocks reading, so the connection stays open and
            // the client has to end the body from the chunked framing, not from a close.
            socket.getInputStream().read();
        })) {
            Response response = Loopback.call(client, Method.GET, ClientConnectionTest.uri(listener), null);
            assertEquals(Status.SUCCESS_OK, response.getStatus());
            assertEquals("zipped text", response.getEntity().getText());
        } finally {
            client.stop();
        }
    }
}
