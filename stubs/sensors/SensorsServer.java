package sensors;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.GZIPInputStream;

/**
 * Stand-in for the Sensors Analytics server: receives what the Sensors Analytics Java SDK posts
 * (form field data_list, base64 of a JSON array of records, gzipped when gzip=1), prints the
 * request path with its query and each record, keeps them and answers 200.
 */
public class SensorsServer {

    public static final List<String> PATHS = new CopyOnWriteArrayList<>();

    public static final List<String> RECORDS = new CopyOnWriteArrayList<>();

    public static void main(String[] args) throws IOException {
        int port = start(args.length > 0 ? Integer.parseInt(args[0]) : 8106).getAddress().getPort();
        System.out.println("Sensors Analytics stand-in listening on http://127.0.0.1:" + port);
    }

    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            Map<String, String> form = new HashMap<>();
            for (String pair : new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8).split("&")) {
                String[] keyValue = pair.split("=", 2);
                form.put(URLDecoder.decode(keyValue[0], "UTF-8"), keyValue.length > 1 ? URLDecoder.decode(keyValue[1], "UTF-8") : "");
            }
            byte[] data = Base64.getMimeDecoder().decode(form.getOrDefault("data_list", ""));
            if ("1".equals(form.get("gzip"))) {
                data = readAll(new GZIPInputStream(new ByteArrayInputStream(data)));
            }
            String path = exchange.getRequestURI().toString();
            System.out.println("POST " + path);
            for (String record : records(new String(data, StandardCharsets.UTF_8))) {
                System.out.println("  " + record);
                RECORDS.add(record);
            }
            PATHS.add(path);
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        return server;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    /** Splits a JSON array into the text of its top-level objects. */
    private static List<String> records(String array) {
        List<String> records = new ArrayList<>();
        int depth = 0;
        int start = 0;
        boolean inString = false;
        for (int i = 0; i < array.length(); i++) {
            char c = array.charAt(i);
            if (inString) {
                if (c == '\\') {
                    i++;
                } else if (c == '"') {
                    inString = false;
                }
            } else if (c == '"') {
                inString = true;
            } else if (c == '{' && depth++ == 0) {
                start = i;
            } else if (c == '}' && --depth == 0) {
                records.add(array.substring(start, i + 1));
            }
        }
        return records;
    }
}
