/*
 * Runs one of three modes picked by the first argument: an echo server, a one-shot client request,
 * or a line exchanged with a subprocess. In serve, the handler answers plain UTF-8 text holding
 * the request line, the headers found under the "org.restlet.http.headers" attribute and the body,
 * then the main thread blocks until a shutdown hook stops the server. In fetch, optional method
 * and body arguments are parsed before the client sends the request, and the client is stopped in
 * a finally block. Both modes add trailing name=value arguments to the context parameters before
 * the connector creates and starts its helper.
 */
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import org.restlet.Client;
import org.restlet.Request;
import org.restlet.Response;
import org.restlet.Server;
import org.restlet.data.Header;
import org.restlet.data.MediaType;
import org.restlet.data.Method;
import org.restlet.data.Protocol;
import org.restlet.data.Status;
import org.restlet.engine.stdio.StreamTransportHelper;
import org.restlet.representation.InputRepresentation;
import org.restlet.util.Series;

/**
 * Example of the connectors, as a host program uses them. Modes:
 * <pre>
 * serve http|https PORT [name=value ...]        serves an application that echoes each request
 * fetch URL [METHOD [BODY]] [name=value ...]   sends one request and prints the response
 * stdio COMMAND [ARG ...]                      writes a line to a subprocess and prints its answer
 * </pre>
 * Each name=value argument becomes a connector parameter (for example http.protocols=HTTP2,HTTP1_1).
 */
public class Example {

    public static void main(String[] args) throws Exception {
        // With no arguments, the empty string reaches the default branch and prints the usage.
        switch (args.length == 0 ? "" : args[0]) {
            case "serve" -> serve(args);
            case "fetch" -> fetch(args);
            // subList drops the "stdio" word, so the command begins at args[1].
            case "stdio" -> stdio(Arrays.asList(args).subList(1, args.length));
            default -> System.err.println("usage: serve http|https PORT | fetch URL [METHOD [BODY]] | stdio COMMAND...");
        }
    }

    /** Serves an application that answers with the method, URI, headers and body it received. */
    private static void serve(String[] args) throws Exception {
        Server server = new Server(Protocol.valueOf(args[1]), Integer.parseInt(args[2]), (request, response) -> {
            // Any path starting with /missing, such as /missing/x, gets 404 with no entity.
            if (request.getResourceRef().getPath().startsWith("/missing")) {
                response.setStatus(Status.CLIENT_ERROR_NOT_FOUND);
                return;
            }
            StringBuilder text = new StringBuilder();
            text.append(request.getMethod()).append(' ').append(request.getResourceRef()).append('\n');
            // Headers are echoed only when the connector stored a Series under this attribute;
            // otherwise only the request line and the blank line appear.
            Object headers = request.getAttributes().get("org.restlet.http.headers");
            if (headers instanceof Series<?> series) {
                for (Object header : series) {
                    text.append(((Header) header).getName()).append(": ").append(((Header) header).getValue())
                            .append('\n');
                }
            }
            // A blank line separates the headers from the body, as in an HTTP message.
            text.append('\n');
            try {
                if (request.isEntityAvailable()) {
                    text.append(request.getEntity().getText());
                }
            } catch (Exception e) {
                // A body that fails to read turns the answer into 400, carrying the exception.
                response.setStatus(Status.CLIENT_ERROR_BAD_REQUEST, e);
                return;
            }
            response.setEntity(entity(text.toString()));
        });
        // Parameters start at index 3, after the mode, protocol and port.
        parameters(server.getContext().getParameters(), args, 3);
        server.start();
        System.out.println("Listening on port " + server.getPort());
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            try {
                server.stop();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }));
        // The thread joins itself and waits forever; only process exit, which runs the hook, ends
        // the server.
        Thread.currentThread().join();
    }

    /** Sends one request and prints the status, the response headers and the body. */
    private static void fetch(String[] args) throws Exception {
        int first = 2;
        String method = "GET";
        String body = null;
        // An argument containing '=' starts the parameters. For example, "fetch URL a=b" keeps GET
        // with first=2, while "fetch URL POST hi x=y" gives first=4.
        if (args.length > 2 && !args[2].contains("=")) {
            method = args[2];
            first = 3;
            if (args.length > 3 && !args[3].contains("=")) {
                body = args[3];
                first = 4;
            }
        }
        Request request = new Request(Method.valueOf(method), args[1]);
        if (body != null) {
            request.setEntity(entity(body));
        }
        // The protocol comes from the URL scheme, so an https URL gets an HTTPS client.
        Client client = new Client(request.getResourceRef().getSchemeProtocol());
        parameters(client.getContext().getParameters(), args, first);
        Response response = new Response(request);
        try {
            // Client.handle starts the helper on first use, and a failed start shows as a
            // connector error status rather than an exception.
            client.handle(request, response);
            System.out.println(response.getStatus());
            if (response.getAttributes().get("org.restlet.http.headers") instanceof Series<?> headers) {
                for (Object header : headers) {
                    System.out.println(((Header) header).getName() + ": " + ((Header) header).getValue());
                }
            }
            System.out.println();
            if (response.isEntityAvailable()) {
                System.out.print(response.getEntity().getText());
            }
        } finally {
            client.stop();
        }
    }

    /** Runs a command through the stream transport, writes one line and prints what comes back. */
    private static void stdio(List<String> command) throws Exception {
        StreamTransportHelper transport = new StreamTransportHelper(command);
        transport.start();
        byte[] buffer = new byte[8192];
        try {
            transport.write("hello\n".getBytes(StandardCharsets.UTF_8));
            // A single read returns whatever has arrived, up to 8192 bytes, which may be only part
            // of the answer; -1 means end of stream.
            int read = transport.read(buffer, 0, buffer.length);
            System.out.println("stdout: " + (read < 0 ? "<end>" : new String(buffer, 0, read, StandardCharsets.UTF_8)));
        } catch (Exception e) {
            System.out.println("I/O failed: " + e.getMessage());
        }
        // Stop is attempted even after failed I/O, and the stderr tail is printed afterwards.
        try {
            transport.stop();
        } catch (Exception e) {
            System.out.println("stop failed: " + e.getMessage() + (e.getCause() == null ? "" : ": " + e.getCause().getMessage()));
        }
        System.out.println("stderr tail: " + new String(transport.getStderrTail(), StandardCharsets.UTF_8));
    }

    private static InputRepresentation entity(String text) {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        InputStream stream = new ByteArrayInputStream(bytes);
        // The size is the UTF-8 byte count, not the character count: "é" counts as 2.
        return new InputRepresentation(stream, MediaType.TEXT_PLAIN, bytes.length);
    }

    private static void parameters(Series<?> parameters, String[] args, int first) {
        for (int i = first; i < args.length; i++) {
            int equals = args[i].indexOf('=');
            // The split is at the first '=', so "a=b=c" gives name "a" and value "b=c".
            parameters.add(args[i].substring(0, equals), args[i].substring(equals + 1));
        }
    }
}
