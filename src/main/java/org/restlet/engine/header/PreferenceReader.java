package org.restlet.engine.header;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
import java.util.regex.Pattern;

import org.restlet.data.ClientInfo;
import org.restlet.data.MediaType;
import org.restlet.data.Preference;

/**
 * Reads the Accept-* headers into the client's preferences, in header order, each with its
 * quality ("q" parameter, 1 by default, 0 meaning "not acceptable"). A malformed header throws
 * an IllegalArgumentException and adds nothing.
 *
 * @param <T> The type of the preferred metadata.
 */
public class PreferenceReader<T> extends HeaderReader<Preference<T>> {

    /** A quality value: "0" or "1" with at most three decimals. */
    private static final Pattern QUALITY = Pattern.compile("[01](\\.\\d{0,3})?");

    /** Adds the preferences of an Accept-Charset header (null adds nothing). */
    public static void addCharacterSets(String header, ClientInfo clientInfo) {
        add(header, token(), clientInfo.getAcceptedCharacterSets());
    }

    /** Adds the preferences of an Accept-Encoding header (null adds nothing). */
    public static void addEncodings(String header, ClientInfo clientInfo) {
        add(header, token(), clientInfo.getAcceptedEncodings());
    }

    /** Adds the preferences of an Accept-Language header (null adds nothing). */
    public static void addLanguages(String header, ClientInfo clientInfo) {
        add(header, token(), clientInfo.getAcceptedLanguages());
    }

    /** Adds the preferences of an Accept header (null adds nothing). */
    public static void addMediaTypes(String header, ClientInfo clientInfo) {
        add(header, PreferenceReader::mediaType, clientInfo.getAcceptedMediaTypes());
    }

    /** Adds the preferences of an Accept-Patch header (null adds nothing). */
    public static void addPatches(String header, ClientInfo clientInfo) {
        add(header, PreferenceReader::mediaType, clientInfo.getAcceptedPatches());
    }

    private static <T> void add(String header, Function<String, T> metadata, List<Preference<T>> list) {
        List<Preference<T>> read = new ArrayList<>();
        new PreferenceReader<>(header, metadata).addValues(read);
        list.addAll(read);
    }

    /** Reads a plain token, such as a character set, encoding or language tag. */
    private static Function<String, String> token() {
        return text -> {
            if (text.contains(";") || text.contains("=")) {
                throw new IllegalArgumentException("Unexpected parameter in: " + text);
            }
            return text;
        };
    }

    private static MediaType mediaType(String text) {
        if (text.indexOf('/') <= 0 || text.indexOf('/') == text.length() - 1) {
            throw new IllegalArgumentException("Invalid media range: " + text);
        }
        return MediaType.valueOf(text);
    }

    /** Reads the metadata part of an element (the text before the "q" parameter). */
    private final Function<String, T> metadata;

    private PreferenceReader(String header, Function<String, T> metadata) {
        super(header);
        this.metadata = metadata;
    }

    /** Reads "metadata[;params][;q=x][;extensions]"; extensions after q are ignored. */
    @Override
    protected Preference<T> readValue(String text) {
        List<String> parts = split(text, ";", false);
        int q = 1;
        while (q < parts.size() && !parts.get(q).matches("(?i)q\\s*=.*")) {
            q++;
        }
        float quality = 1F;
        if (q < parts.size()) {
            String value = parts.get(q).substring(parts.get(q).indexOf('=') + 1).trim();
            if (!QUALITY.matcher(value).matches() || Float.parseFloat(value) > 1F) {
                throw new IllegalArgumentException("Invalid quality in: " + text);
            }
            quality = Float.parseFloat(value);
        }
        return new Preference<>(metadata.apply(String.join(";", parts.subList(0, q))), quality);
    }
}
