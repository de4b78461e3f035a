package keyserver;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Stand-in for the key server: one client connection, HTTP/1.1 with keep-alive. POST /api takes
 * the form-encoded map and answers JSON; GET /apk/NAME serves the published APK; GET /websocket
 * with an Upgrade header becomes a {@link WebSocket}.
 */
class HttpConnection implements Runnable {
    private final KeyServer server;
    private final Socket socket;

    HttpConnection(KeyServer server, Socket socket) {
        this.server = server;
        this.socket = socket;
    }

    @Override
    public void run() {
        try {
            InputStream in = new BufferedInputStream(socket.getInputStream());
            OutputStream out = socket.getOutputStream();
            while (true) {
                String requestLine = readLine(in);
                if (requestLine == null) {
                    break;
                }
                if (requestLine.isEmpty()) {
                    continue;
                }
                String[] parts = requestLine.split(" ");
                if (parts.length < 3) {
                    send(out, 400, "text/plain", "bad request".getBytes(StandardCharsets.UTF_8), false);
                    break;
                }
                Map<String, String> headers = new HashMap<>();
                String line;
                while ((line = readLine(in)) != null && !line.isEmpty()) {
                    int colon = line.indexOf(':');
                    if (colon > 0) {
                        headers.put(line.substring(0, colon).trim().toLowerCase(Locale.ROOT), line.substring(colon + 1).trim());
                    }
                }
                String method = parts[0];
                String target = parts[1];
                String path = target.contains("?") ? target.substring(0, target.indexOf('?')) : target;
                String query = target.contains("?") ? target.substring(target.indexOf('?') + 1) : "";
                boolean keepAlive = !"close".equalsIgnoreCase(headers.get("connection"))
                        && !"HTTP/1.0".equals(parts[2]);

                byte[] body = new byte[0];
                String length = headers.get("content-length");
                if ("100-continue".equalsIgnoreCase(headers.get("expect"))) {
                    out.write("HTTP/1.1 100 Continue\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                    out.flush();
                }
                if (length != null) {
                    body = in.readNBytes(Integer.parseInt(length));
                }

                if ("GET".equals(method) && path.equals("/websocket")
                        && "websocket".equalsIgnoreCase(headers.get("upgrade"))) {
                    new WebSocket(server, socket, in, out).open(headers.get("sec-websocket-key"), parseForm(query).get("token"));
                    return;
                } else if ("POST".equals(method) && path.equals("/api")) {
                    String host = headers.containsKey("host") ? headers.get("host") : "127.0.0.1:" + server.getPort();
                    String baseUrl = (server.isHttps() ? "https://" : "http://") + host + "/";
                    String json = server.dispatch(parseForm(new String(body, StandardCharsets.UTF_8)), baseUrl);
                    send(out, 200, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8), keepAlive);
                } else if ("GET".equals(method) && path.startsWith("/apk/") && server.apkBytes() != null) {
                    send(out, 200, "application/vnd.android.package-archive", server.apkBytes(), keepAlive);
                } else {
                    send(out, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8), keepAlive);
                }
                if (!keepAlive) {
                    break;
                }
            }
        } catch (IOException e) {
            // the client went away
        } finally {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }

    static Map<String, String> parseForm(String form) {
        Map<String, String> map = new LinkedHashMap<>();
        if (form == null || form.isEmpty()) {
            return map;
        }
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            map.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return map;
    }

    /** one line up to CRLF (or LF), null at the end of the stream */
    static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) != -1) {
            if (b == '\n') {
                break;
            }
            if (b != '\r') {
                line.write(b);
            }
        }
        if (b == -1 && line.size() == 0) {
            return null;
        }
        return line.toString(StandardCharsets.UTF_8);
    }

    private static void send(OutputStream out, int status, String type, byte[] body, boolean keepAlive) throws IOException {
        String reason = status == 200 ? "OK" : status == 404 ? "Not Found" : "Bad Request";
        String head = "HTTP/1.1 " + status + " " + reason + "\r\n"
                + "Content-Type: " + type + "\r\n"
                + "Content-Length: " + body.length + "\r\n"
                + "Connection: " + (keepAlive ? "keep-alive" : "close") + "\r\n\r\n";
        out.write(head.getBytes(StandardCharsets.ISO_8859_1));
        out.write(body);
        out.flush();
    }
}
