/*
 * Stand-in for the platform's REST API (ns-api), which cannot be had here: the objects, actions,
 * OAuth2 grants and in-memory state behind ApiStubServer. Not part of the app.
 */
package stubs.api;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import stubs.api.ApiStubServer.Reply;
import stubs.api.ApiStubServer.Request;

/**
 * The API's state and behaviour. Records are Gson objects in named collections seeded from the
 * data file; values of the form {@code now}, {@code now-90m} (s, m, h, d) become UTC
 * "yyyy-MM-dd HH:mm:ss" times at load. Every public entry point is synchronized.
 */
final class NsApi {

    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").withZone(ZoneOffset.UTC);
    private static final Pattern RELATIVE = Pattern.compile("now(?:-(\\d+)([smhd]))?");
    private static final Set<String> FIXED = Set.of("object", "action", "format", "user", "domain", "uid", "login",
            "password", "scope", "contact_id", "time_frame", "queue_name", "device", "index", "owner", "owner_domain",
            "client_id", "client_secret");
    private static final SecureRandom RANDOM = new SecureRandom();

    private final JsonObject config;
    private final Map<String, List<JsonObject>> db = new HashMap<>();
    private final Map<String, Token> byAccess = new HashMap<>();
    private final Map<String, Token> byRefresh = new HashMap<>();
    private final Map<String, JsonObject> byMfaToken = new HashMap<>();
    private final Map<String, byte[]> media = new HashMap<>();
    private final Map<String, String> mediaTypes = new HashMap<>();
    private long sequence = 1000;

    /** An issued token pair and the subscriber it belongs to. */
    private static final class Token {
        final String access = hex(16), refresh = hex(16);
        final JsonObject user;
        final long expires;

        Token(JsonObject user, long lifetimeSeconds) {
            this.user = user;
            this.expires = System.currentTimeMillis() + lifetimeSeconds * 1000;
        }
    }

    /** A failed call: HTTP status and error text. */
    private static final class Failure extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int code;

        Failure(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    /** The caller of one ns-api request: its parameters, the token's subscriber, the Host header. */
    private final class Call {
        final Request req;
        final JsonObject me;

        Call(Request req, JsonObject me) {
            this.req = req;
            this.me = me;
        }

        String p(String name) {
            return req.param(name);
        }

        String domain() {
            String d = p("owner_domain").isEmpty() ? p("domain") : p("owner_domain");
            if (!d.isEmpty() && !find("domains", "domain", d).isEmpty()) {
                return d;
            }
            return me == null ? d : s(me, "domain");
        }

        String user() {
            String u = p("owner").isEmpty() ? p("user") : p("owner");
            u = u.contains("@") ? u.substring(0, u.indexOf('@')) : u;
            return u.isEmpty() && me != null ? s(me, "user") : u;
        }

        /** The caller's own records (domain and user), narrowed by more name/value pairs. */
        List<JsonObject> mine(String collection, String... pairs) {
            return find(collection, own(pairs));
        }

        JsonObject one(String collection, String... pairs) {
            return NsApi.this.one(collection, own(pairs));
        }

        private String[] own(String... pairs) {
            String[] all = Arrays.copyOf(new String[]{"domain", domain(), "user", user()}, 4 + pairs.length);
            System.arraycopy(pairs, 0, all, 4, pairs.length);
            return all;
        }

        String url(String mediaId) {
            return "https://" + (req.host == null ? "localhost" : req.host) + "/media/" + mediaId;
        }
    }

    NsApi(JsonObject data) {
        this.config = data;
        for (Map.Entry<String, JsonElement> e : data.entrySet()) {
            if (e.getValue().isJsonArray() && !e.getKey().equals("seed_messages")) {
                List<JsonObject> list = all(e.getKey());
                for (JsonElement item : e.getValue().getAsJsonArray()) {
                    if (item.isJsonObject()) {
                        list.add(resolveTimes(item.getAsJsonObject().deepCopy()));
                    }
                }
            }
        }
        for (JsonObject vm : all("voicemails")) {
            vm.addProperty("media", putMedia(silentWav(num(s(vm, "duration"))), "audio/wav"));
        }
        for (JsonObject g : all("greetings")) {
            String[] len = s(g, "length").split(":");
            g.addProperty("media", putMedia(silentWav(len.length == 2 ? num(len[0]) * 60 + num(len[1]) : 5), "audio/wav"));
        }
        if (data.has("seed_messages")) {
            for (JsonElement item : data.getAsJsonArray("seed_messages")) {
                JsonObject m = resolveTimes(item.getAsJsonObject());
                createMessage(s(m, "domain"), s(m, "user"), s(m, "type"), s(m, "destination"), s(m, "message"),
                        s(m, "session_id"), s(m, "from_num"), s(m, "timestamp"), null, null);
            }
        }
    }

    synchronized List<JsonObject> emails() {
        return new ArrayList<>(all("emails"));
    }

    // ---------------------------------------------------------------- OAuth2

    synchronized Reply token(Request req) {
        String grant = req.param("grant_type");
        if (!clientOk(req.param("client_id"), req.param("client_secret"))) {
            return Reply.error(401, "invalid_client", "unknown client_id or wrong client_secret");
        }
        switch (grant) {
            case "password": {
                JsonObject u = byLogin(req.param("username"));
                if (u == null || !s(u, "password").equals(req.param("password"))) {
                    return Reply.error(400, "invalid_grant", "wrong username or password");
                }
                if (!s(u, "mfa_vendor").isEmpty()) {
                    String limited = hex(16);
                    byMfaToken.put(limited, u);
                    return Reply.json(200, obj("scope", "mfa_required", "mfa", "mfa_required", "mfa_vendor", s(u, "mfa_vendor"),
                            "client_id", req.param("client_id"), "access_token", limited, "login", s(u, "login")));
                }
                return Reply.json(200, issue(u));
            }
            case "mfa": {
                String limited = req.authorization == null ? "" : req.authorization.replaceFirst("^Bearer ", "").trim();
                JsonObject u = byMfaToken.get(limited);
                if (u == null || !s(u, "login").equalsIgnoreCase(req.param("username"))
                        || !s(u, "mfa_passcode").equals(req.param("passcode"))) {
                    return Reply.error(400, "invalid_grant", "unknown MFA token or wrong passcode");
                }
                byMfaToken.remove(limited);
                return Reply.json(200, issue(u));
            }
            case "refresh_token": {
                Token old = byRefresh.remove(req.param("refresh_token"));
                if (old == null) {
                    return Reply.error(400, "invalid_grant", "unknown refresh_token");
                }
                byAccess.remove(old.access);
                return Reply.json(200, issue(old.user));
            }
            case "google":
            case "office":
                return sso(req);
            default:
                return Reply.error(400, "unsupported_grant_type", grant);
        }
    }

    /** First SSO step (idtoken only) lists the matching subscribers; with username it signs that one in. */
    private Reply sso(Request req) {
        String email = idTokenEmail(req.param("idtoken"));
        if (email.isEmpty()) {
            return Reply.error(400, "invalid_request", "idtoken missing");
        }
        List<JsonObject> subs = filter("subscribers", u -> email.equalsIgnoreCase(s(u, "email")));
        String login = req.param("username");
        if (!login.isEmpty()) {
            JsonObject u = byLogin(login);
            if (u == null || !subs.contains(u)) {
                return Reply.error(400, "invalid_grant", "subscriber does not belong to this identity");
            }
            return Reply.json(200, issue(u));
        }
        if (subs.size() < 2) {
            return Reply.json(200, subs.isEmpty() ? obj("scope", "no_subscriber") : issue(subs.get(0)));
        }
        JsonArray list = new JsonArray();
        subs.forEach(u -> list.add(obj("name", name(u), "subscriber_login", s(u, "login"))));
        JsonObject out = new JsonObject();
        out.add("subscribers", list);
        return Reply.json(200, out);
    }

    /** The token may be a JWT (email, preferred_username, upn or unique_name claim) or the address itself. */
    private static String idTokenEmail(String token) {
        String[] parts = token.split("\\.");
        if (parts.length == 3) {
            try {
                JsonObject claims = JsonParser.parseString(new String(Base64.getUrlDecoder().decode(parts[1]),
                        StandardCharsets.UTF_8)).getAsJsonObject();
                for (String claim : new String[]{"email", "preferred_username", "upn", "unique_name"}) {
                    if (!s(claims, claim).isEmpty()) {
                        return s(claims, claim);
                    }
                }
            } catch (RuntimeException e) {
                return "";
            }
        }
        return token.contains("@") ? token : "";
    }

    private JsonObject issue(JsonObject u) {
        Token t = new Token(u, config.has("token_lifetime") ? config.get("token_lifetime").getAsLong() : 3600);
        byAccess.put(t.access, t);
        byRefresh.put(t.refresh, t);
        JsonObject o = obj("access_token", t.access, "refresh_token", t.refresh, "token_type", "Bearer",
                "scope", s(u, "scope"), "domain", s(u, "domain"), "user", s(u, "user"), "uid", s(u, "user") + "@" + s(u, "domain"),
                "login", s(u, "login"), "username", s(u, "login"), "displayName", name(u));
        o.addProperty("expires_in", (t.expires - System.currentTimeMillis()) / 1000);
        return o;
    }

    /** oauth2/netsapiensJs: Basic client credentials plus a live refresh token give a signed JWT and a cookie. */
    synchronized Reply jwt(Request req) {
        String auth = req.authorization == null ? "" : req.authorization;
        String[] client = auth.startsWith("Basic ")
                ? new String(Base64.getDecoder().decode(auth.substring(6).trim()), StandardCharsets.UTF_8).split(":", 2)
                : new String[0];
        if (client.length != 2 || !clientOk(client[0], client[1])) {
            return Reply.error(401, "invalid_client", "Basic client credentials required");
        }
        Token t = byRefresh.get(req.param("refresh_token"));
        if (t == null) {
            return Reply.error(401, "invalid_grant", "unknown refresh_token");
        }
        long now = System.currentTimeMillis() / 1000;
        JsonObject claims = obj("sub", s(t.user, "user") + "@" + s(t.user, "domain"), "domain", s(t.user, "domain"),
                "user", s(t.user, "user"), "scope", s(t.user, "scope"));
        claims.addProperty("iat", now);
        claims.addProperty("exp", now + 3600);
        Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
        String signed = b64.encodeToString("{\"alg\":\"HS256\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8))
                + "." + b64.encodeToString(claims.toString().getBytes(StandardCharsets.UTF_8));
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(client[1].getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            signed += "." + b64.encodeToString(mac.doFinal(signed.getBytes(StandardCharsets.UTF_8)));
        } catch (java.security.GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
        Reply reply = Reply.json(200, obj("token", signed));
        reply.headers.put("Set-Cookie", "ns_session=" + hex(16) + "; Path=/; Secure; HttpOnly");
        return reply;
    }

    synchronized Reply media(String id) {
        byte[] bytes = media.get(id);
        return bytes == null ? Reply.error(404, "not_found", id) : new Reply(200, bytes, mediaTypes.get(id));
    }

    // ---------------------------------------------------------------- ns-api objects

    synchronized Reply call(Request req) {
        String object = req.param("object");
        String action = req.param("action");
        String key = object + "/" + action;
        Token t = token(req.authorization);
        boolean open = object.equals("version") || (key.equals("uiconfig/read") && req.param("domain").equals("*"))
                || (key.equals("email/create") && !find("clients", "client_id", req.param("client_id")).isEmpty());
        if (t == null && !open) {
            return Reply.error(401, "invalid_token", "missing, unknown, expired or replaced access token");
        }
        Call c = new Call(req, t == null ? null : t.user);
        try {
            return Reply.json(200, dispatch(key, c));
        } catch (Failure f) {
            return Reply.error(f.code, "request_failed", f.getMessage());
        }
    }

    private JsonElement dispatch(String key, Call c) {
        String action = key.substring(key.indexOf('/') + 1);
        return switch (key) {
            case "version/version", "version/read" -> obj("apiversion", s(config, "api_version"));
            case "subscriber/read" -> out(!c.p("login").isEmpty() ? withLogin(c.p("login")) : !c.p("user").isEmpty()
                    ? c.mine("subscribers") : find("subscribers", "domain", c.domain()), o -> o.remove("password"));
            case "subscriber/update" -> out(List.of(merge(c.one("subscribers"), c)), o -> o.remove("password"));
            case "uiconfig/read" -> uiconfigs(c);
            case "domain/read" -> out(find("domains", "domain", c.domain()), null);
            case "smsnumber/read" -> out(filter("smsnumbers", o -> s(o, "domain").equals(c.domain())
                    && (c.p("dest").isEmpty() || s(o, "dest").equals(c.p("dest")))), null);
            case "device/read" -> out(c.p("device").isEmpty() ? c.mine("devices") : c.mine("devices", "device", c.p("device")), null);
            case "device/create" -> deviceCreate(c);
            case "contact/read" -> contactRead(c);
            case "contact/create" -> {
                JsonObject o = truthy(c.p("shared")) ? obj("shared", "yes") : obj("owner", c.user());
                o.addProperty("contact_id", "c" + (++sequence));
                o.addProperty("domain", c.domain());
                all("contacts").add(merge(o, c));
                yield out(List.of(o), null);
            }
            case "contact/update" -> out(List.of(merge(c.p("contact_id").startsWith("sub-") ? directoryFields(c)
                    : one("contacts", "domain", c.domain(), "contact_id", c.p("contact_id")), c)), null);
            case "contact/delete" -> {
                all("contacts").remove(one("contacts", "domain", c.domain(), "contact_id", c.p("contact_id")));
                yield new JsonArray();
            }
            case "cdr2/read" -> cdrRead(c);
            case "voicemail/read", "voicemail/count", "voicemail/update", "voicemail/delete", "voicemail/forward" -> voicemail(action, c);
            case "messagesession/read" -> {
                List<JsonObject> rs = c.p("session_id").isEmpty() ? c.mine("sessions") : c.mine("sessions", "session_id", c.p("session_id"));
                rs.sort(Comparator.comparing((JsonObject o) -> s(o, "last_timestamp")).reversed());
                yield out(page(rs, c), null);
            }
            case "messagesession/update", "messagesession/leave", "messagesession/delete" -> sessionChange(action, c);
            case "message/read" -> messageRead(c);
            case "message/create" -> {
                JsonObject m = createMessage(c.domain(), c.user(), c.p("type").isEmpty() ? "chat" : c.p("type"), c.p("destination"),
                        c.p("message"), c.p("session_id"), c.p("from_num"), now(),
                        c.p("data").isEmpty() ? null : Base64.getMimeDecoder().decode(c.p("data")), c.p("mime_type"));
                yield out(List.of(m), o -> mediaUrl(o, c, "remotepath")).get(0);
            }
            case "audio/read", "audio/upload", "audio/update", "audio/delete" -> audio(action, c);
            case "answerrule/read" -> out(c.p("time_frame").isEmpty() ? c.mine("answerrules")
                    : c.mine("answerrules", "time_frame", c.p("time_frame")), null);
            case "answerrule/update" -> out(List.of(merge(c.one("answerrules", "time_frame",
                    c.p("time_frame").equals("Default") ? "*" : c.p("time_frame")), c)), null);
            case "callqueue/read" -> queueRead(c);
            case "agent/read" -> out(agents(c, false), this::enrichAgent);
            case "agent/update", "agent/status", "agent/login", "agent/logout" -> agentChange(action, c);
            case "agent/stats" -> stats(c);
            case "push/create" -> {
                all("pushes").removeIf(o -> s(o, "device").equals(c.p("device")) && s(o, "network").equals(c.p("network")));
                JsonObject o = obj("device", c.p("device"), "user", c.user(), "domain", c.domain(),
                        "device_token", c.p("device_token"), "network", c.p("network"));
                all("pushes").add(o);
                yield out(List.of(o), null);
            }
            case "email/create" -> email(c);
            default -> throw new Failure(400, "unsupported object/action " + key);
        };
    }

    private JsonArray uiconfigs(Call c) {
        String domain = c.p("domain").equals("*") ? "*" : c.domain();
        String user = domain.equals("*") ? "*" : c.user();
        Map<String, String> values = new LinkedHashMap<>();
        for (String[] level : new String[][]{{"*", "*"}, {domain, "*"}, {domain, user}}) {
            for (JsonObject o : all("uiconfigs")) {
                String d = s(o, "domain").isEmpty() ? "*" : s(o, "domain");
                String u = s(o, "user").isEmpty() ? "*" : s(o, "user");
                if (d.equals(level[0]) && u.equals(level[1])) {
                    values.put(s(o, "config_name"), s(o, "config_value"));
                }
            }
        }
        String name = c.p("config_name");
        JsonArray out = new JsonArray();
        values.forEach((k, v) -> {
            if (name.isEmpty() || name.equals("*") || name.equals(k)) {
                out.add(obj("config_name", k, "config_value", v));
            }
        });
        return out;
    }

    private JsonArray deviceCreate(Call c) {
        String device = c.p("device");
        if (!device.matches("sip:[^@]+@.+")) {
            throw new Failure(400, "device must be sip:<name>@<domain>");
        }
        JsonObject sub = c.one("subscribers");
        all("devices").removeIf(o -> s(o, "device").equals(device));
        JsonObject o = obj("device", device, "aor", device, "aor_user", c.user(), "user", c.user(), "domain", c.domain(),
                "authentication_key", c.p("authentication_key"), "expires", c.p("expires"), "sub_fullname", name(sub));
        all("devices").add(o);
        return out(List.of(o), null);
    }

    /** Own contacts; includeDomain=yes adds the domain's subscribers, with the caller's own fields for them; shared=yes gives the shared ones. */
    private JsonArray contactRead(Call c) {
        List<JsonObject> rs;
        if (truthy(c.p("shared"))) {
            rs = filter("contacts", o -> s(o, "domain").equals(c.domain()) && truthy(s(o, "shared")));
        } else {
            rs = filter("contacts", o -> s(o, "domain").equals(c.domain()) && s(o, "owner").equals(c.user()));
            if (truthy(c.p("includeDomain"))) {
                for (JsonObject u : find("subscribers", "domain", c.domain())) {
                    JsonObject row = obj("contact_id", "sub-" + s(u, "user"), "domain", s(u, "domain"), "user", s(u, "user"),
                            "first_name", s(u, "first_name"), "last_name", s(u, "last_name"), "email", s(u, "email"), "group", "domain");
                    find("directory_fields", "domain", c.domain(), "owner", c.user(), "contact_id", s(row, "contact_id"))
                            .forEach(f -> f.entrySet().forEach(e -> row.add(e.getKey(), e.getValue())));
                    rs.add(row);
                }
            }
        }
        return out(page(rs, c), null);
    }

    /** The caller's own fields (tags and the like) for a directory entry, kept apart from the directory. */
    private JsonObject directoryFields(Call c) {
        String id = c.p("contact_id");
        one("subscribers", "domain", c.domain(), "user", id.substring(4));
        List<JsonObject> rs = find("directory_fields", "domain", c.domain(), "owner", c.user(), "contact_id", id);
        if (rs.isEmpty()) {
            rs.add(obj("domain", c.domain(), "owner", c.user(), "contact_id", id));
            all("directory_fields").add(rs.get(0));
        }
        return rs.get(0);
    }

    private JsonArray cdrRead(Call c) {
        String uid = c.p("uid");
        String user = uid.contains("@") ? uid.substring(0, uid.indexOf('@')) : c.user();
        String domain = uid.contains("@") ? uid.substring(uid.indexOf('@') + 1) : c.domain();
        String from = c.p("start_date");
        String to = c.p("end_date");
        List<JsonObject> rs = filter("cdrs", o -> s(o, "domain").equals(domain)
                && (s(o, "orig_sub").equals(user) || s(o, "term_sub").equals(user))
                && (from.isEmpty() || s(o, "time_start").compareTo(from) >= 0)
                && (to.isEmpty() || s(o, "time_start").compareTo(to) <= 0));
        Comparator<JsonObject> byTime = Comparator.comparing(o -> s(o, "time_start"));
        rs.sort(truthy(c.p("is_asc")) ? byTime : byTime.reversed());
        return out(page(rs, c), null);
    }

    /** Folders vmail/new, vmail/save, trash; update saves, delete trashes (or erases from trash), forward copies. */
    private JsonElement voicemail(String action, Call c) {
        String folder = c.p("type").isEmpty() ? (c.p("folder").isEmpty() ? "vmail/new" : c.p("folder")) : c.p("type");
        if (action.equals("read") || action.equals("count")) {
            List<JsonObject> rs = c.mine("voicemails", "type", folder);
            if (action.equals("count")) {
                return ApiStubServer.GSON.toJsonTree(Map.of("count", rs.size()));
            }
            rs.sort(Comparator.comparing((JsonObject o) -> s(o, "record_time")).reversed());
            return out(page(rs, c), o -> voicemailUrls(o, c));
        }
        JsonObject vm = c.one("voicemails", "index", c.p("index"));
        if (action.equals("update")) {
            vm.addProperty("type", "vmail/save");
        } else if (action.equals("delete")) {
            if (s(vm, "type").equals("trash")) {
                all("voicemails").remove(vm);
                return new JsonArray();
            }
            vm.addProperty("type", "trash");
        } else {
            String target = c.p("forward_to").isEmpty() ? c.p("destination") : c.p("forward_to");
            one("subscribers", "domain", c.domain(), "user", target);
            JsonObject copy = vm.deepCopy();
            copy.addProperty("user", target);
            copy.addProperty("type", "vmail/new");
            copy.addProperty("index", String.valueOf(++sequence));
            copy.addProperty("is_forwarded", "true");
            all("voicemails").add(copy);
        }
        return out(List.of(vm), o -> voicemailUrls(o, c));
    }

    private void voicemailUrls(JsonObject o, Call c) {
        o.addProperty("folder", s(o, "type"));
        o.addProperty("vmail_url", c.url(s(o, "media")));
        mediaUrl(o, c, "remotepath");
    }

    private JsonElement audio(String action, Call c) {
        if (action.equals("read")) {
            JsonObject out = new JsonObject();
            for (JsonElement g : out(c.mine("greetings"), o -> mediaUrl(o, c, "remotepath"))) {
                out.add(s(g.getAsJsonObject(), "index"), g);
            }
            return out;
        }
        String index = c.p("index");
        JsonObject g = action.equals("upload") ? null : c.one("greetings", "index", index);
        if (action.equals("delete")) {
            all("greetings").remove(g);
            return new JsonArray();
        }
        byte[] file = c.req.files.get("file");
        if (g == null) {
            if (file == null || index.isEmpty()) {
                throw new Failure(400, "upload needs index and a file part");
            }
            all("greetings").removeAll(c.mine("greetings", "index", index));
            g = obj("domain", c.domain(), "user", c.user(), "index", index, "filename", "greeting-" + index + ".wav");
            all("greetings").add(g);
        }
        if (file != null) {
            int seconds = wavSeconds(file);
            g.addProperty("length", String.format("%d:%02d", seconds / 60, seconds % 60));
            g.addProperty("filedate", TIME.format(Instant.now()));
            g.addProperty("media", putMedia(file, c.req.fileTypes.get("file")));
        }
        if (!c.p("script").isEmpty() || !g.has("moh_script")) {
            g.addProperty("moh_script", c.p("script"));
        }
        return out(List.of(g), o -> mediaUrl(o, c, "remotepath"));
    }

    /** Replaces the stored media id by its URL on this server. */
    private static void mediaUrl(JsonObject o, Call c, String field) {
        if (o.has("media")) {
            o.addProperty(field, c.url(s(o, "media")));
            o.remove("media");
        }
    }

    // ---------------------------------------------------------------- chat and SMS

    private JsonArray sessionChange(String action, Call c) {
        String sid = c.p("session_id");
        JsonObject mine = c.one("sessions", "session_id", sid);
        List<JsonObject> sessions = find("sessions", "session_id", sid);
        if (action.equals("update")) {
            for (String k : new String[]{"last_status", "muted"}) {
                if (!c.p(k).isEmpty()) {
                    mine.addProperty(k, c.p(k));
                }
            }
            if (!c.p("session_name").isEmpty()) {
                sessions.forEach(o -> o.addProperty("session_name", c.p("session_name")));
            }
            return out(List.of(mine), null);
        }
        all("sessions").remove(mine);
        String uid = c.user() + "@" + c.domain();
        if (action.equals("leave")) {
            for (JsonObject o : sessions) {
                if (o != mine && o.has("participants")) {
                    List<String> members = members(o);
                    members.remove(uid);
                    o.addProperty("participants", ApiStubServer.GSON.toJson(members));
                    members.remove(s(o, "user") + "@" + s(o, "domain"));
                    o.addProperty("remote", members.stream().map(x -> x.replace("@" + c.domain(), "")).collect(Collectors.joining(",")));
                }
            }
            if (truthy(c.p("send_update_message"))) {
                all("messages").add(message(c.domain(), sid, "chat-participant-leave", uid, c.user(), "", "", now()));
            }
        }
        if (find("sessions", "session_id", sid).isEmpty()) {
            all("messages").removeIf(o -> s(o, "session_id").equals(sid));
        }
        return new JsonArray();
    }

    private JsonArray messageRead(Call c) {
        String sid = c.p("session_id");
        if (c.mine("sessions", "session_id", sid).isEmpty()) {
            return new JsonArray();
        }
        List<JsonObject> rs = filter("messages", o -> s(o, "session_id").equals(sid)
                && (c.p("id").isEmpty() || s(o, "id").equals(c.p("id"))));
        rs.sort(Comparator.comparing((JsonObject o) -> s(o, "timestamp")).thenComparing(o -> num(s(o, "id"))).reversed());
        String uid = c.user() + "@" + c.domain();
        return out(page(rs, c), o -> {
            o.addProperty("dir", s(o, "from_uid").equals(uid) ? "out" : "in");
            mediaUrl(o, c, "remotepath");
        });
    }

    /**
     * Stores one message and updates each participant's session row. SMS/MMS rows belong to the
     * sender only; a chat reaches every subscriber of the domain among sender and destinations.
     */
    private JsonObject createMessage(String domain, String sender, String type, String destination, String text,
                                     String sessionId, String fromNum, String time, byte[] data, String mime) {
        if (destination.isEmpty()) {
            throw new Failure(400, "destination missing");
        }
        boolean sms = type.equals("sms") || type.equals("mms");
        String uid = sender + "@" + domain;
        Set<String> members = new LinkedHashSet<>();
        members.add(uid);
        for (String d : destination.split(",")) {
            if (!d.trim().isEmpty()) {
                members.add(d.trim().contains("@") ? d.trim() : d.trim() + "@" + domain);
            }
        }
        String sid = sessionId;
        if (sid.isEmpty() && !sms) {
            for (JsonObject o : find("sessions", "domain", domain, "user", sender)) {
                if (s(o, "session_type").equals("chat") && new LinkedHashSet<>(members(o)).equals(members)) {
                    sid = s(o, "session_id");
                }
            }
        }
        sid = sid.isEmpty() ? hex(16) : sid;
        JsonObject m = message(domain, sid, type, uid, sms ? fromNum : sender, destination, text, time);
        if (data != null) {
            m.addProperty("media", putMedia(data, mime.isEmpty() ? "application/octet-stream" : mime));
            m.addProperty("mime_type", mime);
        }
        all("messages").add(m);
        boolean group = members.size() > 2;
        for (String member : sms ? List.of(uid) : members) {
            String user = member.substring(0, member.indexOf('@'));
            if (!member.endsWith("@" + domain) || find("subscribers", "domain", domain, "user", user).isEmpty()) {
                continue;
            }
            List<JsonObject> existing = find("sessions", "domain", domain, "user", user, "session_id", sid);
            JsonObject session = existing.isEmpty() ? obj("domain", domain, "user", user, "session_id", sid, "muted", "no") : existing.get(0);
            if (existing.isEmpty()) {
                all("sessions").add(session);
            }
            List<String> others = new ArrayList<>(members);
            others.remove(member);
            session.addProperty("session_type", sms ? "sms" : "chat");
            session.addProperty("remote", sms ? destination : others.stream()
                    .map(x -> x.endsWith("@" + domain) ? x.substring(0, x.indexOf('@')) : x).collect(Collectors.joining(",")));
            session.addProperty("smsani", sms ? fromNum : "");
            if (group) {
                session.addProperty("participants", ApiStubServer.GSON.toJson(members));
            }
            session.addProperty("last_timestamp", time);
            session.addProperty("last_mesg", data != null ? "image" : text);
            session.addProperty("last_sender", uid);
            session.addProperty("last_status", member.equals(uid) ? "read" : "unread");
        }
        return m;
    }

    private JsonObject message(String domain, String sid, String type, String fromUid, String fromNum, String term,
                               String text, String time) {
        return obj("id", String.valueOf(++sequence), "session_id", sid, "domain", domain, "timestamp", time, "type", type,
                "from_uid", fromUid, "from_num", fromNum, "term_num", term, "text", text, "status", "sent");
    }

    private static List<String> members(JsonObject session) {
        List<String> list = new ArrayList<>();
        if (!session.has("participants")) {
            list.add(s(session, "user") + "@" + s(session, "domain"));
            list.add(s(session, "remote") + "@" + s(session, "domain"));
            return list;
        }
        JsonParser.parseString(s(session, "participants")).getAsJsonArray().forEach(e -> list.add(e.getAsString()));
        return list;
    }

    // ---------------------------------------------------------------- contact center

    private JsonArray queueRead(Call c) {
        List<JsonObject> rs = filter("callqueues", o -> s(o, "domain").equals(c.domain())
                && (c.p("queue_name").isEmpty() || s(o, "queue_name").equals(c.p("queue_name"))));
        return out(rs, q -> {
            List<JsonObject> members = find("agents", "domain", s(q, "domain"), "huntgroup_name", s(q, "queue_name"));
            q.addProperty("agent_count", String.valueOf(members.size()));
            q.addProperty("agent_available_count", members.stream().filter(a -> s(a, "entry_status").equals("available")).count());
            for (JsonElement a : out(members, this::enrichAgent)) {
                if (s(a.getAsJsonObject(), "sub_user").equals(c.user())) {
                    q.add("agent", a);
                }
            }
        });
    }

    /** Agent rows of the domain, narrowed by queue_name and by device/user (always by user when mine). */
    private List<JsonObject> agents(Call c, boolean mine) {
        String device = c.p("device");
        String user = mine || !c.p("user").isEmpty() ? c.user() : "";
        return filter("agents", o -> s(o, "domain").equals(c.domain())
                && (c.p("queue_name").isEmpty() || s(o, "huntgroup_name").equals(c.p("queue_name")))
                && (device.isEmpty() || s(o, "device").equals(device) || s(o, "device_aor").equals(device))
                && (user.isEmpty() || s(o, "sub_user").equals(user)));
    }

    private void enrichAgent(JsonObject a) {
        JsonObject sub = find("subscribers", "domain", s(a, "sub_domain"), "user", s(a, "sub_user")).stream().findFirst().orElse(new JsonObject());
        a.addProperty("sub_firstname", s(sub, "first_name"));
        a.addProperty("sub_lastname", s(sub, "last_name"));
        a.addProperty("sub_fullname", name(sub));
        a.addProperty("sub_login", s(sub, "login"));
        a.addProperty("sub_scope", s(sub, "scope"));
        a.addProperty("sub_portal_status", s(sub, "portal_status"));
    }

    /** login/logout set entry_status and stat; update/status merge the given fields (sub_portal_status goes to the subscriber). */
    private JsonArray agentChange(String action, Call c) {
        List<JsonObject> rows = agents(c, true);
        if (rows.isEmpty()) {
            throw new Failure(400, "no agent entry for " + c.user());
        }
        for (JsonObject a : rows) {
            if (action.equals("login") || action.equals("logout")) {
                String state = action.equals("login") ? "available" : "unavailable";
                a.addProperty("entry_status", state);
                a.addProperty("stat", state);
            } else {
                merge(a, c);
            }
            a.addProperty("last_update", now());
        }
        if (!c.p("sub_portal_status").isEmpty()) {
            c.one("subscribers").addProperty("portal_status", c.p("sub_portal_status"));
        }
        return out(rows, this::enrichAgent);
    }

    /** Daily figures from the user's CDRs between start_date and end_date (default: today, UTC). */
    private JsonObject stats(Call c) {
        String from = c.p("start_date").isEmpty() ? now().substring(0, 10) + " 00:00:00" : c.p("start_date");
        String to = c.p("end_date").isEmpty() ? now() : c.p("end_date");
        int[] n = new int[5]; // inbound answered, inbound seconds, outbound attempts, outbound answered, outbound seconds
        for (JsonObject cdr : find("cdrs", "domain", c.domain())) {
            String start = s(cdr, "time_start");
            String answer = s(cdr, "time_answer");
            boolean answered = !(answer.isEmpty() || answer.equals("0") || answer.startsWith("0000") || s(cdr, "term_to_uri").equals("VMail"));
            boolean out = s(cdr, "orig_sub").equals(c.user());
            if (start.compareTo(from) >= 0 && start.compareTo(to) <= 0 && (out || s(cdr, "term_sub").equals(c.user()))) {
                n[2] += out ? 1 : 0;
                n[out ? 3 : 0] += answered ? 1 : 0;
                n[out ? 4 : 1] += answered ? num(s(cdr, "duration")) : 0;
            }
        }
        JsonObject o = new JsonObject();
        o.addProperty("CH", n[0] + n[3]);
        // talk time totals and averages in minutes, the other durations in seconds
        o.addProperty("TT", (n[1] + n[4]) / 60.0);
        o.addProperty("ATT", (n[1] + n[4]) / 60.0 / Math.max(1.0, n[0] + n[3]));
        o.addProperty("IA", n[0]);
        o.addProperty("IM", n[1]);
        o.addProperty("IAVG", n[1] / Math.max(1.0, n[0]));
        o.addProperty("OATT", n[2]);
        o.addProperty("OM", n[4]);
        o.addProperty("OAvg", n[4] / Math.max(1.0, n[3]));
        return o;
    }

    /** Recovery mails: forgotten login (by recipient address) or password reset (by username). Recorded, not sent. */
    private JsonElement email(Call c) {
        List<JsonObject> subs = !c.p("username").isEmpty() ? withLogin(c.p("username"))
                : filter("subscribers", o -> s(o, "email").equalsIgnoreCase(c.p("recipient"))
                && (c.p("user").isEmpty() || s(o, "user").equals(c.p("user"))));
        for (JsonObject u : subs) {
            String body = c.p("template").contains("password")
                    ? "Password reset code for " + s(u, "login") + ": " + hex(4) : "Your login is " + s(u, "login");
            all("emails").add(obj("sender", c.p("sender"), "recipient", s(u, "email"), "subject", c.p("subject"),
                    "template", c.p("template"), "login", s(u, "login"), "body", body, "time", now()));
            System.err.println("[api-stub] mail to " + s(u, "email") + ": " + c.p("subject"));
        }
        return ApiStubServer.GSON.toJsonTree(Map.of("sent", subs.size()));
    }

    // ---------------------------------------------------------------- helpers

    private Token token(String authorization) {
        if (authorization == null || !authorization.startsWith("Bearer ")) {
            return null;
        }
        Token t = byAccess.get(authorization.substring(7).trim());
        return t == null || t.expires < System.currentTimeMillis() ? null : t;
    }

    private boolean clientOk(String id, String secret) {
        return filter("clients", o -> s(o, "client_id").equals(id) && s(o, "client_secret").equals(secret)).size() == 1;
    }

    /** The login as stored, or user@domain. */
    private JsonObject byLogin(String login) {
        for (JsonObject u : all("subscribers")) {
            if (login.equalsIgnoreCase(s(u, "login")) || login.equalsIgnoreCase(s(u, "user") + "@" + s(u, "domain"))) {
                return u;
            }
        }
        return null;
    }

    private JsonObject merge(JsonObject target, Call c) {
        c.req.params.forEach((k, v) -> {
            if (!FIXED.contains(k)) {
                target.addProperty(k, v);
            }
        });
        return target;
    }

    private List<JsonObject> all(String collection) {
        return db.computeIfAbsent(collection, k -> new ArrayList<>());
    }

    private List<JsonObject> filter(String collection, Predicate<JsonObject> test) {
        return all(collection).stream().filter(test).collect(Collectors.toCollection(ArrayList::new));
    }

    /** Records whose fields equal the given name/value pairs. */
    private List<JsonObject> find(String collection, String... pairs) {
        return filter(collection, o -> {
            for (int i = 0; i < pairs.length; i += 2) {
                if (!s(o, pairs[i]).equals(pairs[i + 1])) {
                    return false;
                }
            }
            return true;
        });
    }

    private JsonObject one(String collection, String... pairs) {
        List<JsonObject> rs = find(collection, pairs);
        if (rs.isEmpty()) {
            throw new Failure(400, "no " + collection + " record with " + Arrays.toString(pairs));
        }
        return rs.get(0);
    }

    private List<JsonObject> withLogin(String login) {
        JsonObject u = byLogin(login);
        return filter("subscribers", o -> o == u);
    }

    /** An object of string properties from name/value pairs. */
    private static JsonObject obj(String... pairs) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < pairs.length; i += 2) {
            o.addProperty(pairs[i], pairs[i + 1]);
        }
        return o;
    }

    private static String name(JsonObject u) {
        return (s(u, "first_name") + " " + s(u, "last_name")).trim();
    }

    /** limit and start (offset) paging. */
    private static List<JsonObject> page(List<JsonObject> rs, Call c) {
        int start = Math.min(rs.size(), Math.max(0, num(c.p("start"))));
        int limit = c.p("limit").isEmpty() ? rs.size() : Math.max(0, num(c.p("limit")));
        return new ArrayList<>(rs.subList(start, Math.min(rs.size(), start + limit)));
    }

    /** Copies for output, each adjusted by the shaper. */
    private static JsonArray out(List<JsonObject> rs, java.util.function.Consumer<JsonObject> shaper) {
        JsonArray array = new JsonArray();
        for (JsonObject o : rs) {
            JsonObject copy = o.deepCopy();
            if (shaper != null) {
                shaper.accept(copy);
            }
            array.add(copy);
        }
        return array;
    }

    static String s(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e == null || e.isJsonNull() ? "" : e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    private static int num(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static boolean truthy(String v) {
        return v.matches("(?i)yes|y|true|t|on|1");
    }

    private static String now() {
        return TIME.format(Instant.now());
    }

    private static String hex(int bytes) {
        byte[] b = new byte[bytes];
        RANDOM.nextBytes(b);
        return HexFormat.of().formatHex(b);
    }

    private static JsonObject resolveTimes(JsonObject o) {
        for (Map.Entry<String, JsonElement> e : o.entrySet()) {
            if (e.getValue().isJsonPrimitive()) {
                Matcher m = RELATIVE.matcher(e.getValue().getAsString());
                if (m.matches()) {
                    long n = m.group(1) == null ? 0 : Long.parseLong(m.group(1));
                    Duration d = m.group(2) == null ? Duration.ZERO : switch (m.group(2)) {
                        case "s" -> Duration.ofSeconds(n);
                        case "m" -> Duration.ofMinutes(n);
                        case "h" -> Duration.ofHours(n);
                        default -> Duration.ofDays(n);
                    };
                    e.setValue(new JsonPrimitive(TIME.format(Instant.now().minus(d))));
                }
            }
        }
        return o;
    }

    private String putMedia(byte[] bytes, String type) {
        String id = "m" + (++sequence);
        media.put(id, bytes);
        mediaTypes.put(id, type == null ? "application/octet-stream" : type);
        return id;
    }

    /** 8 kHz 8-bit mono silence, for seeded voicemails and greetings. */
    private static byte[] silentWav(int seconds) {
        int size = 8000 * Math.max(1, Math.min(seconds, 120));
        ByteBuffer b = ByteBuffer.allocate(44 + size).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + size).put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII));
        b.putInt(16).putShort((short) 1).putShort((short) 1).putInt(8000).putInt(8000).putShort((short) 1).putShort((short) 8);
        b.put("data".getBytes(StandardCharsets.US_ASCII)).putInt(size);
        while (b.hasRemaining()) {
            b.put((byte) 0x80);
        }
        return b.array();
    }

    private static int wavSeconds(byte[] wav) {
        if (wav.length < 44 || !new String(wav, 0, 4, StandardCharsets.US_ASCII).equals("RIFF")) {
            return 0;
        }
        int byteRate = ByteBuffer.wrap(wav, 28, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
        return byteRate <= 0 ? 0 : (wav.length - 44) / byteRate;
    }
}
