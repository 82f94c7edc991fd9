/*
 * Adapts a Netty server call into a Restlet Request. The constructor fills in the method,
 * protocol, host, resource and original references and the date from the call's headers right
 * away. Every other header-derived property is parsed on the first call to its getter and appended
 * to the object the base class holds. A volatile per-property flag records that the parse
 * happened, so later calls return the cached value. Where a setter is overridden it raises the
 * same flag, so an explicitly set value is not merged with or replaced by header parsing.
 * Trailers, entity, abort and flushing go to the call.
 */
package org.restlet.engine.netty;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.restlet.Context;
import org.restlet.Request;
import org.restlet.data.CacheDirective;
import org.restlet.data.ChallengeResponse;
import org.restlet.data.ClientInfo;
import org.restlet.data.Conditions;
import org.restlet.data.Cookie;
import org.restlet.data.Header;
import org.restlet.data.Method;
import org.restlet.data.Protocol;
import org.restlet.data.Range;
import org.restlet.data.RecipientInfo;
import org.restlet.data.Reference;
import org.restlet.data.Tag;
import org.restlet.data.Warning;
import org.restlet.engine.header.CacheDirectiveReader;
import org.restlet.engine.header.CookieReader;
import org.restlet.engine.header.ExpectationReader;
import org.restlet.engine.header.HeaderReader;
import org.restlet.engine.header.PreferenceReader;
import org.restlet.engine.header.RangeReader;
import org.restlet.engine.header.RecipientInfoReader;
import org.restlet.engine.header.StringReader;
import org.restlet.engine.header.TagReader;
import org.restlet.engine.header.WarningReader;
import org.restlet.engine.security.AuthenticatorUtils;
import org.restlet.engine.util.DateUtils;
import org.restlet.engine.util.ReferenceUtils;
import org.restlet.engine.util.StringUtils;
import org.restlet.representation.Representation;
import org.restlet.util.Series;

/**
 * Server-side request implementation backed by {@link NettyServerCall}. Header and
 * exchange state is derived lazily from the underlying call and cached on the
 * {@link Request} base class.
 */
class NettyRequest extends Request {

   /**
    * Underlying exchange that supplies the headers, trailers, entity and remote address, and that
    * carries out abort and flush.
    */
   private final NettyServerCall call;
   /**
    * Request headers taken once from the call; every lazy getter below reads from this series.
    */
   private final Series<Header> headers;
   /**
    * One flag per lazily derived property. Each is false until its getter has parsed the headers
    * or its overridden setter has run, and is volatile so a flag raised on one thread is seen by
    * others.
    */
   private volatile boolean accessControlRequestHeadersAdded;
   private volatile boolean accessControlRequestMethodAdded;
   private volatile boolean cacheDirectivesAdded;
   private volatile boolean clientAdded;
   private volatile boolean conditionAdded;
   private volatile boolean cookiesAdded;
   private volatile boolean entityAdded;
   private volatile boolean proxySecurityAdded;
   private volatile boolean rangesAdded;
   private volatile boolean recipientsInfoAdded;
   private volatile boolean referrerAdded;
   private volatile boolean securityAdded;
   private volatile boolean warningsAdded;
   /**
    * May be null. In that case getLogger falls back to the current logger and the X-Forwarded-For
    * option is never read.
    */
   private final Context context;

   NettyRequest(Context context, NettyServerCall call) {
      super();
      this.context = context;
      this.call = call;
      this.headers = call.getRequestHeaders();

      // The protocol combines the connection's scheme name with the HTTP version the call reports.
      setMethod(Method.valueOf(call.getMethod()));
      setProtocol(Protocol.valueOf(call.getProtocol().getSchemeName(), call.getVersion()));
      // Order matters here: the resource reference is resolved against the host reference, and the
      // original reference is derived from the resource reference plus the headers.
      setHostRef(hostRef(call.getProtocol(), headers));
      setResourceRef(resourceRef(call.getRequestUri(), getHostRef()));
      setOriginalRef(ReferenceUtils.getOriginalRef(getResourceRef(), headers));

      // An absent Date header, or one DateUtils parses to null, falls back to the current time, so
      // the date is never null after construction.
      String dateHeader = headers.getFirstValue("Date", true);
      Date date = (dateHeader != null) ? DateUtils.parse(dateHeader) : null;
      setDate((date != null) ? date : new Date());
   }

   @Override
   public Series<Header> getTrailers() {
      // Trailers come straight from the call, which receives them with the last content chunk, so
      // they are empty or absent until the body has been fully read.
      return call.getRequestTrailers();
   }

   /**
    * Computes the resource reference of this request from the request URI and the Host header.
    *
    * @param uri     Request URI.
    * @param hostRef Host reference.
    * @return The resource reference.
    */
   private static Reference resourceRef(String uri, Reference hostRef) {
      String base = hostRef.toString();
      String target = uri;
      // A null or empty request target maps to the root path.
      if (target == null || target.isEmpty()) {
         target = "/";
      } else if (target.regionMatches(true, 0, "http://", 0, 7)
            || target.regionMatches(true, 0, "https://", 0, 8)) {
         Reference absoluteRef = new Reference(target);
         // A different authority keeps the absolute URI as it is and only attaches the host ref as
         // its base.
         if (!sameAuthority(absoluteRef, hostRef)) {
            absoluteRef.setBaseRef(new Reference(base));
            return absoluteRef;
         }
         String path = absoluteRef.getPath();
         // An absolute URI with no path maps to the root.
         target = (path == null || path.isEmpty()) ? "/" : path;
         if (!target.startsWith("/")) {
            target = "/" + target;
         }
         if (absoluteRef.getQuery() != null) {
            target = target + "?" + absoluteRef.getQuery();
         }
      } else if (!target.startsWith("/")) {
         // An origin-form target without a leading slash gets one, so concatenation with the base
         // cannot run host and path together.
         target = "/" + target;
      }
      Reference result = new Reference(base + target);
      result.setBaseRef(new Reference(base));
      return result;
   }

   /**
    * Authorities match only if both hosts exist, the target scheme is non-null and equal to the
    * host ref's, the hosts are equal ignoring case, and the effective ports are equal. A null
    * target scheme ends the check before effectivePort would dereference it.
    */
   private static boolean sameAuthority(Reference target, Reference hostRef) {
      String host = target.getHostDomain();
      return host != null && hostRef.getHostDomain() != null
            && target.getSchemeProtocol() != null
            && target.getSchemeProtocol().equals(hostRef.getSchemeProtocol())
            && host.equalsIgnoreCase(hostRef.getHostDomain())
            && effectivePort(target) == effectivePort(hostRef);
   }

   private static int effectivePort(Reference reference) {
      int port = reference.getHostPort();
      return port == -1 ? reference.getSchemeProtocol().getDefaultPort() : port;
   }

   /**
    * Returns the base reference computed from the Host header.
    *
    * @param protocol The connection protocol.
    * @param headers  The request headers.
    * @return The base reference as string.
    */
   private static String hostRef(Protocol protocol, Series<Header> headers) {
      StringBuilder sb = new StringBuilder();
      sb.append(protocol.getSchemeName()).append("://");

      String host = headers.getFirstValue("Host", true);
      if (host == null) {
         Context.getCurrentLogger().info("Couldn't find the mandatory \"Host\" HTTP header.");
         // Without a Host header the literal text null is used as the host, so construction still
         // completes.
         sb.append("null");
      } else {
         // The colon search starts after any closing bracket, so an IPv6 literal such as
         // [::1]:8080 splits at the port colon. With no bracket, indexOf(']') is -1, and searching
         // from -1 behaves like searching from 0.
         int colonIndex = host.indexOf(':', host.indexOf(']'));
         if (colonIndex == -1) {
            sb.append(host);
         } else {
            sb.append(host, 0, colonIndex);
            String port = host.substring(colonIndex + 1);
            if (!port.equals(Integer.toString(protocol.getDefaultPort()))) {
               sb.append(':').append(port);
            }
         }
      }
      return sb.toString();
   }

   /**
    * Prefers the context's logger and falls back to the thread's current logger when no context
    * was given.
    */
   private Logger getLogger() {
      return (context != null) ? context.getLogger() : Context.getCurrentLogger();
   }

   @Override
   public boolean abort() {
      return call.abort();
   }

   @Override
   public void flushBuffers() throws IOException {
      call.flushBuffers();
   }

   @Override
   public Set<String> getAccessControlRequestHeaders() {
      // The values of each Access-Control-Request-Headers header are split by StringReader and
      // appended to the base-class set, only on the first call.
      Set<String> result = super.getAccessControlRequestHeaders();
      if (!accessControlRequestHeadersAdded) {
         for (String header : headers.getValuesArray("Access-Control-Request-Headers", true)) {
            new StringReader(header).addValues(result);
         }
         accessControlRequestHeadersAdded = true;
      }
      return result;
   }

   @Override
   public Method getAccessControlRequestMethod() {
      Method result = super.getAccessControlRequestMethod();
      if (!accessControlRequestMethodAdded) {
         // Only the first header is used. If it is absent, the base value is returned unchanged,
         // and the flag is still raised so the lookup is not repeated.
         String header = headers.getFirstValue("Access-Control-Request-Method", true);
         if (header != null) {
            result = Method.valueOf(header);
            super.setAccessControlRequestMethod(result);
         }
         accessControlRequestMethodAdded = true;
      }
      return result;
   }

   @Override
   public List<CacheDirective> getCacheDirectives() {
      List<CacheDirective> result = super.getCacheDirectives();
      if (!cacheDirectivesAdded) {
         // Directives from every Cache-Control header are appended in header order.
         for (Header header : headers.subList("Cache-Control")) {
            CacheDirectiveReader.addValues(header, result);
         }
         cacheDirectivesAdded = true;
      }
      return result;
   }

   @Override
   public ChallengeResponse getChallengeResponse() {
      ChallengeResponse result = super.getChallengeResponse();
      if (!securityAdded) {
         // All Authorization values are joined before parsing. setChallengeResponse raises
         // securityAdded, so parsing runs once (even when it yields null), and a response set by a
         // caller beforehand is kept.
         String authorization = headers.getValues("Authorization");
         result = AuthenticatorUtils.parseResponse(this, authorization, headers);
         setChallengeResponse(result);
      }
      return result;
   }

   @Override
   public ClientInfo getClientInfo() {
      ClientInfo result = super.getClientInfo();
      // The flag is raised before population, so a step below that throws is not retried on the
      // next call.
      if (clientAdded) {
         return result;
      }
      clientAdded = true;

      addPreferences(result);
      result.setAgent(headers.getValues("User-Agent"));
      result.setFrom(headers.getFirstValue("From", true));

      // Address and port come from the connection; both stay unset when the call reports no remote
      // address.
      InetSocketAddress remote = call.getRemoteAddress();
      if (remote != null) {
         result.setAddress(remote.getAddress().getHostAddress());
         result.setPort(remote.getPort());
      }

      if (context != null && Boolean.parseBoolean(
            context.getParameters().getFirstValue("useForwardedForHeader", false))) {
         String header = headers.getValues("X-Forwarded-For");
         if (header != null) {
            for (String address : header.split(",")) {
               result.getForwardedAddresses().add(address.trim());
            }
         }
      }
      return result;
   }

   /**
    * Each preference header is parsed independently, so a malformed one is logged and skipped
    * while the others still apply.
    */
   private void addPreferences(ClientInfo result) {
      addPreference("Accept-Charset", v -> PreferenceReader.addCharacterSets(v, result));
      addPreference("Accept-Encoding", v -> PreferenceReader.addEncodings(v, result));
      addPreference("Accept-Language", v -> PreferenceReader.addLanguages(v, result));
      addPreference("Accept", v -> PreferenceReader.addMediaTypes(v, result));
      addPreference("Accept-Patch", v -> PreferenceReader.addPatches(v, result));
      addPreference("Expect", v -> ExpectationReader.addValues(v, result));
   }

   private void addPreference(String name, Consumer<String> parser) {
      try {
         // The joined value, which is null when the header is absent, goes to the parser. Any
         // RuntimeException it throws is logged at INFO with its message only.
         parser.accept(headers.getValues(name));
      } catch (RuntimeException e) {
         getLogger().log(Level.INFO, e.getMessage());
      }
   }

   @Override
   public Conditions getConditions() {
      Conditions result = super.getConditions();
      if (conditionAdded) {
         return result;
      }
      conditionAdded = true;

      // Header names are compared ignoring case. If a date header repeats, the last usable one
      // wins; dates parsed as null or as -1 ms are ignored.
      for (Header header : headers) {
         if (header.getName().equalsIgnoreCase("If-Modified-Since")) {
            Date date = HeaderReader.readDate(header.getValue(), false);
            if (date != null && date.getTime() != -1) {
               result.setModifiedSince(date);
            }
         } else if (header.getName().equalsIgnoreCase("If-Unmodified-Since")) {
            Date date = HeaderReader.readDate(header.getValue(), false);
            if (date != null && date.getTime() != -1) {
               result.setUnmodifiedSince(date);
            }
         }
      }

      // Entity tags are appended to the condition's own match and none-match lists.
      addTags("If-Match", result.getMatch());
      addTags("If-None-Match", result.getNoneMatch());

      // If-Range holds either an entity tag or a date. A value that parses as a Tag sets the range
      // tag; otherwise it is read as a date, which may come out null.
      String ifRange = headers.getFirstValue("If-Range", true);
      if (!StringUtils.isNullOrEmpty(ifRange)) {
         Tag tag = Tag.parse(ifRange);
         if (tag != null) {
            result.setRangeTag(tag);
         } else {
            result.setRangeDate(HeaderReader.readDate(ifRange, false));
         }
      }
      return result;
   }

   private void addTags(String headerName, List<Tag> tags) {
      String value = headers.getValues(headerName);
      if (value != null) {
         try {
            new TagReader(value).addValues(tags);
         } catch (RuntimeException e) {
            getLogger().log(Level.INFO, "Unable to process the {0} header: {1}",
                  new Object[] { headerName, value });
         }
      }
   }

   @Override
   public Series<Cookie> getCookies() {
      Series<Cookie> result = super.getCookies();
      if (!cookiesAdded) {
         // Repeated Cookie headers are joined with "; " so they parse as a single cookie string.
         String cookies = headers.getValues("Cookie", "; ", true);
         if (cookies != null) {
            new CookieReader(cookies).addValues(result);
         }
         cookiesAdded = true;
      }
      return result;
   }

   @Override
   public Representation getEntity() {
      // The first access pulls the entity from the call. setEntity raises entityAdded, so the
      // entity is fetched once, and one set beforehand is not replaced.
      if (!entityAdded) {
         setEntity(call.getRequestEntity());
      }
      return super.getEntity();
   }

   @Override
   public ChallengeResponse getProxyChallengeResponse() {
      ChallengeResponse result = super.getProxyChallengeResponse();
      // Works like getChallengeResponse but uses Proxy-Authorization; setProxyChallengeResponse
      // raises proxySecurityAdded.
      if (!proxySecurityAdded) {
         String authorization = headers.getValues("Proxy-Authorization");
         result = AuthenticatorUtils.parseResponse(this, authorization, headers);
         setProxyChallengeResponse(result);
      }
      return result;
   }

   @Override
   public List<Range> getRanges() {
      List<Range> result = super.getRanges();
      if (!rangesAdded) {
         // Range values, joined across headers, are parsed and appended to the base list once.
         result.addAll(RangeReader.read(headers.getValues("Range")));
         rangesAdded = true;
      }
      return result;
   }

   @Override
   public List<RecipientInfo> getRecipientsInfo() {
      List<RecipientInfo> result = super.getRecipientsInfo();
      if (!recipientsInfoAdded) {
         // Each Via header contributes its recipient entries in order.
         for (String header : headers.getValuesArray("Via", true)) {
            new RecipientInfoReader(header).addValues(result);
         }
         recipientsInfoAdded = true;
      }
      return result;
   }

   @Override
   public Reference getReferrerRef() {
      if (!referrerAdded) {
         // The flag is raised even when Referer is absent, so the header is looked up only once.
         String referrer = headers.getValues("Referer");
         if (referrer != null) {
            setReferrerRef(new Reference(referrer));
         }
         referrerAdded = true;
      }
      return super.getReferrerRef();
   }

   @Override
   public List<Warning> getWarnings() {
      List<Warning> result = super.getWarnings();
      if (!warningsAdded) {
         // Each Warning header is parsed and its warnings are appended once.
         for (String header : headers.getValuesArray("Warning", true)) {
            new WarningReader(header).addValues(result);
         }
         warningsAdded = true;
      }
      return result;
   }

   @Override
   public void setAccessControlRequestHeaders(Set<String> accessControlRequestHeaders) {
      // Each overridden setter marks its property as added, so a later getter returns this value
      // instead of parsing headers into it.
      super.setAccessControlRequestHeaders(accessControlRequestHeaders);
      this.accessControlRequestHeadersAdded = true;
   }

   @Override
   public void setAccessControlRequestMethod(Method accessControlRequestMethod) {
      super.setAccessControlRequestMethod(accessControlRequestMethod);
      this.accessControlRequestMethodAdded = true;
   }

   @Override
   public void setChallengeResponse(ChallengeResponse response) {
      // getChallengeResponse relies on this flag to record that parsing has already happened.
      super.setChallengeResponse(response);
      this.securityAdded = true;
   }

   @Override
   public void setEntity(Representation entity) {
      // getEntity also goes through here, which is how its own flag gets raised.
      super.setEntity(entity);
      this.entityAdded = true;
   }

   @Override
   public void setProxyChallengeResponse(ChallengeResponse response) {
      super.setProxyChallengeResponse(response);
      this.proxySecurityAdded = true;
   }

   @Override
   public void setRecipientsInfo(List<RecipientInfo> recipientsInfo) {
      super.setRecipientsInfo(recipientsInfo);
      this.recipientsInfoAdded = true;
   }

   @Override
   public void setReferrerRef(Reference referrerRef) {
      super.setReferrerRef(referrerRef);
      this.referrerAdded = true;
   }

   @Override
   public void setWarnings(List<Warning> warnings) {
      super.setWarnings(warnings);
      this.warningsAdded = true;
   }
}
