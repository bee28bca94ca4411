/*
 * Builds a firmware folder holding version 2.0 of each given model as a zip with a notes file
 * beside it, starts FirmwareServer over that folder, and captures System.out so tests can search
 * the lines the servers print. The constructor clears FW_UPDATE_PATH first, redirects output,
 * writes the files and starts the server last. close() stops the server, restores System.out and
 * prints the captured text there. content(name) gives the same bytes on every call, so tests can
 * compare downloaded or unzipped files against it.
 */
import android.app.Activity;

import com.dkhs.magnawifi.R;
import com.solbetro.roprocam.util.FileUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** The firmware server stand-in with firmware 2.0 (2.0/a.bin, 2.0/b.bin) for each model given; it keeps what the stand-ins print. */
class FirmwareFixture implements AutoCloseable {

    static final String[] FILES = {"a.bin", "b.bin"};
    static final String NOTES = "Sharper night video.";

    private final PrintStream out = System.out;
    private final ByteArrayOutputStream log = new ByteArrayOutputStream();
    private final FirmwareServer server;
    /**
     * When several models are given, this holds only the last model's zip.
     */
    File zip;

    FirmwareFixture(File folder, String... models) throws IOException {
        FileUtil.deleteDir(new File(FileUtil.FW_UPDATE_PATH));
        // setOut is process-wide, so output from every thread, the server's handler threads
        // included, lands in log.
        System.setOut(new PrintStream(log, true));
        for (String model : models) {
            zip = new File(folder, model + "/2.0.zip");
            zip.getParentFile().mkdirs();
            try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zip))) {
                for (String name : FILES) {
                    zos.putNextEntry(new ZipEntry("2.0/" + name));
                    zos.write(content(name));
                }
            }
            Files.write(new File(folder, model + "/2.0.txt").toPath(), NOTES.getBytes());
        }
        server = FirmwareServer.start(folder.getPath());
    }

    static byte[] bytes(int length) {
        byte[] bytes = new byte[length];
        // Seeding with the length makes the bytes depend only on the length.
        new Random(length).nextBytes(bytes);
        return bytes;
    }

    byte[] content(String name) {
        // For a.bin this is 200000 + 'a' (97) = 200097 bytes; b.bin gets 200098.
        return bytes(200000 + name.charAt(0));
    }

    /** Leaves the firmware as a finished download would. */
    void unzipped() throws IOException {
        for (String name : FILES) {
            File file = new File(FileUtil.FW_UPDATE_PATH + "2.0/" + name);
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), content(name));
        }
    }

    /** Opens the firmware screen as Screens.firmwareScreen() does and waits for its check. */
    Activity openFirmwareScreen() {
        Activity screen = Screens.firmwareScreen();
        Screens.waitFor("the firmware check", () -> !Screens.text(screen, R.id.downloadTips).isEmpty());
        return screen;
    }

    String log() {
        return log.toString();
    }

    @Override
    public void close() {
        server.close();
        System.setOut(out);
        out.print(log());
    }
}
