// AppServer: a stand-in for the GeoDost app's own server, for development and testing only; it is
// not served anywhere. It answers the app's requests (feeds, images, sign-up and login, uploads,
// push registration, short URLs) with the content its operator puts in CONTENT_DIR. Nothing is
// canned here: every answer comes from CONTENT_DIR files, re-read on every request, or from the
// state files this server writes there (users.txt, push-tokens.txt, short-urls.txt, uploads/).
// Passwords are stored as given, in plain text: use it with test accounts only.
//
// Run with Java 17, no dependencies:  java stubs/server/AppServer.java PORT CONTENT_DIR
// Point the app's host names (app.example, portal.example) at this machine and port.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AppServer {
    static final String JSON = "application/json; charset=UTF-8";
    static final String TEXT = "text/plain; charset=UTF-8";
    static final Object LOCK = new Object();              // guards every state file
    static final AtomicInteger UPLOADS = new AtomicInteger();
    static Path root;

    record Reply(int status, String type, byte[] body, String location) {}
    record User(int id, String name, String email, String password) {}
    record Part(String name, String filename, String type, byte[] data) {}

    public static void main(String[] args) throws IOException {
        // Exits with status 2 both for a wrong argument count and for a content path that is not a
        // folder, so the server never starts without a usable root.
        if (args.length != 2) {
            System.err.println("usage: java AppServer.java PORT CONTENT_DIR");
            System.exit(2);
        }
        int port = Integer.parseInt(args[0]);
        // Made absolute and normalized once, before the server starts; every file the handlers
        // read or write is resolved against this folder.
        root = Paths.get(args[1]).toAbsolutePath().normalize();
        if (!Files.isDirectory(root)) {
            System.err.println("not a folder: " + root);
            System.exit(2);
        }
        HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
        server.createContext("/", AppServer::handle);
        // A cached pool may run several requests at once on separate threads, which is why every
        // read-modify-write of a state file goes through LOCK.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        System.out.println("AppServer listening on port " + port + ", content in " + root);
    }

    /**
     * Turns route's Reply into the HTTP response. IllegalArgumentException becomes 400: this
     * covers bad percent escapes from URLDecoder, and NumberFormatException (a subclass), e.g. a
     * users.txt id of all digits that overflows int. Anything else becomes 500.
     */
    static void handle(HttpExchange ex) throws IOException {
        Reply reply;
        try {
            reply = route(ex);
        } catch (IllegalArgumentException e) {
            reply = text(400, "Bad request: " + e.getMessage());
        } catch (Exception e) {
            reply = text(500, "Server error: " + e);
        }
        if (reply.type() != null)
            ex.getResponseHeaders().set("Content-Type", reply.type());
        if (reply.location() != null)
            ex.getResponseHeaders().set("Location", reply.location());
        // A length of -1 tells HttpServer that no body follows (0 would mean chunked), so an empty
        // Reply such as a redirect goes out with no body; writing the empty array afterwards adds
        // nothing.
        ex.sendResponseHeaders(reply.status(), reply.body().length == 0 ? -1 : reply.body().length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(reply.body());
        }
        // Logged only after the body is written and the stream closed, so the line records the
        // status that was actually sent.
        System.out.println(LocalTime.now().withNano(0) + " " + ex.getRemoteAddress().getAddress().getHostAddress()
                + " " + ex.getRequestMethod() + " " + ex.getRequestURI() + " -> " + reply.status()
                + " (" + reply.body().length + " bytes)");
    }

    /**
     * Dispatches on method and exact path; trailing slashes are part of the match, so
     * "/api/mobile/categories" without one falls through to the 404 below.
     */
    static Reply route(HttpExchange ex) throws IOException {
        String method = ex.getRequestMethod();
        String path = ex.getRequestURI().getPath();
        Map<String, String> query = parseForm(ex.getRequestURI().getRawQuery());
        if (method.equals("GET")) {
            switch (path) {
                case "/api/mobile/categories/": return file("categories.json", JSON);
                case "/api/mobile/popular/": return file("popular.json", JSON);
                case "/api/mobile/shows/": return file("shows.json", JSON);
                case "/api/mobile/videos/": return file("videos.json", JSON);
                case "/api/mobile/headlines/":
                    String cat = query.getOrDefault("cat", "");
                    // Only an all-digit category is looked up, so the name stays inside
                    // headlines/; e.g. cat=12 reads headlines/12.json, while a missing cat gives
                    // "" and a 404.
                    return cat.matches("\\d+") ? file("headlines/" + cat + ".json", JSON) : text(404, "Unknown category: " + cat);
                // The request's Host header becomes the base of the returned short link, so the
                // link points back at whatever name and port the client used.
                case "/api/mobile/shorten/": return shorten(query.get("url"), ex.getRequestHeaders().getFirst("Host"));
                default:
                    // Neither prefix matching leaves the switch without a return, so control
                    // reaches the final 404.
                    if (path.startsWith("/images/")) return image(path.substring("/images/".length()));
                    if (path.startsWith("/s/")) return expand(path.substring("/s/".length()));
            }
        } else if (method.equals("POST")) {
            // The whole body is read before dispatch, even for paths that end in 404.
            byte[] body = ex.getRequestBody().readAllBytes();
            switch (path) {
                case "/mobile/signup/": return signup(parseForm(new String(body, StandardCharsets.UTF_8)));
                case "/mobile/login/": return login(parseForm(new String(body, StandardCharsets.UTF_8)));
                case "/api/mobile/push/register/android/": return push(query, parseForm(new String(body, StandardCharsets.UTF_8)));
                default:
                    // The captured step (start, more or end) is only recorded in posts.txt; the
                    // upload code stores each request's file on its own.
                    Matcher m = Pattern.compile("/mobile/post/(start|more|end)/").matcher(path);
                    if (m.matches()) return upload(m.group(1), ex.getRequestHeaders().getFirst("Content-Type"), body);
            }
        }
        return text(404, "Not found: " + method + " " + path);
    }

    // ---- content ----

    static Reply file(String name, String type) throws IOException {
        // A missing path or one that is a folder gives 404 rather than an exception.
        Path p = root.resolve(name);
        if (!Files.isRegularFile(p)) return text(404, "Not found: " + name);
        return new Reply(200, type, Files.readAllBytes(p), null);
    }

    static Reply image(String name) throws IOException {
        // Names that could leave the images folder are refused; e.g. "a/b.png" or "..png" gives
        // 404.
        if (name.isEmpty() || name.contains("/") || name.contains("\\") || name.contains(".."))
            return text(404, "Not found: " + name);
        // With no dot, lastIndexOf gives -1 and the whole name becomes the extension, e.g. "logo"
        // gives "logo", which maps to no type and a 404.
        String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
        String type = switch (ext) {
            case "png" -> "image/png";
            case "jpg", "jpeg" -> "image/jpeg";
            case "gif" -> "image/gif";
            default -> null;
        };
        return type == null ? text(404, "Not an image: " + name) : file("images/" + name, type);
    }

    // ---- accounts ----

    static Reply signup(Map<String, String> form) throws IOException {
        String name = clean(form.get("name")), email = clean(form.get("email")), password = clean(form.get("password"));
        // Missing fields and a duplicate e-mail both answer 500 with a message, the same status
        // login uses for a failure.
        if (name.isEmpty() || email.isEmpty() || password.isEmpty())
            return text(500, "Name, e-mail and password are all required");
        // The duplicate check, id choice and append run under one lock, so two concurrent sign-ups
        // cannot take the same id or register the same e-mail twice.
        synchronized (LOCK) {
            List<User> users = users();
            // The new id is one above the largest on file: ids 1, 2 and 5 give 6, and an empty or
            // missing file gives 1.
            int id = 0;
            for (User u : users) {
                if (u.email().equalsIgnoreCase(email)) return text(500, "This e-mail address is already registered");
                id = Math.max(id, u.id());
            }
            id++;
            append(root.resolve("users.txt"), id + "\t" + name + "\t" + email + "\t" + password);
            // The reply body has the form "id:name", e.g. "6:Ann", the same shape login returns.
            return text(200, id + ":" + name);
        }
    }

    static Reply login(Map<String, String> form) throws IOException {
        // The e-mail arrives in the form field named username.
        String email = clean(form.get("username")), password = clean(form.get("password"));
        synchronized (LOCK) {
            // An empty e-mail never matches. The e-mail comparison ignores case, but the password
            // must match exactly.
            for (User u : users())
                if (!email.isEmpty() && u.email().equalsIgnoreCase(email) && u.password().equals(password))
                    return text(200, u.id() + ":" + u.name());
        }
        return text(500, "Invalid e-mail or password");
    }

    /**
     * Re-reads users.txt on every call. Lines without at least four tab-separated fields and a
     * numeric id are skipped, and extra fields are ignored; the -1 limit keeps trailing empty
     * fields, so "3\tAnn\ta@b\t" still parses, with an empty password.
     */
    static List<User> users() throws IOException {
        List<User> users = new ArrayList<>();
        for (String line : lines(root.resolve("users.txt"))) {
            String[] f = line.split("\t", -1);
            if (f.length >= 4 && f[0].matches("\\d+"))
                users.add(new User(Integer.parseInt(f[0]), f[1], f[2], f[3]));
        }
        return users;
    }

    // ---- uploads ----

    static Reply upload(String step, String contentType, byte[] body) throws IOException {
        // A null Content-Type gives a null boundary, and the check below then answers 400.
        String boundary = headerParam(contentType, "boundary");
        if (contentType == null || !contentType.toLowerCase(Locale.ROOT).startsWith("multipart/form-data") || boundary == null)
            return text(400, "Expected multipart/form-data with a boundary");
        Map<String, String> fields = new HashMap<>();
        Part file = null;
        // Plain fields go into the map, with a later duplicate name overwriting an earlier one;
        // only the first part that carries a filename is kept as the file.
        for (Part part : multipart(body, boundary)) {
            if (part.filename() == null)
                fields.put(part.name(), new String(part.data(), StandardCharsets.UTF_8));
            else if (file == null)
                file = part;
        }
        // Compared as a string against each id, so "07" does not match user 7; the user check also
        // runs before the file check, so an unknown user with no file gets 403.
        String userid = clean(fields.get("userid"));
        synchronized (LOCK) {
            if (users().stream().noneMatch(u -> String.valueOf(u.id()).equals(userid)))
                return text(403, "Unknown user id: " + userid);
            if (file == null) return text(400, "No file in the upload");
            // Drops any client-side folder from the name, whichever slash it uses: "C:\pics\a
            // b.jpg" becomes "a b.jpg", then "a_b.jpg" below.
            String original = file.filename().substring(Math.max(file.filename().lastIndexOf('/'), file.filename().lastIndexOf('\\')) + 1);
            original = original.replaceAll("[^A-Za-z0-9._-]", "_");
            // The millisecond time plus the counter keeps stored names apart, giving e.g.
            // "<millis>-3-a_b.jpg"; a name left empty, as from a filename of "/", is stored as
            // "file".
            String stored = System.currentTimeMillis() + "-" + UPLOADS.incrementAndGet() + "-" + (original.isEmpty() ? "file" : original);
            String type = file.type() == null ? "application/octet-stream" : clean(file.type());
            // Reaching here means userid equals some user's decimal id, so the folder is named by
            // that number.
            Path dir = root.resolve("uploads").resolve(userid);
            Files.createDirectories(dir);
            Files.write(dir.resolve(stored), file.data());
            // Each posts.txt line holds step, stored name, content type and title, in that order.
            append(dir.resolve("posts.txt"), step + "\t" + stored + "\t" + type + "\t" + clean(fields.get("title")));
        }
        return text(200, "OK");
    }

    /** Splits a multipart body on its boundary, working on bytes so file data stays intact. */
    static List<Part> multipart(byte[] body, String boundary) {
        List<Part> parts = new ArrayList<>();
        // ISO-8859-1 maps each character to exactly one byte, so the boundary is matched byte for
        // byte against the raw body.
        byte[] first = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        // Later delimiters include the CRLF before them, which belongs to the delimiter and not to
        // the preceding part's data.
        byte[] next = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] blank = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        // Any preamble before the first delimiter is skipped.
        int pos = indexOf(body, first, 0);
        while (pos >= 0) {
            int start = pos + first.length;
            // "--" right after the boundary marks the closing delimiter; fewer than two remaining
            // bytes also ends the loop.
            if (start + 2 > body.length || (body[start] == '-' && body[start + 1] == '-')) break;
            int headEnd = indexOf(body, blank, start);
            int end = headEnd < 0 ? -1 : indexOf(body, next, headEnd + blank.length);
            // A part with no blank line after its headers, or no delimiter after its data, ends
            // parsing, and that part is dropped.
            if (end < 0) break;
            String name = null, filename = null, type = null;
            // Headers are decoded as UTF-8, so a quoted non-ASCII filename keeps its characters.
            for (String line : new String(body, start, headEnd - start, StandardCharsets.UTF_8).split("\r\n")) {
                int colon = line.indexOf(':');
                if (colon < 0) continue;
                String key = line.substring(0, colon).trim().toLowerCase(Locale.ROOT), value = line.substring(colon + 1).trim();
                if (key.equals("content-disposition")) {
                    // The regex needs start-of-value or ';' before the key, so looking up "name"
                    // does not pick up the value of filename=.
                    name = headerParam(value, "name");
                    filename = headerParam(value, "filename");
                } else if (key.equals("content-type")) {
                    type = value;
                }
            }
            // The data runs from just after the blank line up to, but not including, the CRLF that
            // starts the next delimiter.
            parts.add(new Part(name, filename, type, Arrays.copyOfRange(body, headEnd + blank.length, end)));
            // Skipping the CRLF puts pos on the next "--boundary", the layout the top of the loop
            // expects.
            pos = end + 2;
        }
        return parts;
    }

    /**
     * Plain nested-loop search; returns -1 when the pattern is absent or longer than the data left
     * after from.
     */
    static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++)
                if (data[i + j] != pattern[j]) continue outer;
            return i;
        }
        return -1;
    }

    // ---- push and short URLs ----

    static Reply push(Map<String, String> query, Map<String, String> form) throws IOException {
        String token = clean(form.get("token"));
        if (token.isEmpty()) return text(400, "Missing token");
        // With an appid, any earlier lines for it are replaced by the new one; with no appid,
        // nothing is removed and another line is simply added.
        String appid = clean(query.get("appid"));
        Path p = root.resolve("push-tokens.txt");
        synchronized (LOCK) {
            List<String> kept = new ArrayList<>();
            for (String line : lines(p))
                if (appid.isEmpty() || !line.split("\t", -1)[0].equals(appid)) kept.add(line);
            kept.add(appid + "\t" + token + "\t" + clean(query.get("platform")) + "\t" + clean(query.get("v")));
            // The whole file is rewritten from the kept lines, not appended to.
            Files.write(p, kept, StandardCharsets.UTF_8);
        }
        return text(200, "OK");
    }

    static Reply shorten(String url, String host) throws IOException {
        url = clean(url);
        if (url.isEmpty()) return text(400, "Missing url");
        String base = "http://" + (host == null ? "localhost" : host) + "/s/";
        Path p = root.resolve("short-urls.txt");
        synchronized (LOCK) {
            List<String> codes = new ArrayList<>();
            for (String line : lines(p)) {
                // Limit 2 keeps everything after the first tab as the URL.
                String[] f = line.split("\t", 2);
                // A URL already on file gets its existing code back instead of a new one.
                if (f.length == 2 && f[1].equals(url)) return text(200, base + f[0]);
                codes.add(f[0]);
            }
            // Codes are base 36, starting from the line count plus one and skipping any already
            // taken: 35 lines give n = 36, code "10".
            int n = codes.size() + 1;
            while (codes.contains(Integer.toString(n, 36))) n++;
            String code = Integer.toString(n, 36);
            append(p, code + "\t" + url);
            return text(200, base + code);
        }
    }

    static Reply expand(String code) throws IOException {
        synchronized (LOCK) {
            for (String line : lines(root.resolve("short-urls.txt"))) {
                String[] f = line.split("\t", 2);
                // A 302 with no body and no Content-Type; the stored URL is percent-encoded so it
                // can go in the Location header.
                if (f.length == 2 && f[0].equals(code)) return new Reply(302, null, new byte[0], ascii(f[1]));
            }
        }
        return text(404, "Unknown short URL: " + code);
    }

    // ---- helpers ----

    static Reply text(int status, String message) {
        return new Reply(status, TEXT, message.getBytes(StandardCharsets.UTF_8), null);
    }

    /**
     * The first value for a key wins, so "a=1&a=2" gives "1"; a pair without '=' maps to "".
     * URLDecoder also turns '+' into a space.
     */
    static Map<String, String> parseForm(String raw) {
        Map<String, String> form = new HashMap<>();
        if (raw == null) return form;
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            form.putIfAbsent(key, value);
        }
        return form;
    }

    /** A parameter such as boundary=... or name="..." from a header value. */
    static String headerParam(String header, String key) {
        if (header == null) return null;
        // Case-insensitive; a quoted value runs to the next quote, an unquoted one to the next ';'
        // or whitespace, and only the first match is used.
        Matcher m = Pattern.compile("(?i)(?:^|;)\\s*" + key + "\\s*=\\s*(?:\"([^\"]*)\"|([^;\\s]*))").matcher(header);
        return m.find() ? (m.group(1) != null ? m.group(1) : m.group(2)) : null;
    }

    /** Trims a value and keeps tabs and line breaks out of the state files. */
    static String clean(String value) {
        // Each run of tabs and line breaks becomes one space before trimming, e.g. "a\t\tb\n"
        // gives "a b".
        return value == null ? "" : value.replaceAll("[\\t\\r\\n]+", " ").trim();
    }

    /** Percent-encodes (as UTF-8) what a header cannot carry: spaces, controls, non-ASCII. */
    static String ascii(String url) {
        StringBuilder sb = new StringBuilder();
        for (byte b : url.getBytes(StandardCharsets.UTF_8))
            sb.append(b > 32 && b < 127 ? String.valueOf((char) b) : String.format("%%%02X", b & 0xff));
        return sb.toString();
    }

    static List<String> lines(Path p) throws IOException {
        // A missing file reads as an empty list; the copy is always mutable.
        return Files.exists(p) ? new ArrayList<>(Files.readAllLines(p, StandardCharsets.UTF_8)) : new ArrayList<>();
    }

    static void append(Path p, String line) throws IOException {
        // CREATE with APPEND makes the file on first use; each call adds one line ending in "\n".
        Files.writeString(p, line + "\n", StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
    }
}
