/*
 * Runs the firmware update flows under Robolectric against the server that FirmwareFixture starts,
 * and in one case against DeviceStandIn as the camera. Each test builds its own fixture in a fresh
 * temporary folder. tearDown disconnects the shared LuWiFiDataCenter singleton and closes the
 * fixture, which also restores System.out. The app's checks and downloads run on background
 * threads, so tests poll with Screens.waitFor, which runs the main looper between polls. The tests
 * then assert on alerts, toasts, view texts and the server's printed log.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;

import com.dkhs.magnawifi.R;
import com.solbetro.roprocam.activity.DeviceFWUpdate;
import com.solbetro.roprocam.activity.MainMenuActivity;
import com.solbetro.roprocam.util.FileUtil;
import com.solbetro.roprocam.util.Utils;
import com.solbetro.roprocam.view.ConnectedFailDialog;
import com.solbetro.roprocam.view.ConnectedIsDeviceDialog;
import com.solbetro.roprocam.wifidevice.LuWiFiDataCenter;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.text.DecimalFormat;

@RunWith(RobolectricTestRunner.class)
public class FirmwareTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Kept in a field so tearDown closes the fixture even when an assertion fails. It stays null
     * in the tests that run with no firmware server.
     */
    private FirmwareFixture server;

    @Before
    public void setUp() {
        Screens.useLocalCamera();
    }

    @After
    public void tearDown() {
        // The connection lives in a singleton, so without this a camera connection could carry
        // into the next test.
        LuWiFiDataCenter.getInstance().disconnect();
        if (server != null) {
            server.close();
        }
    }

    private static String alertMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Null when no alert has been shown. Otherwise it is the latest alert's message as a
        // String, so equals can compare it with a string resource.
        return dialog == null ? null : String.valueOf(shadowOf(dialog).getMessage());
    }

    private void waitForAlert(Activity activity, int message) {
        Screens.waitFor(activity.getString(message), () -> activity.getString(message).equals(alertMessage()));
    }

    @Test
    public void mainMenuPromptsForNewerFirmware() throws Exception {
        server = new FirmwareFixture(tmp.newFolder(), "RS06");
        // The stored version is model and version joined by an underscore; 1.0 is below the
        // server's 2.0, so the menu should prompt.
        Screens.pref(Utils.curDeviceVersionPrefence, "RS06_1.0");
        waitForAlert(Screens.start(MainMenuActivity.class), R.string.new_version_up);
        // The server prints this for each newest-version query, so it shows the menu asked for
        // model RS06 with sysLanguage 2.
        assertTrue(server.log().contains("firmWareModel=RS06 sysLanguage=2"));
    }

    @Test
    public void mainMenuStaysQuietWhenNewestWasUploaded() throws Exception {
        server = new FirmwareFixture(tmp.newFolder(), "RS06");
        Screens.pref(Utils.curDeviceVersionPrefence, "RS06_1.0");
        Screens.pref("UPLOADVersion", "2.0");
        Screens.start(MainMenuActivity.class);
        Screens.waitFor("the check", () -> server.log().contains("firmWareModel=RS06"));
        // Once the query is logged, the sleep gives the reply time to reach the app. The waitFor
        // that returns at once then runs the main looper, so any dialog it posted appears before
        // the null check.
        Thread.sleep(500);
        Screens.waitFor("the UI thread", () -> true);
        assertNull(alertMessage());
    }

    @Test
    public void firmwareScreenShowsTheNewestFirmware() throws Exception {
        server = new FirmwareFixture(tmp.newFolder(), "Magna WiFi");
        Activity screen = server.openFirmwareScreen();
        // preVersionCode shows the SSID that Screens.firmwareScreen stores. curVersionCode shows
        // the part of RS06_1.0 after the underscore.
        assertEquals("MagnaCam", Screens.text(screen, R.id.preVersionCode));
        assertEquals("Magna WiFi", Screens.text(screen, R.id.preModel));
        assertEquals("1.0", Screens.text(screen, R.id.curVersionCode));
        assertEquals("2.0", Screens.text(screen, R.id.newestVersionCode));
        assertEquals(FirmwareFixture.NOTES, Screens.text(screen, R.id.updateContent));
        // The size is the zip's bytes over 1048576, with two decimals and an Mb suffix; a
        // 524288-byte zip, for example, reads 0.50Mb.
        assertEquals(new DecimalFormat("0.00").format(server.zip.length() / 1048576.0) + "Mb", Screens.text(screen, R.id.newestVersionSize));
        assertEquals(screen.getString(R.string.firmware_tip_firmware_not_download), Screens.text(screen, R.id.downloadTips));
        assertEquals(screen.getString(R.string.firmware_update_download), Screens.text(screen, R.id.downloadProgressBtn));
        Screens.tap(screen, R.id.howToConnect);
        assertTrue(ShadowDialog.getLatestDialog() instanceof ConnectedFailDialog);
    }

    @Test
    public void firmwareScreenSaysLatestForCameraOnNewest() throws Exception {
        server = new FirmwareFixture(tmp.newFolder(), "Magna WiFi");
        Screens.pref(Utils.curDeviceVersionPrefence, "RS06_2.0");
        Activity screen = server.openFirmwareScreen();
        assertEquals(screen.getString(R.string.firmware_tip_islatest), Screens.text(screen, R.id.downloadTips));
    }

    @Test
    public void downloadUnzipsTheFirmwareAndTurnsToUpload() throws Exception {
        server = new FirmwareFixture(tmp.newFolder(), "Magna WiFi");
        Activity screen = server.openFirmwareScreen();
        Screens.tap(screen, R.id.downloadProgressBtn);
        String upload = screen.getString(R.string.firmware_update_upload);
        Screens.waitFor("the upload button", () -> upload.equals(Screens.text(screen, R.id.downloadProgressBtn)));
        File last = new File(FileUtil.FW_UPDATE_PATH + "2.0/" + FirmwareFixture.FILES[1]);
        // Waiting for b.bin's full 200098 bytes keeps the comparison below from reading a file
        // that is still being written.
        Screens.waitFor("the unzipped firmware", () -> last.length() == server.content(last.getName()).length);
        for (String name : FirmwareFixture.FILES) {
            assertArrayEquals(server.content(name), Files.readAllBytes(new File(FileUtil.FW_UPDATE_PATH + "2.0/" + name).toPath()));
        }
        String downloaded = screen.getString(R.string.firmware_tip_firmware_did_download);
        assertEquals(downloaded, ShadowToast.getTextOfLatestToast());
        assertEquals(downloaded, alertMessage());
        // URI.getPath decodes the request path, so the logged path shows the model name with its
        // space.
        assertTrue(server.log().contains("GET /fw/Magna WiFi/2.0.zip"));
    }

    @Test
    public void downloadCanBeRetriedAfterItFailed() throws Exception {
        File folder = tmp.newFolder();
        server = new FirmwareFixture(folder, "Magna WiFi");
        Activity screen = server.openFirmwareScreen();
        // Closing after the check stops the server, so the tap's download fails. It also restores
        // System.out, so the next fixture saves the real stream and tearDown has only that one to
        // close.
        server.close();
        Screens.tap(screen, R.id.downloadProgressBtn);
        waitForAlert(screen, R.string.firmware_download_failed);
        server = new FirmwareFixture(folder, "Magna WiFi");
        Screens.tap(screen, R.id.downloadProgressBtn);
        String upload = screen.getString(R.string.firmware_update_upload);
        Screens.waitFor("the upload button", () -> upload.equals(Screens.text(screen, R.id.downloadProgressBtn)));
    }

    @Test
    public void leavingDuringDownloadKeepsNoPartOfIt() throws Exception {
        server = new FirmwareFixture(tmp.newFolder(), "Magna WiFi");
        Activity screen = server.openFirmwareScreen();
        // What confirming Back during the download sets, here before its first block arrives.
        Field leave = DeviceFWUpdate.class.getDeclaredField("downloadBreak");
        leave.setAccessible(true);
        leave.setBoolean(screen, true);
        Screens.tap(screen, R.id.downloadProgressBtn);
        Field download = DeviceFWUpdate.class.getDeclaredField("downloadThread");
        download.setAccessible(true);
        ((Thread) download.get(screen)).join();
        Screens.waitFor("the UI thread", () -> true);
        // The check's own alert still being the latest means leaving showed no failure or finished
        // dialog.
        assertEquals("no dialog after the check's", screen.getString(R.string.check_update), alertMessage());
        assertEquals(screen.getString(R.string.firmware_update_download), Screens.text(screen, R.id.downloadProgressBtn));
        assertFalse(new File(FileUtil.FW_UPDATE_PATH + "newFw.zip").exists());
    }

    @Test
    public void serverAndCameraDownShowsCheckFailed() {
        waitForAlert(Screens.firmwareScreen(), R.string.firmware_check_failed);
    }

    @Test
    public void serverDownWithCameraReachableShowsDeviceWiFi() throws Exception {
        try (DeviceStandIn camera = DeviceStandIn.start(tmp.newFolder().getPath(), "RS06_1.1", "MagnaCam")) {
            Activity screen = Screens.firmwareScreen();
            Screens.waitFor("the device WiFi dialog", () -> ShadowDialog.getLatestDialog() instanceof ConnectedIsDeviceDialog);
            // Each test starts with fresh preferences, so firmwareScreen stored RS06_1.0. Seeing
            // 1.1 shows the screen took the version from the camera's answer.
            assertEquals("1.1", Screens.text(screen, R.id.curVersionCode));
        }
    }

    @Test
    public void checkReportsCameraFirmwareToPushServer() throws Exception {
        server = new FirmwareFixture(tmp.newFolder(), "Magna WiFi");
        Screens.pref(Utils.pushIdPrefence, "push-1");
        server.openFirmwareScreen();
        // This is the line the appUserUpdate handler prints, with the stored push id and the model
        // and version split from RS06_1.0.
        Screens.waitFor("the push report", () -> server.log().contains("appUserUpdate: id=push-1 firmWareModel=RS06 firmWareVersion=1.0"));
    }
}
