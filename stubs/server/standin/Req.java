// Part of the stand-in for the school's servers (see StandIn): one HTTP/1.1 request as the
// handlers read it (host, path, query and form fields, multipart files) and the answer they give.
// The JDK's own HTTP server is not used: it refuses the app's REST URLs, whose queries hold raw
// JSON ("[", "{").
package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

final class Req {
    /** A file part of a multipart body. */
    static final class Part {
        final String fileName, type;
        final byte[] data;

        Part(String fileName, String type, byte[] data) {
            this.fileName = fileName;
            this.type = type;
            this.data = data;
        }
    }

    /** Ends a request with an HTTP status (thrown by the handlers, answered by Server). */
    static final class Refused extends RuntimeException {
        final int status;

        Refused(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    final String method, host, path;
    final Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    final Map<String, List<String>> params = new LinkedHashMap<>();
    final Map<String, List<Part>> files = new LinkedHashMap<>();
    private final OutputStream out;
    boolean answered;

    /** Reads one request from a connection; null when the client closed it instead. */
    static Req read(InputStream in, OutputStream out) throws IOException {
        String line = line(in);
        while (line != null && line.isEmpty()) line = line(in);
        if (line == null) return null;
        String[] parts = line.split(" ");
        if (parts.length != 3) throw new IOException("bad request line " + line);
        Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        for (String h; (h = line(in)) != null && !h.isEmpty(); ) {
            int colon = h.indexOf(':');
            if (colon > 0) headers.put(h.substring(0, colon).trim(), h.substring(colon + 1).trim());
        }
        byte[] body;
        if ("chunked".equalsIgnoreCase(headers.get("Transfer-Encoding"))) {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            for (int n; (n = Integer.parseInt(line(in).replaceAll(";.*", "").trim(), 16)) > 0; line(in)) b.write(in.readNBytes(n));
            // Trailer fields after the last chunk are read up to the blank line and dropped, so
            // they never reach headers.
            while (!line(in).isEmpty()) {
                // trailer lines
            }
            body = b.toByteArray();
        } else {
            body = in.readNBytes(headers.containsKey("Content-Length") ? Integer.parseInt(headers.get("Content-Length")) : 0);
        }
        return new Req(parts[0], parts[1], headers, body, out);
    }

    private Req(String method, String target, Map<String, String> headers, byte[] body, OutputStream out) {
        this.method = method;
        this.out = out;
        this.headers.putAll(headers);
        String h = headers.get("Host");
        host = h == null ? "" : h.replaceAll(":\\d+$", "").toLowerCase();
        int q = target.indexOf('?');
        path = URLDecoder.decode((q < 0 ? target : target.substring(0, q)).replace("+", "%2B"), StandardCharsets.UTF_8);
        parseUrlEncoded(q < 0 ? null : target.substring(q + 1));
        String type = headers.get("Content-Type");
        if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
            parseUrlEncoded(new String(body, StandardCharsets.UTF_8));
        } else if (type != null && type.startsWith("multipart/form-data")) {
            // as a PHP server, which reads form fields and files from multipart/form-data only
            parseMultipart(body, type.replaceAll(".*boundary=\"?([^\";]+)\"?.*", "$1"));
        }
    }

    String header(String name) {
        return headers.get(name);
    }

    /** The first value of a field, or null. */
    String p(String name) {
        List<String> v = params.get(name);
        return v == null || v.isEmpty() ? null : v.get(0);
    }

    /** A field that must be there. */
    String need(String name) {
        String v = p(name);
        if (v == null) throw new Refused(400, "missing " + name);
        return v;
    }

    int i(String name) {
        try {
            return Integer.parseInt(need(name).trim());
        } catch (NumberFormatException e) {
            throw new Refused(400, "bad " + name);
        }
    }

    int i(String name, int absent) {
        return p(name) == null || p(name).isEmpty() ? absent : i(name);
    }

    List<String> all(String name) {
        List<String> v = params.get(name);
        return v == null ? new ArrayList<String>() : v;
    }

    /** Fields named like prefix[key] (e.g. participants[12]=1), as key → value. */
    Map<String, String> keyed(String prefix) {
        Map<String, String> out = new LinkedHashMap<>();
        for (Map.Entry<String, List<String>> e : params.entrySet()) {
            String k = e.getKey();
            if (k.startsWith(prefix + "[") && k.endsWith("]") && !e.getValue().isEmpty()) {
                out.put(k.substring(prefix.length() + 1, k.length() - 1), e.getValue().get(0));
            }
        }
        return out;
    }

    List<Part> files(String name) {
        List<Part> v = files.get(name);
        return v == null ? new ArrayList<Part>() : v;
    }

    void send(int status, String contentType, byte[] body) throws IOException {
        answered = true;
        // Statuses other than 200 get the reason phrase "Status <code>" instead of the standard
        // one, such as "Not Found". HTTP/1.1 clients are meant to act on the number and ignore the
        // phrase.
        String head = "HTTP/1.1 " + status + " " + (status == 200 ? "OK" : "Status " + status) + "\r\n"
                + "Content-Type: " + contentType + "\r\nContent-Length: " + body.length + "\r\n\r\n";
        out.write(head.getBytes(StandardCharsets.ISO_8859_1));
        out.write(body);
        out.flush();
    }

    void json(int status, JsonElement body) throws IOException {
        send(status, "application/json; charset=utf-8", body.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** The envelope {"success": true|false, "data": …}; data is left out when null. */
    void answer(boolean success, JsonElement data) throws IOException {
        JsonObject o = new JsonObject();
        o.addProperty("success", success);
        if (data != null) o.add("data", data);
        json(200, o);
    }

    void ok(JsonElement data) throws IOException {
        answer(true, data);
    }

    void html(int status, String html) throws IOException {
        send(status, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
    }

    private void add(String k, String v) {
        params.computeIfAbsent(k, x -> new ArrayList<>()).add(v);
    }

    private void parseUrlEncoded(String s) {
        if (s == null || s.isEmpty()) return;
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            add(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
    }

    private void parseMultipart(byte[] body, String boundary) {
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;
            start += 2; // CRLF after the boundary
            int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            int next = indexOf(body, delim, start);
            if (headEnd < 0 || next < 0) break;
            String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
            byte[] data = java.util.Arrays.copyOfRange(body, headEnd + 4, next - 2);
            String name = attr(head, "name"), fileName = attr(head, "filename");
            String type = head.replaceAll("(?is).*content-type:\\s*([^\\r\\n]+).*", "$1");
            if (type.equals(head)) type = "application/octet-stream";
            if (name != null) {
                if (fileName != null) {
                    files.computeIfAbsent(name, x -> new ArrayList<>()).add(new Part(fileName, type.trim(), data));
                } else {
                    add(name, new String(data, StandardCharsets.UTF_8));
                }
            }
            pos = next;
        }
    }

    private static String attr(String head, String name) {
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("[; ]" + name + "=\"([^\"]*)\"").matcher(head);
        return m.find() ? m.group(1) : null;
    }

    /** One CRLF-ended line, or null at the end of the stream. */
    private static String line(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        for (int c; (c = in.read()) != '\n'; ) {
            if (c < 0) return b.size() == 0 ? null : b.toString(StandardCharsets.ISO_8859_1);
            if (c != '\r') b.write(c);
        }
        return b.toString(StandardCharsets.UTF_8);
    }

    private static int indexOf(byte[] a, byte[] b, int from) {
        outer:
        for (int i = from; i <= a.length - b.length; i++) {
            for (int j = 0; j < b.length; j++) {
                if (a[i + j] != b[j]) continue outer;
            }
            return i;
        }
        return -1;
    }

}
