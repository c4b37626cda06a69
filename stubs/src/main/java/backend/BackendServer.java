// Stand-in for the app's backend server (<country>.backend.example): not the real service.
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * HTTP front of the stand-in. The app reaches it through the JVM's http.proxyHost/http.proxyPort,
 * so every request arrives as "POST http://<cc>.backend.example/jb/01/<operation>.do" with the
 * query RSA-encrypted in the form field ep. The reply is the framed text the client parses
 * (status record, '^' between records, '|' between fields, ']' at the end), for some operations
 * preceded by binary image lists.
 */
public final class BackendServer {

    private final HttpServer server;
    private final Backend backend;
    private final BigInteger modulus;
    private final BigInteger privateExponent;

    public BackendServer(int port, File dataDir) throws IOException {
        Map<String, String> key = new HashMap<>();
        for (String line : Files.readAllLines(new File(dataDir, "backend.key").toPath())) {
            int eq = line.indexOf('=');
            if (eq > 0) key.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
        }
        modulus = new BigInteger(key.get("n"), 16);
        privateExponent = new BigInteger(key.get("d"), 16);
        backend = new Backend(dataDir);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
    }

    public Backend backend() {
        return backend;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8099;
        File dir = new File(args.length > 1 ? args[1] : "stubs/data");
        BackendServer s = new BackendServer(port, dir);
        s.start();
        System.out.println("[BACKEND STAND-IN] listening on 127.0.0.1:" + s.port());
    }

    private void handle(HttpExchange ex) throws IOException {
        byte[] reply;
        try {
            String path = ex.getRequestURI().getPath();
            String op = path.substring(path.lastIndexOf('/') + 1);
            if (op.endsWith(".do")) op = op.substring(0, op.length() - 3);
            String host = ex.getRequestHeaders().getFirst("Host");
            String country = host == null || host.indexOf('.') < 0 ? "de" : host.substring(0, host.indexOf('.'));
            String body = new String(readAll(ex.getRequestBody()), StandardCharsets.ISO_8859_1);
            if (ex.getRequestURI().getRawQuery() != null) {
                body = body.isEmpty() ? ex.getRequestURI().getRawQuery() : body + "&" + ex.getRequestURI().getRawQuery();
            }
            Map<String, String> form = parseQuery(body);
            Map<String, String> params = form.containsKey("ep") ? parseQuery(decrypt(form.get("ep"))) : form;
            System.out.println("[BACKEND STAND-IN] " + op + " " + params.keySet());
            reply = backend.handle(op, params, country);
            // searchItem and getmyebay answer binary first: an error goes out as two ints, then its status
            if ((op.equals("searchItem") || op.equals("getmyebay")) && reply.length > 0 && reply[0] == '-') {
                int code = Integer.parseInt(new String(reply, StandardCharsets.UTF_8).split("\\|")[0]);
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                DataOutputStream out = new DataOutputStream(bos);
                out.writeInt(code);
                out.writeInt(code);
                out.write(reply);
                reply = bos.toByteArray();
            }
        } catch (Throwable t) {
            t.printStackTrace();
            reply = Backend.text(Backend.error(-105, "Server error", "The request failed", String.valueOf(t.getMessage()).replaceAll("[\\]\\^|]", " ")));
        }
        ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
        ex.sendResponseHeaders(200, reply.length);
        OutputStream os = ex.getResponseBody();
        os.write(reply);
        os.close();
    }

    /** Undoes the client's encryption: percent-decoded Base64 of [length byte][raw RSA block]... */
    String decrypt(String ep) {
        byte[] data = Base64.getMimeDecoder().decode(ep);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int i = 0;
        while (i < data.length) {
            int len = data[i++] & 0xFF;
            byte[] block = new byte[len];
            System.arraycopy(data, i, block, 0, len);
            i += len;
            byte[] plain = new BigInteger(1, block).modPow(privateExponent, modulus).toByteArray();
            int skip = plain.length > 0 && plain[0] == 0 ? 1 : 0;
            out.write(plain, skip, plain.length - skip);
        }
        return new String(out.toByteArray(), StandardCharsets.ISO_8859_1);
    }

    /** Splits a query; names are lower-cased (the app sends appid and appID alike). */
    static Map<String, String> parseQuery(String query) {
        Map<String, String> map = new HashMap<>();
        for (String pair : query.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            try {
                value = URLDecoder.decode(value, "UTF-8");
            } catch (IllegalArgumentException | IOException e) {
                // a value that is not valid percent-encoding stays as sent
            }
            map.put(name.toLowerCase(Locale.ROOT), value);
        }
        return map;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        return out.toByteArray();
    }

    /** A binary list of pictures: count, the lengths, then the bytes; an empty list is -120. */
    static void writeBlobs(DataOutputStream out, List<byte[]> blobs) throws IOException {
        if (blobs.isEmpty()) {
            out.writeInt(-120);
            return;
        }
        out.writeInt(blobs.size());
        for (byte[] b : blobs) out.writeInt(b.length);
        for (byte[] b : blobs) out.write(b);
    }
}
