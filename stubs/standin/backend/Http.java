/*
 * Stand-in for the app's backend and the outside hosts it names (part of BackendServer):
 * the HTTP/1.1 request reader and response writer. Plain sockets, because proxied requests
 * such as "GET http://www.baidu.com HTTP/1.1" (absolute form without a path, as the JDK client
 * sends them) are refused with 404 by com.sun.net.httpserver before any handler runs.
 */
package standin.backend;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** One HTTP exchange: the parsed request and the answer written back. */
final class Http {

    /** An uploaded file part. */
    static final class Part {
        final String name;
        final String fileName;
        final byte[] data;

        Part(String name, String fileName, byte[] data) {
            this.name = name;
            this.fileName = fileName;
            this.data = data;
        }
    }

    /** The parsed request. */
    static final class Request {
        String method;
        String host;
        String path;
        final Map<String, String> headers = new LinkedHashMap<String, String>();
        /** query string params */
        final Map<String, String> query = new LinkedHashMap<String, String>();
        /** form fields of the body (url-encoded or multipart text fields); the sign covers these */
        final Map<String, String> form = new LinkedHashMap<String, String>();
        final List<Part> files = new ArrayList<Part>();
        byte[] body = new byte[0];

        String param(String name) {
            String v = form.get(name);
            if (v == null) {
                v = query.get(name);
            }
            return v == null ? "" : v.trim();
        }

        Part file(String... names) {
            for (String n : names) {
                for (Part p : files) {
                    if (p.name.equals(n)) {
                        return p;
                    }
                }
            }
            return null;
        }

        /** query + form fields (+ the names of the file parts) for the request log */
        Map<String, String> all() {
            Map<String, String> m = new LinkedHashMap<String, String>(query);
            m.putAll(form);
            for (Part p : files) {
                m.put(p.name, p.fileName == null ? "" : p.fileName);
            }
            m.put("_method", method);
            m.put("_host", host);
            return m;
        }
    }

    /** The answer. */
    static final class Response {
        final int status;
        final String type;
        final byte[] body;

        Response(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }

        static Response text(int status, String type, String text) {
            try {
                return new Response(status, type + "; charset=utf-8", text.getBytes("UTF-8"));
            } catch (UnsupportedEncodingException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    private static final Pattern NAME = Pattern.compile("(?:^|;)\\s*name=\"([^\"]*)\"");
    private static final Pattern FILENAME = Pattern.compile("filename=\"([^\"]*)\"");

    private Http() {
    }

    /** Reads one request; null when the peer closed the connection first. */
    static Request read(InputStream in, OutputStream out) throws IOException {
        String line = readLine(in);
        if (line == null || line.isEmpty()) {
            return null;
        }
        String[] first = line.split(" ");
        if (first.length < 2) {
            throw new IOException("bad request line: " + line);
        }
        Request r = new Request();
        r.method = first[0].toUpperCase(Locale.US);
        String target = first[1];
        while ((line = readLine(in)) != null && !line.isEmpty()) {
            int c = line.indexOf(':');
            if (c > 0) {
                r.headers.put(line.substring(0, c).trim().toLowerCase(Locale.US), line.substring(c + 1).trim());
            }
        }
        String rawQuery;
        String host = r.headers.get("host");
        int scheme = target.indexOf("://");
        if (scheme > 0 && !target.startsWith("/")) {
            // absolute form (proxied): the host comes from the request line
            String rest = target.substring(scheme + 3);
            int cut = rest.length();
            for (char ch : new char[] {'/', '?', '#'}) {
                int i = rest.indexOf(ch);
                cut = i >= 0 && i < cut ? i : cut;
            }
            host = rest.substring(0, cut);
            target = rest.substring(cut);
        }
        int hash = target.indexOf('#');
        target = hash < 0 ? target : target.substring(0, hash);
        int q = target.indexOf('?');
        r.path = q < 0 ? target : target.substring(0, q);
        rawQuery = q < 0 ? null : target.substring(q + 1);
        if (r.path.isEmpty()) {
            r.path = "/";
        }
        // Runs of slashes in the path collapse to one. A '+' in the path stays a literal plus
        // because it is escaped to %2B before URLDecoder runs; URLDecoder would otherwise turn it
        // into a space, as it does for form data.
        r.path = decode(r.path.replaceAll("/{2,}", "/").replace("+", "%2B"));
        host = host == null ? "" : host.toLowerCase(Locale.US);
        r.host = host.startsWith("[") ? host : host.replaceAll(":\\d+$", "");
        parseForm(rawQuery, r.query);

        if ("100-continue".equalsIgnoreCase(r.headers.get("expect"))) {
            out.write("HTTP/1.1 100 Continue\r\n\r\n".getBytes("US-ASCII"));
            out.flush();
        }
        if ("chunked".equalsIgnoreCase(r.headers.get("transfer-encoding"))) {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            int size;
            while ((size = Integer.parseInt(readLine(in).split(";")[0].trim(), 16)) > 0) {
                b.write(readFully(in, size));
                readLine(in);
            }
            // Trailer fields after a chunked body are read and dropped, so they never reach the
            // headers.
            while ((line = readLine(in)) != null && !line.isEmpty()) {
                // trailers
            }
            r.body = b.toByteArray();
        } else if (r.headers.containsKey("content-length")) {
            r.body = readFully(in, Integer.parseInt(r.headers.get("content-length")));
        }

        String type = r.headers.get("content-type");
        type = type == null ? "" : type.toLowerCase(Locale.US);
        if (type.startsWith("multipart/form-data")) {
            parseMultipart(r, r.headers.get("content-type"));
        } else if (r.body.length > 0 && (type.isEmpty() || type.startsWith("application/x-www-form-urlencoded"))) {
            parseForm(new String(r.body, "UTF-8"), r.form);
        }
        return r;
    }

    /** Writes the answer and ends the exchange (one request per connection). */
    static void write(OutputStream out, Request req, Response resp, long now) throws IOException {
        SimpleDateFormat f = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("GMT"));
        StringBuilder h = new StringBuilder();
        h.append("HTTP/1.1 ").append(resp.status).append(' ').append(reason(resp.status)).append("\r\n");
        h.append("Date: ").append(f.format(new java.util.Date(now))).append("\r\n");
        h.append("Server: weike-standin\r\n");
        h.append("Content-Type: ").append(resp.type).append("\r\n");
        h.append("Content-Length: ").append(resp.body.length).append("\r\n");
        // Every answer is sent with Connection: close, and the caller then closes the socket, so
        // no second request is read on a connection; a keep-alive HTTP/1.1 server would keep
        // reading.
        h.append("Connection: close\r\n\r\n");
        out.write(h.toString().getBytes("UTF-8"));
        if (req == null || !"HEAD".equals(req.method)) {
            out.write(resp.body);
        }
        out.flush();
    }

    static void parseForm(String s, Map<String, String> into) {
        if (s == null || s.isEmpty()) {
            return;
        }
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int e = pair.indexOf('=');
            String k = e < 0 ? pair : pair.substring(0, e);
            String v = e < 0 ? "" : pair.substring(e + 1);
            into.put(decode(k), decode(v));
        }
    }

    private static void parseMultipart(Request r, String contentType) throws IOException {
        Matcher m = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(contentType);
        if (!m.find()) {
            return;
        }
        byte[] delim = ("--" + m.group(1)).getBytes("US-ASCII");
        byte[] next = ("\r\n--" + m.group(1)).getBytes("US-ASCII");
        byte[] body = r.body;
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 1 >= body.length || (body[start] == '-' && body[start + 1] == '-')) {
                break;
            }
            start += 2; // CRLF after the boundary
            int end = indexOf(body, next, start);
            if (end < 0) {
                break;
            }
            int headEnd = indexOf(body, "\r\n\r\n".getBytes("US-ASCII"), start);
            if (headEnd < 0 || headEnd > end) {
                break;
            }
            String head = new String(body, start, headEnd - start, "UTF-8");
            byte[] data = new byte[end - headEnd - 4];
            System.arraycopy(body, headEnd + 4, data, 0, data.length);
            String disposition = "";
            for (String hl : head.split("\r\n")) {
                if (hl.toLowerCase(Locale.US).startsWith("content-disposition:")) {
                    disposition = hl.substring(hl.indexOf(':') + 1);
                }
            }
            Matcher name = NAME.matcher(disposition);
            Matcher file = FILENAME.matcher(disposition);
            // A part whose Content-Disposition has no name is dropped. A part with a filename
            // becomes a file even when that filename is empty.
            if (name.find()) {
                if (file.find()) {
                    r.files.add(new Part(name.group(1), file.group(1), data));
                } else {
                    r.form.put(name.group(1), new String(data, "UTF-8"));
                }
            }
            pos = end + 2;
        }
    }

    private static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) {
                if (hay[i + j] != needle[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != -1) {
            if (c == '\n') {
                break;
            }
            if (c != '\r') {
                b.write(c);
            }
            if (b.size() > 65536) {
                throw new IOException("header line too long");
            }
        }
        if (c == -1 && b.size() == 0) {
            return null;
        }
        return b.toString("UTF-8");
    }

    private static byte[] readFully(InputStream in, int n) throws IOException {
        byte[] b = new byte[n];
        int off = 0;
        while (off < n) {
            int k = in.read(b, off, n - off);
            if (k < 0) {
                throw new IOException("body cut short");
            }
            off += k;
        }
        return b;
    }

    private static String reason(int status) {
        switch (status) {
            case 200: return "OK";
            case 400: return "Bad Request";
            case 401: return "Unauthorized";
            case 403: return "Forbidden";
            case 404: return "Not Found";
            case 405: return "Method Not Allowed";
            // A status not listed here gets the generic phrase "Status", and every 5xx gets
            // "Server Error", instead of the standard reason phrases such as "Internal Server
            // Error".
            default: return status >= 500 ? "Server Error" : "Status";
        }
    }
}
