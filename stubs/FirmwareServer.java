// A stand-in for the firmware and push server, which can't be had here. JDK only.
// java stubs/FirmwareServer.java <folder>
// HTTP on port 8080. It serves the newest <folder>/<model>/<version>.zip, with <version>.txt beside
// it as the update notes, and takes the app's push report.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

public class FirmwareServer implements AutoCloseable {

    static final int PORT = 8080;

    private final File folder;
    private final HttpServer http;

    public static void main(String[] args) throws IOException {
        start(args[0]);
    }

    /** Starts the server; close() stops it. */
    public static FirmwareServer start(String folder) throws IOException {
        return new FirmwareServer(new File(folder));
    }

    private FirmwareServer(File folder) throws IOException {
        this.folder = folder;
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
        http.createContext("/DgsServer/push/api/getNewestVersion", this::newestVersion);
        http.createContext("/DgsServer/push/api/appUserUpdate", exchange -> {
            Map<String, String> form = query(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            System.out.println("POST appUserUpdate: id=" + form.get("id") + " firmWareModel=" + form.get("firmWareModel")
                    + " firmWareVersion=" + form.get("firmWareVersion"));
            answer(exchange, "application/json", "{\"code\":0}".getBytes(StandardCharsets.UTF_8));
        });
        http.createContext("/fw/", exchange -> {
            File zip = new File(folder, exchange.getRequestURI().getPath().substring(4));
            System.out.println("GET " + exchange.getRequestURI().getPath() + (zip.isFile() ? ": " + zip.length() + " bytes" : ": not found"));
            if (zip.isFile()) {
                answer(exchange, "application/zip", Files.readAllBytes(zip.toPath()));
            } else {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
            }
        });
        http.start();
        System.out.println("firmware server stand-in: HTTP on :" + PORT + ", firmware from " + folder);
    }

    /** {"data":{"versionNumber", "updates", "url", "firmWareSize" (KB)}} of the model's newest zip, or {"data":null}. */
    private void newestVersion(HttpExchange exchange) throws IOException {
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        String model = query.get("firmWareModel");
        File newest = null;
        File[] zips = new File(folder, model).listFiles((dir, name) -> name.endsWith(".zip"));
        for (File zip : zips == null ? new File[0] : zips) {
            if (newest == null || compareVersions(version(zip), version(newest)) > 0) {
                newest = zip;
            }
        }
        String data = "null";
        if (newest != null) {
            File notes = new File(newest.getParent(), version(newest) + ".txt");
            String updates = notes.isFile() ? new String(Files.readAllBytes(notes.toPath()), StandardCharsets.UTF_8).trim() : "";
            String url = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/fw/" + model + "/" + newest.getName();
            data = "{\"versionNumber\":\"" + json(version(newest)) + "\",\"updates\":\"" + json(updates) + "\",\"url\":\"" + json(url)
                    + "\",\"firmWareSize\":" + newest.length() / 1024.0 + "}";
        }
        System.out.println("GET getNewestVersion: firmWareModel=" + model + " sysLanguage=" + query.get("sysLanguage") + " -> " + data);
        answer(exchange, "application/json", ("{\"data\":" + data + "}").getBytes(StandardCharsets.UTF_8));
    }

    private static String version(File zip) {
        return zip.getName().substring(0, zip.getName().length() - 4);
    }

    /** Compares dotted versions part by part, numbers as numbers. */
    static int compareVersions(String a, String b) {
        String[] pa = a.split("\\."), pb = b.split("\\.");
        for (int i = 0; i < Math.min(pa.length, pb.length); i++) {
            int c = pa[i].matches("\\d+") && pb[i].matches("\\d+")
                    ? Long.compare(Long.parseLong(pa[i]), Long.parseLong(pb[i])) : pa[i].compareTo(pb[i]);
            if (c != 0) {
                return c;
            }
        }
        return Integer.compare(pa.length, pb.length);
    }

    private static Map<String, String> query(String query) {
        Map<String, String> values = new HashMap<>();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            String[] nameValue = pair.split("=", 2);
            values.put(URLDecoder.decode(nameValue[0], StandardCharsets.UTF_8),
                    nameValue.length > 1 ? URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8) : "");
        }
        return values;
    }

    private static String json(String text) {
        return text.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "");
    }

    private static void answer(HttpExchange exchange, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    @Override
    public void close() {
        http.stop(0);
    }
}
