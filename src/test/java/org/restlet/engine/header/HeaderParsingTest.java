/*
 * Tests the header readers against awkward input: quality values, the three HTTP date forms,
 * cookies with attributes, entity tags, Via and Warning entries, credentials and byte ranges. Each
 * test hands one header value to a reader or static parser and checks the parsed objects.
 * Malformed input must either throw IllegalArgumentException or give an empty or null result. The
 * tests share no state, so they can run in any order.
 */
package org.restlet.engine.header;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.restlet.data.ChallengeResponse;
import org.restlet.data.ChallengeScheme;
import org.restlet.data.ClientInfo;
import org.restlet.data.Cookie;
import org.restlet.data.MediaType;
import org.restlet.data.Preference;
import org.restlet.data.RecipientInfo;
import org.restlet.data.Tag;
import org.restlet.data.Warning;
import org.restlet.engine.security.AuthenticatorUtils;
import org.restlet.engine.util.DateUtils;
import org.restlet.util.Series;

class HeaderParsingTest {

    @Test
    void qualityValues() {
        ClientInfo info = new ClientInfo();
        // Preferences keep header order rather than being sorted by quality, and the q=0 entry is
        // kept.
        PreferenceReader.addMediaTypes("text/html;level=1;q=0.5, application/json, */*;q=0", info);
        List<Preference<MediaType>> types = info.getAcceptedMediaTypes();
        assertEquals("text/html", types.get(0).getMetadata().getName());
        assertEquals("1", types.get(0).getMetadata().getParameters().getFirstValue("level", true));
        assertEquals(List.of(0.5F, 1F, 0F), types.stream().map(Preference::getQuality).toList());
        // A quality above 1 and a non-numeric one are both rejected; the last assertion shows that
        // even gzip, which comes before the bad entry, was not kept.
        assertThrows(IllegalArgumentException.class, () -> PreferenceReader.addEncodings("gzip, br;q=2", info));
        assertThrows(IllegalArgumentException.class, () -> PreferenceReader.addLanguages("en;q=x", info));
        assertTrue(info.getAcceptedEncodings().isEmpty());
    }

    @Test
    void dates() {
        // Every accepted date form below must map to this same instant, in milliseconds since the
        // epoch.
        long t = 784111777000L;
        assertEquals(t, DateUtils.parse("Sun, 06 Nov 1994 08:49:37 GMT").getTime());
        // The two-digit year 94 resolves to 1994 through the reduced-year window of the RFC 850
        // formatter.
        assertEquals(t, DateUtils.parse("Sunday, 06-Nov-94 08:49:37 GMT").getTime());
        // The double space before 6 is collapsed by parse, so the single-spaced asctime pattern
        // matches.
        assertEquals(t, DateUtils.parse("Sun Nov  6 08:49:37 1994").getTime());
        // The dashed form with a four-digit year is expected to be read, although the RFC 850
        // pattern takes exactly two year digits.
        assertEquals(t, HeaderReader.readDate("Sun, 06-Nov-1994 08:49:37 GMT", true).getTime());
        assertNull(DateUtils.parse("yesterday"));
        assertEquals("Sun, 06 Nov 1994 08:49:37 GMT", DateUtils.format(new Date(t)));
    }

    @Test
    void cookies() {
        Series<Cookie> cookies = new Series<>(Cookie.class);
        // Attributes starting with $ attach to the cookie before them: $Path to a and $Domain to
        // b; $Version names no cookie, so only two remain.
        new CookieReader("$Version=1; a=\"x y\"; $Path=/p, b=2; $Domain=d.org").addValues(cookies);
        assertEquals(2, cookies.size());
        assertEquals("x y", cookies.get(0).getValue());
        assertEquals("/p", cookies.get(0).getPath());
        assertNull(cookies.get(0).getDomain());
        assertEquals("d.org", cookies.get(1).getDomain());
    }

    @Test
    void tags() {
        List<Tag> tags = new ArrayList<>();
        // A quoted tag may hold a comma, W/ marks a weak tag and * is the wildcard.
        new TagReader("W/\"a\", \"b,c\", *").addValues(tags);
        assertEquals(List.of(new Tag("a", true), new Tag("b,c", false), Tag.ALL), tags);
        assertThrows(IllegalArgumentException.class, () -> new TagReader("bare").addValues(tags));
        assertNull(Tag.parse("Sun, 06 Nov 1994 08:49:37 GMT"));
    }

    @Test
    void viaAndWarnings() {
        List<RecipientInfo> via = new ArrayList<>();
        // The comment in parentheses keeps its inner comma; the second entry carries protocol,
        // host with port, and comment.
        new RecipientInfoReader("1.0 fred, HTTP/1.1 p.net:81 (Cache, v2)").addValues(via);
        assertEquals("HTTP/1.1 p.net:81 Cache, v2", via.get(1).getProtocol() + " " + via.get(1).getName()
                + " " + via.get(1).getComment());
        List<Warning> warnings = new ArrayList<>();
        new WarningReader("110 p \"Stale, old\" \"Sun, 06 Nov 1994 08:49:37 GMT\"").addValues(warnings);
        assertEquals("Stale, old", warnings.get(0).getText());
        assertEquals(784111777000L, warnings.get(0).getDate().getTime());
    }

    @Test
    void credentials() {
        // The secret holds a colon and a non-ASCII letter, so the identifier must end at the first
        // colon and the UTF-8 bytes must decode back; the lower-case scheme name must still match.
        String basic = Base64.getEncoder().encodeToString("Al:open:s\u00e9same".getBytes(UTF_8));
        ChallengeResponse response = AuthenticatorUtils.parseResponse(null, "basic " + basic, null);
        assertEquals(ChallengeScheme.HTTP_BASIC, response.getScheme());
        assertEquals("Al", response.getIdentifier());
        assertArrayEquals("open:s\u00e9same".toCharArray(), response.getSecret());
        response = AuthenticatorUtils.parseResponse(null, "Bearer a.b", null);
        assertEquals(ChallengeScheme.HTTP_BEARER, response.getScheme());
        assertEquals("a.b", response.getRawValue());
        assertNull(AuthenticatorUtils.parseResponse(null, null, null));
    }

    @Test
    void ranges() {
        // Each range is shown as index/size: 0-99 gives 0 and 100 bytes, 500- an unknown size of
        // -1, and -500 the last 500 bytes with index -1.
        assertEquals(List.of("0/100", "500/-1", "-1/500"), RangeReader.read("bytes=0-99, 500-, -500")
                .stream().map(r -> r.getIndex() + "/" + r.getSize()).toList());
        // A reversed range and a unit other than bytes give an empty list, not an error.
        assertTrue(RangeReader.read("bytes=9-1").isEmpty());
        assertTrue(RangeReader.read("items=0-1").isEmpty());
        assertTrue(RangeReader.read(null).isEmpty());
    }
}
