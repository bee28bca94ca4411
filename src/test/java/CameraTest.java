/*
 * Runs the app's screens under Robolectric against a DeviceStandIn started with a version, an SSID
 * and settings, then checks what the screens show and what the preferences and the uploads folder
 * hold. Each test gets a fresh uploads folder. Tests without a camera skip startCamera and leave
 * camera null. tearDown ends the data center's session before closing the camera, because the data
 * center is a singleton that would otherwise carry the connection into the next test.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Environment;
import android.widget.LinearLayout;

import com.dkhs.magnawifi.R;
import com.solbetro.roprocam.activity.DeviceFWUpdate;
import com.solbetro.roprocam.activity.LuRootSettingActivity;
import com.solbetro.roprocam.activity.MainMenuActivity;
import com.solbetro.roprocam.util.Utils;
import com.solbetro.roprocam.view.ConnectedFailDialog;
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

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class CameraTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private DeviceStandIn camera;
    private File uploads;

    @Before
    public void setUp() throws Exception {
        Screens.useLocalCamera();
        uploads = tmp.newFolder("camera");
    }

    @After
    public void tearDown() throws Exception {
        // Disconnecting first stops the singleton from keeping a channel to a camera that is about
        // to close.
        LuWiFiDataCenter.getInstance().disconnect();
        if (camera != null) {
            camera.close();
        }
    }

    private void startCamera() throws Exception {
        // The last two strings become the settings, which the screen shows as "resolution: 2" and
        // "volume: 5".
        camera = DeviceStandIn.start(uploads.getPath(), "RS06_1.0", "MagnaCam", "resolution=2", "volume=5");
    }

    @Test
    public void settingsPartConnectsAndListsTheCameraSettings() throws Exception {
        startCamera();
        Activity menu = Screens.start(MainMenuActivity.class);
        Screens.tap(menu, R.id.devSettingView);
        Activity settings = Screens.next(menu);
        assertEquals(LuRootSettingActivity.class, settings.getClass());
        assertEquals("RS06_1.0", Screens.pref(Utils.curDeviceVersionPrefence));
        assertEquals("MagnaCam", Screens.pref(Utils.curDeviceSSIDPrefence));
        LinearLayout list = settings.findViewById(R.id.settingList);
        // The settings load on a worker thread, so the list is polled until both rows are there.
        Screens.waitFor("the settings", () -> list.getChildCount() == 2);
        // Each row's text is followed by a newline, in the camera's order.
        assertEquals("resolution: 2\nvolume: 5\n", Screens.texts(list));
        LuWiFiDataCenter.getInstance().disconnect();
        // Netty's I/O threads carry the "New I/O" prefix; waiting for them to end keeps them from
        // running into the next test.
        Screens.waitFor("the connection's threads to end",
                () -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().startsWith("New I/O")));
    }

    @Test
    public void settingsPartWithoutCameraShowsNotConnected() {
        Activity menu = Screens.start(MainMenuActivity.class);
        Screens.tap(menu, R.id.devSettingView);
        // No camera was started, so the connection fails and the dialog appears.
        Screens.waitFor("the not-connected dialog", () -> ShadowDialog.getLatestDialog() instanceof ConnectedFailDialog);
        // getValueFromPrefrence gives "" when nothing is stored, so this shows the version was
        // never saved.
        assertEquals("", Screens.pref(Utils.curDeviceVersionPrefence));
    }

    @Test
    public void firmwarePartWithKnownCameraOpensFirmwareScreen() {
        assertEquals(DeviceFWUpdate.class, Screens.firmwareScreen().getClass());
    }

    @Test
    public void firmwarePartWithoutKnownCameraProbesIt() throws Exception {
        startCamera();
        Activity menu = Screens.start(MainMenuActivity.class);
        Screens.tap(menu, R.id.firmwareView);
        assertEquals(DeviceFWUpdate.class, Screens.next(menu).getClass());
        // Opening the firmware screen connected to the camera, and connectDevice stored its SSID.
        assertEquals("MagnaCam", Screens.pref(Utils.curDeviceSSIDPrefence));
    }

    @Test
    public void firmwareUploadSendsEachFileAndFinishes() throws Exception {
        startCamera();
        try (FirmwareFixture server = new FirmwareFixture(tmp.newFolder("server"), "Magna WiFi")) {
            server.unzipped();
            Activity screen = server.openFirmwareScreen();
            Screens.tap(screen, R.id.downloadProgressBtn);
            Screens.waitFor("the upload", () -> Screens.text(screen, R.id.downloadTips)
                    .equals(screen.getString(R.string.firmware_upload_succeed)));
            for (String name : FirmwareFixture.FILES) {
                // Every uploaded file must match the server's content byte for byte.
                assertArrayEquals(name, server.content(name), Files.readAllBytes(new File(uploads, name).toPath()));
            }
            assertEquals("2.0", Screens.pref("UPLOADVersion"));
        }
    }

    @Test
    public void firmwareUploadRefusedByCameraShowsUploadFailed() throws Exception {
        startCamera();
        // A folder under the file's name makes the camera's write fail, so it answers ERROR and
        // the dialog shows the failed text, ": " and the reason.
        new File(uploads, FirmwareFixture.FILES[0]).mkdir(); // the camera can't write the file
        try (FirmwareFixture server = new FirmwareFixture(tmp.newFolder("server"), "Magna WiFi")) {
            server.unzipped();
            Activity screen = server.openFirmwareScreen();
            Screens.tap(screen, R.id.downloadProgressBtn);
            String failed = screen.getString(R.string.firmware_upload_failed);
            Screens.waitFor("the upload-failed dialog", () -> {
                AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
                return dialog != null && String.valueOf(shadowOf(dialog).getMessage()).startsWith(failed + ": ");
            });
            // A failed upload leaves no version stored, so the read gives "".
            assertEquals("", Screens.pref("UPLOADVersion"));
        }
    }

    @Test
    public void mainMenuUploadPostsTheFileToTheCamera() throws Exception {
        startCamera();
        File bin = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera/SDCarDVVVV.bin");
        bin.getParentFile().mkdirs();
        // 5000 bytes travel as four 1024-byte chunks and one of 904.
        byte[] content = FirmwareFixture.bytes(5000);
        Files.write(bin.toPath(), content);
        ((MainMenuActivity) Screens.start(MainMenuActivity.class)).upload();
        // The upload runs to completion inside upload(), so the file can be checked straight away.
        assertArrayEquals(content, Files.readAllBytes(new File(uploads, "SDCarDVVVV.bin").toPath()));
    }
}
