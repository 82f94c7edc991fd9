/*
 * Checks that HTTP metadata survives the trip in both directions. Request fields set on a Restlet
 * Request must reach the server application over HTTP/1.1 and HTTP/2. Response fields set by the
 * application must reach the client. Malformed raw request headers must be skipped and logged, and
 * the client-side header parser must handle header variants. Each round-trip test flattens the
 * received fields into one space-joined string with the small formatters prefs, tags, w, cc and
 * ch, then compares it with an expected string. The fourth test calls HeaderUtils directly, with
 * no network.
 */
package org.restlet.engine.netty;

import static java.util.stream.Collectors.joining;
import static org.junit.jupiter.api.Assertions.*;
import static org.restlet.engine.netty.Loopback.*;

import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.*;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.restlet.*;
import org.restlet.data.*;
import org.restlet.engine.header.HeaderUtils;
import org.restlet.representation.Representation;
import org.restlet.util.Series;

/** Request and response metadata both ways (jobs S2, S3 and the metadata part of C1). */
@Timeout(30)
class MetadataTest {

    /**
     * T is a whole number of seconds in milliseconds, so it survives HTTP date headers, which
     * carry only seconds; T plus 1000 gives 784111778000.
     */
    static final Date T = new Date(784111777000L);

    /**
     * Each preference becomes "metadata;quality", for example text/html at 1F gives
     * "text/html;1.0".
     */
    static String prefs(List<? extends Preference<?>> list) {
        return list.stream().map(p -> p.getMetadata() + ";" + p.getQuality()).collect(joining(","));
    }

    /**
     * Tag.format gives the quoted header form, with a W/ prefix for weak tags, so tags a and weak
     * b give "a" and W/"b".
     */
    static String tags(List<Tag> tags) {
        return tags.stream().map(Tag::format).collect(joining(","));
    }

    /**
     * The agent is fixed at "ag", so w() of this warning gives "code/ag/text".
     */
    static Warning warning(int code, String text) {
        Warning w = new Warning();
        w.setCode(code);
        w.setAgent("ag");
        w.setText(text);
        return w;
    }

    static String w(Warning w) {
        return w.getCode() + "/" + w.getAgent() + "/" + w.getText();
    }

    /**
     * Only the first directive is formatted, so max-age 5 gives "max-age=5".
     */
    static String cc(List<CacheDirective> l) {
        return l.get(0).getName() + "=" + l.get(0).getValue();
    }

    /**
     * Uses the scheme's technical name, so Basic with realm r1 gives "Basic/r1".
     */
    static String ch(ChallengeRequest c) {
        return c.getScheme().getTechnicalName() + "/" + c.getRealm();
    }

    /**
     * The first client uses the default HTTP/1.1 transport and the second uses HTTP/2, which is
     * why the expected entries are "1.1" followed by "2".
     */
    static List<Client> clients() throws Exception {
        return List.of(client(Protocol.HTTP), client(Protocol.HTTP, "httpClientTransportMode=HTTP2"));
    }

    @Test
    void requestFieldsReachTheApplication() throws Exception {
        // The handler runs on server threads while the test thread reads the list afterwards,
        // hence a concurrent list.
        List<String> seen = new CopyOnWriteArrayList<>();
        // useForwardedForHeader makes the server read X-Forwarded-For into forwarded addresses,
        // and the protocol list lets the HTTP/2 client be served.
        Server server = server(Protocol.HTTP, (r, s) -> {
            try {
                ClientInfo c = r.getClientInfo();
                Conditions k = r.getConditions();
                ChallengeResponse a = r.getChallengeResponse();
                // Index 1 is the second range, the one built from INDEX_LAST and 50.
                Range g = r.getRanges().get(1);
                // The client port appears only as "port > 0", because it changes on every run.
                seen.add(String.join(" ", r.getProtocol().getVersion(), r.getHostRef().toString(),
                        "" + r.getDate().getTime(), c.getAddress(), "" + (c.getPort() > 0), c.getForwardedAddresses().get(0),
                        c.getAgent(), c.getFrom(), prefs(c.getAcceptedMediaTypes()),
                        prefs(c.getAcceptedCharacterSets()), prefs(c.getAcceptedEncodings()),
                        prefs(c.getAcceptedLanguages()), prefs(c.getAcceptedPatches()), tags(k.getMatch()),
                        tags(k.getNoneMatch()), "" + k.getModifiedSince().getTime(),
                        "" + k.getUnmodifiedSince().getTime(), k.getRangeTag().format(),
                        r.getCookies().stream().map(x -> x.getName() + "=" + x.getValue()).collect(joining(",")),
                        r.getRanges().size() + ":" + g.getIndex() + "/" + g.getSize(),
                        r.getRecipientsInfo().get(0).getName(), w(r.getWarnings().get(0)),
                        r.getReferrerRef().toString(), cc(r.getCacheDirectives()),
                        a.getIdentifier() + ":" + new String(a.getSecret()),
                        r.getAccessControlRequestMethod() + "/" + r.getAccessControlRequestHeaders(),
                        ((Series<?>) r.getAttributes().get("org.restlet.http.headers")).getFirstValue("x-custom", true),
                        r.getEntity().getText(), r.getTrailers().getFirstValue("x-sum", true)));
            } catch (Exception e) {
                // An exception is stored as text so that a missing field shows up in the list
                // comparison instead of being lost on a server thread.
                seen.add(e.toString());
            }
            s.setStatus(Status.SUCCESS_NO_CONTENT);
        }, "useForwardedForHeader=true", "http.protocols=HTTP2,HTTP1_1");
        try {
            for (Client client : clients()) {
                Request q = new Request(Method.POST, uri(server, "/p"));
                q.setEntity(entity("body"));
                // The trailer is added as "X-Sum" but read as "x-sum" with case ignored, and the
                // server must see "42".
                q.getTrailers().add("X-Sum", "42");
                q.setDate(T);
                ClientInfo c = q.getClientInfo();
                c.getAcceptedMediaTypes().add(new Preference<>(MediaType.valueOf("text/html"), 1F));
                c.getAcceptedMediaTypes().add(new Preference<>(MediaType.valueOf("application/json"), 0.5F));
                c.getAcceptedCharacterSets().add(new Preference<>("utf-8", 1F));
                c.getAcceptedEncodings().add(new Preference<>("gzip", 0.8F));
                c.getAcceptedLanguages().add(new Preference<>("en", 0.25F));
                c.getAcceptedPatches().add(new Preference<>(MediaType.valueOf("application/json"), 1F));
                c.setAgent("agent/1");
                c.setFrom("me@x.org");
                Conditions k = q.getConditions();
                k.getMatch().add(new Tag("a", false));
                k.getNoneMatch().add(new Tag("b", true));
                k.setModifiedSince(T);
                k.setUnmodifiedSince(new Date(T.getTime() + 1000));
                k.setRangeTag(new Tag("r", false));
                q.getCookies().add(new Cookie("a", "1"));
                q.getCookies().add(new Cookie("b", "2"));
                q.getRanges().add(new Range(0, 100));
                // The expected form "2:-1/50" means two ranges arrive and this one is read back as
                // index -1, size 50.
                q.getRanges().add(new Range(Range.INDEX_LAST, 50));
                q.getRecipientsInfo().add(new RecipientInfo("1.1", "gw", null));
                q.getWarnings().add(warning(199, "misc"));
                q.setReferrerRef(new Reference("http://f.x/a#frag"));
                q.getCacheDirectives().add(new CacheDirective("max-age", "5"));
                // Basic credentials arrive as identifier and secret, formatted "al:pw".
                q.setChallengeResponse(new ChallengeResponse(ChallengeScheme.HTTP_BASIC, "al", "pw".toCharArray()));
                q.setAccessControlRequestMethod(Method.valueOf("PUT"));
                q.getAccessControlRequestHeaders().add("X-A");
                Series<Header> raw = new Series<>(Header.class);
                raw.add("X-Forwarded-For", "10.0.0.9, 10.0.0.8");
                raw.add("X-Custom", "yes");
                q.getAttributes().put("org.restlet.http.rawRequestHeaders", raw);
                client.handle(q, new Response(q));
                // Each client is stopped right after its one call.
                client.stop();
            }
            // Only the protocol version differs between the two entries; it is prepended to this
            // shared text. Here unmodified-since is one second after T, and the second range shows
            // as 2:-1/50.
            String rest = " http://localhost:" + server.getPort() + " 784111777000 127.0.0.1 true 10.0.0.9 agent/1"
                    + " me@x.org text/html;1.0,application/json;0.5 utf-8;1.0 gzip;0.8 en;0.25"
                    + " application/json;1.0 \"a\" W/\"b\" 784111777000 784111778000 \"r\" a=1,b=2 2:-1/50 gw"
                    + " 199/ag/misc http://f.x/a max-age=5 al:pw PUT/[X-A] yes body 42";
            assertEquals(List.of("1.1" + rest, "2" + rest), seen);
        } finally {
            server.stop();
        }
    }

    @Test
    void rawHeadsSkipMalformedValuesAndReadHostForms() throws Exception {
        List<String> seen = new CopyOnWriteArrayList<>();
        List<String> logs = new CopyOnWriteArrayList<>();
        // The filter returns the result of add, which is true for this list, so records are
        // captured and still published.
        Logger.getLogger("org.restlet").setFilter(r -> logs.add(new SimpleFormatter().formatMessage(r)));
        Server server = server(Protocol.HTTP, (r, s) -> {
            Conditions k = r.getConditions();
            ChallengeResponse p = r.getProxyChallengeResponse();
            seen.add(String.join(" ", r.getHostRef().getHostDomain(), "" + r.getHostRef().getHostPort(),
                    r.getResourceRef().toString(), r.getClientInfo().getAddress(),
                    prefs(r.getClientInfo().getAcceptedMediaTypes()), prefs(r.getClientInfo().getAcceptedLanguages()),
                    tags(k.getMatch()), tags(k.getNoneMatch()), "" + k.getRangeDate(),
                    (p == null) ? "-" : p.getScheme().getName() + "/" + p.getRawValue(),
                    r.getRecipientsInfo().size() + "" + r.getRecipientsInfo().size() + r.getWarnings().size()));
            s.setStatus(Status.SUCCESS_NO_CONTENT);
        });
        // Three pipelined requests go on one raw socket: an IPv6 Host with malformed values, an
        // absolute-form target, and an HTTP/1.0 request with no Host.
        try (Socket socket = new Socket("127.0.0.1", server.getPort())) {
            socket.getOutputStream().write(("GET /a HTTP/1.1\r\nHost: [::1]:8080\r\nX-Forwarded-For: 10.0.0.9\r\n"
                    + "Accept: text/html;q=x\r\nAccept-Language: da, en;q=0.5\r\nIf-Match: \"a\", bad\r\n"
                    + "If-None-Match: W/\"n\"\r\nIf-Range: Sun, 06 Nov 1994 08:49:37 GMT\r\n"
                    + "Proxy-Authorization: Digest username=\"u\"\r\nVia: proxy-only, 1.1 good\r\nWarning: bogus\r\n\r\n"
                    + "GET http://other.example:81/b?q HTTP/1.1\r\nHost: 127.0.0.1\r\n\r\n"
                    + "GET /c HTTP/1.0\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
            // The read ends only when the server closes the connection, which the test expects
            // after the final HTTP/1.0 request.
            socket.getInputStream().readAllBytes();
        } finally {
            server.stop();
            Logger.getLogger("org.restlet").setFilter(null);
        }
        // First request: the bad Accept and the whole If-Match are dropped, leaving empty fields,
        // while the If-Range date equals T. Second: the absolute target sets the resource, but the
        // host comes from Host with port -1. Third: no Host gives a null host domain.
        assertEquals(List.of("::1 8080 http://[::1]:8080/a 127.0.0.1  da;1.0,en;0.5  W/\"n\" " + T
                + " HTTP_DIGEST/username=\"u\" 000", "127.0.0.1 -1 http://other.example:81/b?q 127.0.0.1     null - 000",
                "null -1 http://null/c 127.0.0.1     null - 000"), seen);
        // containsAll is used because other records may be logged as well; only these three
        // messages are required.
        assertTrue(logs.containsAll(List.of("Invalid quality in: text/html;q=x",
                "Unable to process the If-Match header: \"a\", bad", "Couldn't find the mandatory \"Host\" HTTP header.")));
    }

    @Test
    void responseFieldsReachTheClient() throws Exception {
        // The handler sets every response field once; the /304 path also changes the status, to
        // check which fields a 304 keeps.
        Server server = server(Protocol.HTTP, (request, r) -> {
            Representation e = entity("hi");
            e.setTag(new Tag("v1", false));
            e.setModificationDate(T);
            e.setExpirationDate(new Date(T.getTime() + 1000));
            e.getLanguages().add("en");
            r.setEntity(e);
            r.setDate(T);
            r.getCacheDirectives().add(new CacheDirective("max-age", "60"));
            r.getRecipientsInfo().add(new RecipientInfo("1.1", "p", "c"));
            r.getWarnings().add(warning(110, "Stale"));
            r.setLocationRef(new Reference("http://x/l"));
            r.getAllowedMethods().addAll(List.of(Method.GET, Method.POST));
            r.getChallengeRequests().add(new ChallengeRequest(ChallengeScheme.HTTP_BASIC, "r1"));
            r.getProxyChallengeRequests().add(new ChallengeRequest(ChallengeScheme.HTTP_DIGEST, "r2"));
            CookieSetting s = new CookieSetting("sid", "42");
            s.setMaxAge(100);
            s.setSecure(true);
            s.setAccessRestricted(true);
            r.getCookieSettings().add(s);
            r.getDimensions().add(Dimension.LANGUAGE);
            r.setRetryAfter(new Date(4102444800000L));
            r.setAuthenticationInfo(new AuthenticationInfo("nn", 1, "cn", "auth", "rsp"));
            r.getServerInfo().setAgent("srv/1");
            Series<Header> raw = new Series<>(Header.class);
            raw.add("X-Raw", "r");
            // Raw Content-Length and Connection values must not reach the client: it still reads
            // "hi" whole, and sees no connection header.
            raw.add("Content-Length", "999");
            raw.add("Connection", "close");
            r.getAttributes().put("org.restlet.http.rawResponseHeaders", raw);
            r.getTrailers().add("X-Sum", "7");
            if (request.getResourceRef().getPath().equals("/304")) {
                r.setStatus(Status.REDIRECTION_NOT_MODIFIED);
            }
        }, "http.protocols=HTTP2,HTTP1_1");
        try {
            for (Client client : clients()) {
                Response r = call(client, Method.GET, uri(server, "/"), null);
                Representation e = r.getEntity();
                CookieSetting s = r.getCookieSettings().get(0);
                AuthenticationInfo a = r.getAuthenticationInfo();
                Series<?> headers = (Series<?>) r.getAttributes().get("org.restlet.http.headers");
                // The flattened response must match in full, including the raw X-Raw header "r",
                // the body "hi" and the trailer "7".
                assertEquals("text/plain \"v1\" 784111777000 784111778000 [en] 784111777000 max-age=60"
                        + " p/c 110/ag/Stale http://x/l [GET, POST] Basic/r1 Digest/r2"
                        + " sid=42/100truetrue [LANGUAGE] 4102444800000 nn1cnauthrsp srv/1 r null hi 7",
                        String.join(" ", e.getMediaType().toString(), e.getTag().format(),
                        "" + e.getModificationDate().getTime(), "" + e.getExpirationDate().getTime(),
                        "" + e.getLanguages(), "" + r.getDate().getTime(), cc(r.getCacheDirectives()),
                        r.getRecipientsInfo().get(0).getName() + "/" + r.getRecipientsInfo().get(0).getComment(),
                        w(r.getWarnings().get(0)), r.getLocationRef().toString(), "" + r.getAllowedMethods(),
                        ch(r.getChallengeRequests().get(0)), ch(r.getProxyChallengeRequests().get(0)),
                        s.getName() + "=" + s.getValue() + "/" + s.getMaxAge() + s.isSecure()
                                + s.isAccessRestricted(), "" + r.getDimensions(), "" + r.getRetryAfter().getTime(),
                        a.getNextServerNonce() + a.getNonceCount() + a.getClientNonce() + a.getQuality()
                                + a.getResponseDigest(), r.getServerInfo().getAgent(), headers.getFirstValue("x-raw", true),
                        headers.getFirstValue("connection", true), e.getText(), r.getTrailers().getFirstValue("x-sum", true)));
                r = call(client, Method.GET, uri(server, "/304"), null);
                e = r.getEntity();
                // The 304 keeps the entity tag but carries no media type, so the type prints as
                // "null".
                assertEquals("304 \"v1\" null", r.getStatus().getCode() + " " + e.getTag().format() + " " + e.getMediaType());
                client.stop();
            }
        } finally {
            server.stop();
        }
    }

    @Test
    void clientReadsHeaderVariants() {
        // These headers go straight into copyResponseTransportHeaders, testing the client-side
        // parser without a connection.
        Series<Header> h = new Series<>(Header.class);
        h.add("Via", "1.1");
        h.add("Warning", "bogus");
        h.add("Authentication-Info", "nc=zz");
        // A lowercase name with delta seconds: 120 becomes a date about 120 s from now, so the
        // delay must fall in (100000, 120000] ms.
        h.add("retry-after", "120");
        // Two challenges, one with a quoted comma inside its realm; the parser must split at the
        // Bearer scheme, not at that comma, and take Bearer's realm "c" from a later parameter.
        h.add("WWW-Authenticate", "Basic realm=\"a, b\", Bearer error=\"x\", realm=\"c\"");
        // When both are present, Max-Age wins, giving 5.
        h.add("Set-Cookie", "s=1; Expires=Wed, 09-Jun-2060 10:18:14 GMT; Max-Age=5");
        // Only Expires is given, with the spaced date form; it converts to a max age above
        // 1,000,000,000 seconds.
        h.add("Set-Cookie", "t=2; Expires=Wed, 09 Jun 2060 10:18:14 GMT");
        Response r = new Response(new Request());
        HeaderUtils.copyResponseTransportHeaders(h, r);
        long delay = r.getRetryAfter().getTime() - System.currentTimeMillis();
        assertTrue(delay > 100_000 && delay <= 120_000);
        assertEquals("Basic a, b realm=\"a, b\"|Bearer c error=\"x\", realm=\"c\"", r.getChallengeRequests().stream()
                .map(c -> c.getScheme().getTechnicalName() + " " + c.getRealm() + " " + c.getRawValue())
                .collect(joining("|")));
        assertEquals(5, r.getCookieSettings().get(0).getMaxAge());
        assertTrue(r.getCookieSettings().get(1).getMaxAge() > 1_000_000_000);
        // A Via entry without a received-by name, a bogus Warning and an Authentication-Info with
        // a non-numeric nc are all dropped.
        assertTrue(r.getRecipientsInfo().isEmpty() && r.getWarnings().isEmpty() && r.getAuthenticationInfo() == null);
    }
}
