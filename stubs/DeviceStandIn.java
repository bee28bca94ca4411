// A stand-in for the WiFi camera, which can't be had here. JDK only.
// java stubs/DeviceStandIn.java <upload folder> <model_version> <ssid> [name=value ...]
// On 127.0.0.1 it answers the app's text commands on port 6666 (LuWiFiDataCenter.DEVICE_PORT) from
// its arguments, writing each uploaded file into the folder, and takes HTTP
// POST /cgi-bin/FWupload.cgi on port 80, writing the multipart form's file part into that folder.

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

public class DeviceStandIn implements AutoCloseable {

    static final int COMMAND_PORT = 6666;
    static final int HTTP_PORT = 80;

    private final File folder;
    private final String version, ssid, params;
    private final ServerSocket commands;
    private final HttpServer http;

    public static void main(String[] args) throws IOException {
        start(args);
    }

    /** Starts both servers; close() stops them. */
    public static DeviceStandIn start(String... args) throws IOException {
        return new DeviceStandIn(args);
    }

    private DeviceStandIn(String[] args) throws IOException {
        folder = new File(args[0]);
        folder.mkdirs();
        version = args[1];
        ssid = args[2];
        params = String.join(";", Arrays.copyOfRange(args, 3, args.length));
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        commands = new ServerSocket(COMMAND_PORT, 50, loopback);
        http = HttpServer.create(new InetSocketAddress(loopback, HTTP_PORT), 0);
        http.createContext("/cgi-bin/FWupload.cgi", exchange -> {
            String type = exchange.getRequestHeaders().getFirst("Content-Type");
            byte[] body = exchange.getRequestBody().readAllBytes();
            String saved = saveFilePart(body, type.substring(type.indexOf("boundary=") + 9));
            System.out.println("HTTP " + exchange.getRequestMethod() + " FWupload.cgi: " + body.length + " bytes, saved " + saved);
            byte[] answer = (saved == null ? "ERROR no file part" : "OK").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(saved == null ? 400 : 200, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        http.start();
        Thread acceptor = new Thread(() -> {
            while (!commands.isClosed()) {
                try {
                    Socket socket = commands.accept();
                    new Thread(() -> serve(socket)).start();
                } catch (IOException e) {
                    // closed
                }
            }
        });
        acceptor.start();
        System.out.println("camera stand-in: commands on 127.0.0.1:" + COMMAND_PORT + ", HTTP on :" + HTTP_PORT + ", uploads into " + folder);
    }

    /** Writes the form's file part into the folder under its filename; its name, or null. */
    private String saveFilePart(byte[] body, String boundary) throws IOException {
        String text = new String(body, StandardCharsets.ISO_8859_1);
        int name = text.indexOf("filename=\"");
        if (name < 0) {
            return null;
        }
        String fileName = text.substring(name + 10, text.indexOf('"', name + 10));
        int start = text.indexOf("\r\n\r\n", name) + 4;
        int end = text.indexOf("\r\n--" + boundary, start);
        Files.write(new File(folder, fileName).toPath(), Arrays.copyOfRange(body, start, end));
        return fileName;
    }

    private void serve(Socket socket) {
        try (Socket s = socket; InputStream in = s.getInputStream(); OutputStream out = s.getOutputStream()) {
            String line;
            while ((line = readLine(in)) != null) {
                String[] words = line.trim().split(" ");
                String answer;
                switch (words[0]) {
                    case "VERSION":
                        answer = "VERSION " + version;
                        break;
                    case "INFO":
                        answer = "INFO " + ssid;
                        break;
                    case "PARAMS":
                        answer = "PARAMS " + params;
                        break;
                    case "UPLOAD":
                        answer = receive(s, in, words[1], Long.parseLong(words[2]));
                        break;
                    case "UPLOAD_FINISHED":
                        answer = "OK";
                        break;
                    default:
                        answer = "ERROR unknown command " + words[0];
                }
                System.out.println(line.trim() + " -> " + answer);
                out.write((answer + "\n").getBytes(StandardCharsets.UTF_8));
                out.flush();
            }
        } catch (IOException e) {
            System.out.println("connection ended: " + e);
        }
    }

    /** Reads the file's bytes and writes them into the folder; a short read or a failed write is refused. */
    private String receive(Socket socket, InputStream in, String fileName, long size) throws IOException {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        socket.setSoTimeout(2000);
        try {
            int read;
            while (data.size() < size && (read = in.read(buffer, 0, (int) Math.min(buffer.length, size - data.size()))) != -1) {
                data.write(buffer, 0, read);
            }
        } catch (SocketTimeoutException e) {
            // the sender stopped short
        }
        socket.setSoTimeout(0);
        if (data.size() != size) {
            return "ERROR got " + data.size() + " of " + size + " bytes";
        }
        try (FileOutputStream out = new FileOutputStream(new File(folder, fileName))) {
            data.writeTo(out);
        } catch (IOException e) {
            return "ERROR " + e.getMessage();
        }
        return "UPLOADED " + fileName;
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) != '\n') {
            if (b == -1) {
                return null;
            }
            line.write(b);
        }
        return line.toString(StandardCharsets.UTF_8);
    }

    @Override
    public void close() throws IOException {
        commands.close();
        http.stop(0);
    }
}
